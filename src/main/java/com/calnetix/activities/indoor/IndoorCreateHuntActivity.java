/*
 * Runs the screen where an indoor hunt is put together page by page: each page of the pager is one
 * IndoorPoint that can get a photo, from the camera or the gallery, and an assignment picked in an
 * overlay. Giving the last page a photo appends a new blank page, so the list always ends in one
 * blank page, and removing a page renames the numbered photo files that follow it. The allPoints
 * list is the shared state that the pager pages, the photo results, the assignment callback and
 * the hunt builder all read or change by the pager's current index. Pressing next turns the list
 * into a TreasureHunt (numbered assignments, arrows, coins and a chest) and starts the indoor game
 * with it.
 */
package com.calnetix.activities.indoor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasureLocation;
import com.melletix.entities.TreasureStart;
import com.calnetix.R;
import com.calnetix.activities.BaseFragmentActivity;
import com.calnetix.activities.ICreateAssignments;
import com.calnetix.managers.CreateAssignmentStandardManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FileDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.IHandleAssignments;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IndoorCreateHuntActivity extends BaseFragmentActivity implements IHandleAssignments, ICreateAssignments{
    /**
     * Request codes matched in onActivityResult; a camera request must be preceded by
     * setTempCustomImageUri, since the camera result is read only from that field and not from the
     * returned intent.
     */
    public static final int TAKE_SNAPSHOT_FROM_CAMERA_REQUEST = 1;
    public static final int LOAD_CUSTOM_IMAGE_REQUEST = 2;

    private ViewPager vpIndoorHuntContent = null;
    private ImageButton btnNavigateLeft = null;
    private ImageButton btnNavigateRight = null;
    private ImageButton btnPrev = null;
    private ImageButton btnNext = null;

    private ImageView btnAssignmentsX;
    private ImageView btnAssignmentsBack;
    private ResponsiveButton btnAssignmentsChoose;

    private View btnStandardAssignment;
    private View btnTimerAssignment;
    private ImageView btnPhotoAssignment;
    private View btnQuestionAssignment;

    /**
     * Built in onCreate over allPoints; after each change to the list it is notified or set on the
     * pager again.
     */
    private IndoorHuntAdapter pagerAdapter;
    /**
     * One entry per pager page, indexed by page position, so getCurrentItem() is used as an index
     * into it throughout.
     */
    private ArrayList<IndoorPoint> allPoints = null;
    /**
     * Where the camera is asked to save its photo; read back when
     * TAKE_SNAPSHOT_FROM_CAMERA_REQUEST returns.
     */
    private Uri tempCustomImageUri;

    /** Automatic Life Methods **/
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indoor_create_hunt_activity);
        allPoints = new ArrayList<IndoorPoint>();
        // The hunt starts with a single blank page waiting for its first photo.
        allPoints.add(new IndoorPoint(null, null));
        pagerAdapter = new IndoorHuntAdapter(this, allPoints);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The id is "temp" followed by the username and a yyyyMMdd_HHmmss timestamp; it becomes
        // the hunt id and is part of every numbered photo file name that removePoint renames.
        tempHuntId = String.format("%s%s%s", "temp", PreferencesManager.getInstance().getUsername(), timeStamp);
        setupViews();
    }

    /** Self-made methods **/
    private void setupViews(){
        vpIndoorHuntContent = (ViewPager) findViewById(R.id.vpIndoorHuntContent);
        btnNavigateLeft = (ImageButton) findViewById(R.id.btNavigateLeft);
        btnNavigateRight = (ImageButton) findViewById(R.id.btNavigateRight);
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        vpIndoorHuntContent.setAdapter(pagerAdapter);
        // Keeps up to ten pages on each side of the current one alive, so page views that already
        // show a photo are not torn down and rebuilt while flipping.
        vpIndoorHuntContent.setOffscreenPageLimit(10);
        vpIndoorHuntContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Do nothing
                
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Do nothing
                
            }

            @Override
            public void onPageSelected(int arg0) {
                // Selecting a page changes which edge arrows apply, so the arrows and the done
                // button are refreshed.
                updateViews();
                
            }
            
        });
        vpIndoorHuntContent.setCurrentItem(0);

        btnNavigateLeft.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                showPreviousView();
                
            }
            
        });
        btnNavigateRight.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showNextView();
                
            }
            
        });

        btnPrev.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // Leaves without building a hunt; the points collected so far are not kept
                // anywhere by this screen.
                IndoorCreateHuntActivity.this.finish();
                
            }
            
        });
        btnNext.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Only reachable once updateDoneButtonState has enabled the button.
                createHuntAndFinish();
            }
            
        });

        setupAssignmentsUI();
        updateViews();
        
    }

    private void setupAssignmentsUI() {
        findViewById(R.id.rlAssignmentsFullContent).setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true swallows every touch on the overlay, so taps do not fall through
                // to the pager underneath while assignments are shown.
                return true;
            }
        });

        TextView tvAssignmentsTitle = (TextView)findViewById(R.id.tvAssignmentsTitle);
        tvAssignmentsTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        TextView tvAssignmentsStandard = (TextView)findViewById(R.id.tvAssignmentsStandard);
        tvAssignmentsStandard.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        TextView tvAssignmentsTimer = (TextView)findViewById(R.id.tvAssignmentsTimer);
        tvAssignmentsTimer.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        TextView tvAssignmentsPhoto = (TextView)findViewById(R.id.tvAssignmentsPhoto);
        tvAssignmentsPhoto.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        TextView tvAssignmentsQuestion = (TextView)findViewById(R.id.tvAssignmentsQuestion);
        tvAssignmentsQuestion.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        btnAssignmentsX = (ImageView) findViewById(R.id.ivAssignmentsX);
        btnAssignmentsX.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideAssignmentsUI();
                
            }
        });

        btnAssignmentsBack = (ImageView) findViewById(R.id.ivAssignmentsBack);
        btnAssignmentsBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back returns from a type's pager panel to the list of assignment types and hides
                // the controls that belong only to that panel.
                findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
                findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);

                btnAssignmentsBack.setVisibility(View.INVISIBLE);
                btnAssignmentsChoose.setVisibility(View.INVISIBLE);
            }
        });

        btnAssignmentsChoose = (ResponsiveButton) findViewById(R.id.ivAssignmentsChoose);
        btnAssignmentsChoose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });

        // Each type button swaps the type list for the pager panel and creates a
        // CreateAssignmentStandardManager with this activity and its own integer; the question
        // button switches panels but creates no manager.
        btnStandardAssignment = (ImageView) findViewById(R.id.ivStandardAssignment);
        btnStandardAssignment.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
                findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
                btnAssignmentsBack.setVisibility(View.VISIBLE);
                btnAssignmentsChoose.setVisibility(View.VISIBLE);
                
                new CreateAssignmentStandardManager(IndoorCreateHuntActivity.this, IndoorCreateHuntActivity.this, 0);

            }
        });

        btnTimerAssignment = (ImageView) findViewById(R.id.ivTimerAssignment);
        btnTimerAssignment.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
                findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
                btnAssignmentsBack.setVisibility(View.VISIBLE);
                btnAssignmentsChoose.setVisibility(View.VISIBLE);

                new CreateAssignmentStandardManager(IndoorCreateHuntActivity.this, IndoorCreateHuntActivity.this, 4);

            } 
        });

        btnPhotoAssignment = (ImageView) findViewById(R.id.ivPhotoAssignment);
        btnPhotoAssignment.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
                findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
                btnAssignmentsBack.setVisibility(View.VISIBLE);
                btnAssignmentsChoose.setVisibility(View.VISIBLE);

                new CreateAssignmentStandardManager(IndoorCreateHuntActivity.this, IndoorCreateHuntActivity.this, 1);
            }
        });

        btnQuestionAssignment = (ImageView) findViewById(R.id.ivQuestionAssignment);
        btnQuestionAssignment.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
                findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
                btnAssignmentsBack.setVisibility(View.VISIBLE);
                btnAssignmentsChoose.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the whole overlay; the inner panels it sets do not matter for the next opening, since
     * showAddAssignmentUI sets every one of them again.
     */
    private void hideAssignmentsUI() {
        findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.INVISIBLE);
        findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
        findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
        btnAssignmentsBack.setVisibility(View.VISIBLE);
        btnAssignmentsChoose.setVisibility(View.VISIBLE);

    }

    /**
     * Opens the overlay on the type list with back and choose hidden, whatever state
     * hideAssignmentsUI or back left behind.
     */
    public void showAddAssignmentUI() {
        findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.VISIBLE);
        findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
        findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
        btnAssignmentsBack.setVisibility(View.INVISIBLE);
        btnAssignmentsChoose.setVisibility(View.INVISIBLE);
    }

    

    private void showPreviousView(){
        // ViewPager clamps the index, so pressing left on page 0 or right on the last page leaves
        // the page as it is.
        vpIndoorHuntContent.setCurrentItem(vpIndoorHuntContent.getCurrentItem() - 1);
    }

    private void showNextView(){
        vpIndoorHuntContent.setCurrentItem(vpIndoorHuntContent.getCurrentItem() + 1);
    }

    @Override
    public void addChosenAssignment(TreasureAssignment assignment) {
        // The assignment goes to the page shown when it is chosen and replaces any assignment that
        // point already had.
        allPoints.get(vpIndoorHuntContent.getCurrentItem()).setAssignment(assignment);
        Toast.makeText(IndoorCreateHuntActivity.this, "Added: " + assignment.getTitle(), Toast.LENGTH_LONG).show();
        hideAssignmentsUI();
    }

    private void updateViews() {
        // With a single page both arrows are hidden; otherwise the left arrow is hidden on page 0
        // and the right one on the last page.
        if(pagerAdapter.getCount() <= 1){
            btnNavigateLeft.setVisibility(View.INVISIBLE);
            btnNavigateRight.setVisibility(View.INVISIBLE);
        }else{
            btnNavigateLeft.setVisibility(View.VISIBLE);
            btnNavigateRight.setVisibility(View.VISIBLE);
            if (vpIndoorHuntContent.getCurrentItem() == 0) {
                btnNavigateLeft.setVisibility(View.INVISIBLE);
            } else if (vpIndoorHuntContent.getCurrentItem() == pagerAdapter
                    .getCount() - 1) {
                btnNavigateRight.setVisibility(View.INVISIBLE);
            }
        }
        updateDoneButtonState();
    }

    private void updateDoneButtonState() {
        // Needs three pages: a photo on page 0 appends page 1 (size 2, still off), and a photo on
        // page 1 appends page 2 (size 3, on).
        if(allPoints != null && allPoints.size() > 2){
            btnNext.setEnabled(true);
        }else{
            btnNext.setEnabled(false);
        }
        
    }

    public ViewPager getVpContent(){
        return vpIndoorHuntContent;
    }

    @Override
    public void setCurrentEditText(EditText editText) {
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri customImageUri;
        String tempImagePath;
        // Cancelled or failed results fall through, so the current point keeps whatever photo it
        // had before.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_SNAPSHOT_FROM_CAMERA_REQUEST:
                    // The camera writes to the URI set beforehand through setTempCustomImageUri,
                    // so a null field means there is no photo to use.
                    if (tempCustomImageUri != null) {
                        tempImagePath = tempCustomImageUri.getPath();

                        if (tempImagePath != null
                                && tempImagePath.trim().length() > 0) {
                            allPoints.get(vpIndoorHuntContent.getCurrentItem()).setPhotoPath(tempImagePath);
                            updateCurrentView();
                            updateDoneButtonState();
                            // Only a photo on the last page grows the list; replacing the photo of
                            // an earlier page adds no page.
                            if (vpIndoorHuntContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
                                addNewPoint();
                            }
                        }
                    }
                    break;
                case LOAD_CUSTOM_IMAGE_REQUEST:
                    // When the media store gives no DATA path, the raw URI path is tried instead;
                    // a path that is no readable file is not kept.
                    customImageUri = data.getData();
                    tempImagePath = getPathFromUri(customImageUri);
                    if (tempImagePath == null) {
                        tempImagePath = customImageUri.getPath();
                    }
                    if (tempImagePath == null || !new File(tempImagePath).canRead()) {
                        break;
                    }
                    allPoints.get(vpIndoorHuntContent.getCurrentItem()).setPhotoPath(tempImagePath);
                    updateCurrentView();
                    updateDoneButtonState();
                    // As with a camera photo, one blank page stays at the end for the next point.
                    if (vpIndoorHuntContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        addNewPoint();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private void addNewPoint() {
        // Appends the blank page and notifies the adapter before updateViews, so the arrows and
        // the done button see the new count.
        allPoints.add(new IndoorPoint(null, null));
        pagerAdapter.notifyDataSetChanged();
        updateViews();
    }

    public void removePoint(int position) {
        allPoints.remove(position);
        // The game finds each photo by its point's position, so the photos taken for the points
        // after the removed one move down one place with their points.
        File indoorPointDirectory = FileDownloader.getDir(this, "IndoorPoints");
        // For example, removing page 1 from four pages moves the old page 2 to index 1; if its
        // photo is the file named "2" plus the hunt id, it is renamed to "1" plus the hunt id and
        // the point's path is updated, while gallery photos with other paths are left alone.
        for (int i = position; i < allPoints.size(); i++) {
            File taken = new File(indoorPointDirectory, String.format("%d%s.jpg", i + 1, tempHuntId));
            File moved = new File(indoorPointDirectory, String.format("%d%s.jpg", i, tempHuntId));
            if (taken.getPath().equals(allPoints.get(i).getPhotoPath()) && taken.renameTo(moved)) {
                allPoints.get(i).setPhotoPath(moved.getPath());
            }
        }
        // Removing the last page takes the blank page for the next point, so a new one is added.
        if (position == allPoints.size()) {
            allPoints.add(new IndoorPoint(null, null));
        }
        // Setting the adapter again builds all pages anew in page order, as updateCurrentView
        // expects; each photo is then shown on its page.
        vpIndoorHuntContent.setAdapter(pagerAdapter);
        // updateCurrentView works only on the current item, so each page with a photo is made
        // current in turn, without animation, to draw it again.
        for (int i = 0; i < allPoints.size(); i++) {
            if (allPoints.get(i).getPhotoPath() != null) {
                vpIndoorHuntContent.setCurrentItem(i, false);
                updateCurrentView();
            }
        }
        // Returns to the removed position, which now holds the following page or the newly added
        // blank one.
        vpIndoorHuntContent.setCurrentItem(position, false);
        updateViews();
    }

    private void updateCurrentView() {
        // Expects the current point to have a photo path, and its page view to exist in the pager.
        IndoorPoint currentPoint = allPoints.get(vpIndoorHuntContent.getCurrentItem());
        // The page view of the current item is the one the adapter tagged with its position; child
        // order is not page order once distant pages have been detached.
        View currentView = vpIndoorHuntContent.findViewWithTag(vpIndoorHuntContent.getCurrentItem());
        TextView view = (TextView) currentView.findViewById(R.id.tvTitle);
        
        Log.d("HUNT_DEBUG", "Update current; path: " + currentPoint.getPhotoPath());
        Log.d("HUNT_DEBUG", "Current index: " + vpIndoorHuntContent.getCurrentItem());

        File prizeFile = new File(currentPoint.getPhotoPath());
        // The full-size file is decoded first; its width and height give the scale below.
        Bitmap bitmap = BitmapFactory.decodeFile(prizeFile.getPath());

        int newWidth = 450;
        int width = bitmap.getWidth();
        int newHeight = 450;
        int height = bitmap.getHeight();

        int rotationInDegrees = 0;
        try {
            // The EXIF orientation is turned into degrees through Utils; if the file cannot be
            // read, rotation stays 0 and the image is shown as stored.
            ExifInterface exifInterface = new ExifInterface(
                    prizeFile.getPath());
            rotationInDegrees = Utils
                    .exifToDegrees(exifInterface.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            e.printStackTrace();
        }

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // The smaller of the two ratios fits the image inside 450 by 450 with its aspect ratio
        // kept: a 3000 by 2000 photo gives 0.15 and 0.225, so 0.15 is used and the result is 450
        // by 300.
        float scaleFactor = scaleWidth <= scaleHeight ? scaleWidth
                : scaleHeight;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BITMAP
        matrix.postScale(scaleFactor, scaleFactor);
        // Rotate first then scale
        if (rotationInDegrees != 0) {
            matrix.preRotate(rotationInDegrees);
        }

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, true);

        // Only the scaled and rotated copy is put on the page; the full-size decode is recycled at
        // the end.
        BitmapDrawable result = new BitmapDrawable(resizedBitmap);

        ImageView ivCustomPrizeImage = (ImageView) currentView.findViewById(R.id.ivPointImage);
        ImageView ivCustomPrizeFrame = (ImageView) currentView.findViewById(R.id.ivPointFrame);
        ivCustomPrizeImage
                .setImageDrawable(result);
        // The frame is set together with the photo, so pages without a photo show no frame.
        ivCustomPrizeFrame.setImageResource(R.drawable.prize_frame);

        bitmap.recycle();
        
    }

    private String getPathFromUri(Uri customImageUri) {
        String result = null;
        // Asks the content resolver for the media store DATA column of the picked image, the file
        // path that the gallery case then tests for readability.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(customImageUri, projection, null, null,
                null);

        if (cursor != null) {
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // Without the column or a row the result stays null, and the caller falls back.
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
        }

        return result;
    }

    public Uri getTempCustomImageUri() {
        return tempCustomImageUri;
    }

    public void setTempCustomImageUri(Uri tempCustomImageUri) {
        this.tempCustomImageUri = tempCustomImageUri;
    }

    private void createHuntAndFinish() {
        TreasureHunt hunt = new TreasureHunt();
        // Assignments must be numbered first: the arrow, coin and chest locations read the ids
        // that generateTreasureAssignmentList writes into each assignment.
        hunt.setAssignments(generateTreasureAssignmentList());
        hunt.setArrows(generateTreasureArrowList());
        // Builds the coins from the list returned by hunt.getArrows() and removes from that list
        // each arrow whose order number a coin takes over.
        hunt.setCoins(generateTreasureCollectableList(hunt.getArrows()));
        hunt.setCreator(PreferencesManager.getInstance().getUsername());
        hunt.setDateOfCreation(new Date());
        hunt.setDescription(TranslationManager.getInstance().getTranslation("Theme"+NewHuntPreserverManager.getInstance().getThemeId()+"Description"));
        hunt.setHuntId(tempHuntId);
        hunt.setLenghtInM(0);
        // Each hunt gets a new random eight-character password from Utils.
        hunt.setPassword(Utils.generateRandomString(8));
        hunt.setPaymentType(0);
        hunt.setRating(null);
        // The start point is an all-zero location, with order number 0 for the first page.
        hunt.setStartPoint(new TreasureStart(new TreasureLocation(0, 0.0, 0, 0.0, 0, null), 0.0F));
        hunt.setThemeId(NewHuntPreserverManager.getInstance().getRealThemeId());
        hunt.setTitle(TranslationManager.getInstance().getTranslation("Theme"+NewHuntPreserverManager.getInstance().getThemeId()+"Name"));
        // For now we take the assignment id of the last points.
        int chestAssignmentId = 0;
        if(allPoints.get(allPoints.size() - 1).getAssignment() != null)
            chestAssignmentId = allPoints.get(allPoints.size() - 1).getAssignment().getAssignmentId();
        // The chest sits at order number allPoints.size() - 1, the last page, and has fixed texts
        // and media names.
        hunt.setTreasureChest(new TreasureChest("End title", "You found it!", "ice.png", "ice.mp3", new TreasureLocation(chestAssignmentId, 0.0, 2, 0.0, allPoints.size() - 1, null)));
        Log.d("HUNT_DEBUG", hunt.toJSONObject().toString());
        Toast.makeText(IndoorCreateHuntActivity.this, "Hunt created.", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, IndoorGameMainActivity.class);
        Bundle bundle = new Bundle();
        // The whole hunt goes to the game screen as one serializable extra under the key "hunt".
        bundle.putSerializable("hunt", hunt);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Numbers the assignments 1, 2, 3 in page order and writes each number into the assignment
     * object itself; points without an assignment are skipped and get no number, so three pages
     * with assignments on pages 0 and 2 give ids 1 and 2.
     */
    private ArrayList<TreasureAssignment> generateTreasureAssignmentList() {
        ArrayList<TreasureAssignment> retVal = new ArrayList<TreasureAssignment>();
        int assignmentIndexCounter = 1;
        for (IndoorPoint ip : allPoints) {
            if (ip.getAssignment() != null) {
                ip.getAssignment().setAssignmentId(assignmentIndexCounter);
                assignmentIndexCounter += 1;
                retVal.add(ip.getAssignment());
            }
        }
        return retVal;
    }

    private ArrayList<TreasureArrow> generateTreasureArrowList() {
        ArrayList<TreasureArrow> retVal = new ArrayList<TreasureArrow>();
        // Arrows cover pages 1 to size - 2 with their page index as order number; page 0 belongs
        // to the start and the last page to the chest, and a page without an assignment uses
        // assignment id 0.
        for (int i = 1; i < allPoints.size() - 1 ; i++) {
            int assignmentId = 0;
            if(allPoints.get(i).getAssignment() != null)
                assignmentId = allPoints.get(i).getAssignment().getAssignmentId();
            retVal.add(new TreasureArrow(new TreasureLocation(assignmentId, 0.0, 2.0, i, null), 0.0F));
        }
        return retVal;
    }

    private ArrayList<TreasureCoin> generateTreasureCollectableList(ArrayList<TreasureArrow> arrows) {
        ArrayList<TreasureCoin> collectableList = new ArrayList<TreasureCoin>();
        // Four coins are spread over the order numbers 1 to size - 1: with seven pages the step is
        // 1.2 and the coins land on 1, 2, 4 and 5, replacing those arrows and leaving the arrow at
        // 3; with three pages they land on 0, 1, 1 and 2, and only the first coin at 1 finds an
        // arrow.
        float distance = ((allPoints.size() - 1) / (float) (5));
        for (int i = 0; i < 4; i++) {
            int collectableIndex = Math.round(distance * (i + 1));
            Log.i("HUNT_DEBUG", "index of collectable:" + collectableIndex);
            collectableList.add(new TreasureCoin(i + 1, new TreasureLocation(deleteArrowWithOrderNrAndReturnAssignmentId(arrows, collectableIndex), 0.0, 2, 0.0, collectableIndex, null), 0.0F));
        }
        return collectableList;
    }

    private int deleteArrowWithOrderNrAndReturnAssignmentId(ArrayList<TreasureArrow> arrows, int orderNr){
        int assignmentId = 0;
        // Removing inside the for-each loop is followed at once by return, so the loop never steps
        // on after the list has changed; with no matching arrow the result is 0, the same id used
        // for a page without an assignment.
        for (TreasureArrow ta : arrows) {
            if(ta.getLocation().getOrderNr() == orderNr){
                assignmentId = ta.getLocation().getAssignmentId();
                arrows.remove(ta);
                return assignmentId;
            }
        }
        return 0;
    }

    public String getTempHuntId() {
        return tempHuntId;
    }

    /**
     * Set once in onCreate and never changed afterwards, so the hunt id and the photo file names
     * stay in step.
     */
    private String tempHuntId;

}
