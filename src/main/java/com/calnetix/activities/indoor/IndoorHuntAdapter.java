/*
 * Builds one page per IndoorPoint for a ViewPager in IndoorCreateHuntActivity. Each page shows a
 * numbered title, an image frame, a remove button and an add-assignment button. Pages are inflated
 * and attached to the view returned by activity.getVpContent(), not to the container passed in.
 * Each page is returned as its own key object, so isViewFromObject compares by identity. Every
 * click handler captures the page's position when the page is built and reports back to the
 * activity: photo capture stores its target Uri on the activity before the camera starts, removal
 * passes the position, and the add button opens the activity's assignment UI.
 */
package com.calnetix.activities.indoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.CreateAssignmentStandardManager;
import com.calnetix.utility.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class IndoorHuntAdapter extends PagerAdapter {
	
	private IndoorCreateHuntActivity activity;
	private ArrayList<IndoorPoint> allPoints;
	private HashMap<Object, Integer> viewToPositionMap;

	public IndoorHuntAdapter(IndoorCreateHuntActivity activity, ArrayList<IndoorPoint> allPoints)
	{
		this.activity = activity;
		this.allPoints = allPoints;
		
		viewToPositionMap = new HashMap<Object, Integer>();
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero pages rather than failing.
		return this.allPoints == null ? 0 : this.allPoints.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so a page matches only its own
		// view object.
		return view == ((View)object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // Inflating with a null parent drops the root element's layout parameters; the page is
	    // then inserted at index 0 of the activity's content view.
	    View childView = inflater.inflate(R.layout.indoor_create_hunt_flipper, null);
	    
	    activity.getVpContent().addView(childView, 0);
	    // The activity finds the page of a position by this tag.
	    childView.setTag(position);
	    
	    TextView tvTitle = (TextView) childView.findViewById(R.id.tvTitle);
	    // Titles are one-based: position 0 shows "Location 1".
	    tvTitle.setText("Location " + (position + 1));
	    
	    ImageView ivCustomPrizeFrame = (ImageView) childView.findViewById(R.id.ivPointFrame);
		// Tapping the frame opens a chooser whose single entry is the camera option, which is
		// index 0 in the switch below.
		ivCustomPrizeFrame.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String[] items = {
						activity.getString(R.string.custom_prize_select_from_camera)
		        };
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items);
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		        builder.setTitle(R.string.custom_prize_chooser_title);
		        builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int which) 
		            {
		            	switch (which) 
		            	{
		        		case 0:
		        	    {
		        	    	// Photos go to an IndoorPoints directory from FileDownloader, which is
		        	    	// created with its parents if missing.
		        	    	File indoorPointDirectory = FileDownloader.getDir(activity, "IndoorPoints");
							  
		        	    	if(!indoorPointDirectory.exists())
		        	    	{
		        	    		indoorPointDirectory.mkdirs();
		        	    	}
		        	    	
		        	    	String directoryPath = indoorPointDirectory.getPath();
		        	    	
		        	    	// A trailing slash is added so the file name can be appended directly.
		        	    	if(!directoryPath.endsWith("/"))
		        	    	{
		        	    		directoryPath += "/";
		        	    	}
		        	    	
		        	    	// listFiles returns null when the path is not a readable directory, so
		        	    	// no capture starts if the directory could not be made.
		        	    	if(indoorPointDirectory.listFiles() != null)
		        	    	{
		        	    		// The file name joins the position and the temporary hunt id, e.g.
		        	    		// position 2 and id "h7" give "2h7.jpg", so each page of a hunt
		        	    		// has its own file and retaking a photo reuses it.
		        	    		File newImage = new File(directoryPath + String.format("%d%s.jpg", position, activity.getTempHuntId()));
		        	    		
		        	    		try
		        	    		{
		        	    			newImage.createNewFile();
		        	    		}
		        	    		catch (IOException ex)
		        	    		{
		        	    			
		        	    		}
		        	    		
		        	    		activity.setTempCustomImageUri(Uri.fromFile(newImage));
		        	    		
		        	    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		        	    		// EXTRA_OUTPUT asks the camera to write the full image to this
		        	    		// Uri; the same Uri is kept on the activity, which receives the
		        	    		// result under request code 1.
		        	    		intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.getTempCustomImageUri());
		
		        	    		activity.startActivityForResult(intent, 1);
		        	    	}
		        		}
		        		break;
		        	
		            	case 1:
		            		Intent intent = new Intent();
		    	            intent.setType("image/*");
		    	            intent.setAction(Intent.ACTION_GET_CONTENT);
		    	            activity.startActivityForResult(
		    	               Intent.createChooser(intent, activity.getString(R.string.custom_prize_select_image)),
		    	               2);	                
		            		break;
		                }
		            }
		        });				        
		        
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
		
		ImageButton btnRemovePoint = (ImageButton) childView.findViewById(R.id.btnRemovePoint);
		btnRemovePoint.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The position passed is the one captured when this page was built.
				activity.removePoint(position);
			}
		});
		
		Button btnAddAssignment = (Button) childView.findViewById(R.id.btnAddAssignment);
		btnAddAssignment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The assignment UI is shown first, then a CreateAssignmentStandardManager is
				// created for the activity; the instance is not kept here.
				activity.showAddAssignmentUI();
				
				new CreateAssignmentStandardManager(activity, activity, 4);
			}
		});
	    
	    this.viewToPositionMap.put(childView, position);
	    
	    return childView;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
	    collection.removeView((View) view);
	}
	
	public IndoorPoint getPointAtPosition(int position)
	{
		IndoorPoint result = null;
		
		// Returns null for a null list or a position at or past the end, e.g. position 3 on a
		// three-point list.
		if(this.allPoints != null && this.allPoints.size() > position)
		{
			result = this.allPoints.get(position);
		}
		
		return result;
	}
}
