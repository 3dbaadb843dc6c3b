/*
 * Runs the screen for choosing or writing a standard, photo or timer assignment of one fixed type
 * and hands the result to an IHandleAssignments. A ViewPager shows one read-only page per stock,
 * shared-pack or saved custom assignment not yet in the hunt, followed by one last editable page
 * for a new assignment. The Done button reads either the current stock page or the editor's
 * fields, builds a fresh TreasureAssignment, passes it on, and for new custom text saves it or
 * asks whether to save it. Page changes refresh the arrows, delete button and Done state, and
 * deleting a custom assignment rebuilds the pager in place.
 */
package com.calnetix.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.entities.TreasureAssignment;
import com.calnetix.R;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.IHandleAssignments;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

/**
 * Builds its views in the constructor, so the activity's layout must already hold the referenced
 * ids when an instance is created.
 */
public class CreateAssignmentStandardManager implements IAssignmentManager {
	
	public static final String ASSIGNMENT_TYPE = "assignment_type";
	
	/**
	 * Caps the description both through the editor's InputFilter and in the external input screen,
	 * and is shown as the counter's denominator.
	 */
	private final int MAX_CHARS_DESCRIPTION = 250;
	/**
	 * Timer upper bound in seconds; 5999 seconds is 99 minutes 59 seconds, the largest value that
	 * fits the two-digit "mm:ss" format.
	 */
	private final int MAX_TIMER_VALUE = 5999;
	
	private ViewPager vpContent = null;
	private ResponsiveButton btnDone;
	private ImageView btnDelete;
	private CreateAssignmentStandardPagerAdapter pagerAdapter;
	private EditText txtAssignmentTitle, txtAssignmentDescription;
	private TextView tvCount, tvTimerValue;
	private ImageButton btTimerMinus, btTimerPlus;
	private ImageView btNavigateLeft = null, btNavigateRight = null;
	
	private IHandleAssignments assignmentHandler;
	private Activity activity;
	
	/**
	 * Type code chosen by the caller; 0, 1 and 4 get their own captions and hints, and 4 also
	 * turns on the timer controls.
	 */
	private int selectedAssignmentType = -1;
	/**
	 * Seconds for the new timer assignment, kept between 0 and MAX_TIMER_VALUE by
	 * updateTimerValue.
	 */
	private int timerValue = 0;
	private Handler taskHandler;
	private Runnable updateTask;
	/**
	 * Step applied per timer tick: -1 while minus is held, +1 while plus is held, set by the touch
	 * listener before each tick.
	 */
	private int timerDifference = 0;
	
	/**
	 * The handler and repeating task are created before setupViews, because the editor page built
	 * during setup wires its timer buttons to them.
	 */
	public CreateAssignmentStandardManager(Activity activity, IHandleAssignments assignmentHandler, int selectedAssignmentType) {
		taskHandler = new Handler();
		// Repeats every 100 ms while a timer button is held, adding timerDifference on each run
		// until a touch listener removes it.
		updateTask = new Runnable()
		{
			@Override
			public void run() 
			{
				updateTimerValue(timerDifference);
				// Removing itself before reposting keeps exactly one pending copy in the queue, so
				// the tick rate stays at one per 100 ms.
				taskHandler.removeCallbacks(this);
				taskHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
			}
		};
		
		this.activity = activity;
		this.assignmentHandler = assignmentHandler;
		this.selectedAssignmentType = selectedAssignmentType;
		setupViews();
	}
	
	/**
	 * Wires Done, Delete and both arrows, then fills the pager starting at page 0; vpContent is
	 * looked up before reloadVPContent needs it.
	 */
	private void setupViews() {
		btnDone = (ResponsiveButton) activity.findViewById(R.id.ivAssignmentsChoose);
		btnDelete = (ImageView) activity.findViewById(R.id.ivDeleteAssignment);
		
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isEditorVisible returns false, so this guard always lets the click through.
				if(!isEditorVisible()) {
					String stockId = "";
					String title = "";
					String description = "";
					String overlayImage = "";
					long time = 0;
					// The last page is the editor; any other page maps to an entry in the
					// adapter's list.
					if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
						title = txtAssignmentTitle.getText().toString();
						description = txtAssignmentDescription.getText().toString();
						time = timerValue;
					} else {
						TreasureAssignment deviceAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
						// Null only when the index is outside the list, in which case nothing is
						// sent.
						if(deviceAssignment == null)
							return;
						stockId = deviceAssignment.getStockAssignmentId();
						title = getAssignmentTitle(deviceAssignment);
						description = getAssignmentDescription(deviceAssignment);
						time = deviceAssignment.getTimerAsLong();
						overlayImage = deviceAssignment.getOverlayImage();
					}
					
					hideKeyboard();
					final TreasureAssignment ta = new TreasureAssignment();
					ta.setTitle(title);
					ta.setDescription(description);
					ta.setType(selectedAssignmentType);
					ta.setStockAssignmentId(stockId);
					ta.setOverlayImage(overlayImage);
					// Only timer assignments get a timer string; e.g. time 125 gives minutes 2 and
					// seconds 5, so "02:05".
					switch (selectedAssignmentType) {
					case 4:
						long minutes = time / 60;
						long seconds = time % 60;
						ta.setTimer(String.format("%02d:%02d", minutes, seconds));
						break;

					default:
						break;
					}
					// The handler receives the assignment before any saving, so saving or the
					// dialog never delays the hand-off.
					assignmentHandler.addChosenAssignment(ta);
					// Saving is offered only for new text from the editor page; a custom
					// assignment picked from its own page already has no stock id but is not saved
					// again.
					if (ta.getStockAssignmentId() == null || ta.getStockAssignmentId().equals("")) {
						if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
							if(PreferencesManager.getInstance().isAlwaysSaveAssignment() == true) {
								Utils.saveAssignment(ta);
							} else {
								showSaveAssignmentDialog(ta);
							}
						}
					}
				}
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns null on the editor page, so Delete does nothing there even if it were
				// visible.
				TreasureAssignment deviceAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
				if(deviceAssignment != null) {
					showDeleteAssignmentDialog(deviceAssignment);
				}
			}
		});
		
		vpContent = (ViewPager) activity.findViewById(R.id.vpContent);
		
		btNavigateLeft = (ImageView) activity.findViewById(R.id.ivNavigateLeft);
		btNavigateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousView();
			}
		});
		btNavigateRight = (ImageView) activity.findViewById(R.id.ivNavigateRight);
		btNavigateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextView();
			}
		});
		
		reloadVPContent(0);
	}
	
	/**
	 * Rebuilds the candidate list and a new adapter, then tries to return to currentItem so
	 * deleting keeps the user near the same page.
	 */
	private void reloadVPContent(int currentItem) {
		ArrayList<TreasureAssignment> defaulfStockAssignments = StockAssignmentsDownloadManager.getInstance().getDefaultStockAssignmentsOfType(selectedAssignmentType, NewHuntPreserverManager.getInstance().getRealThemeId());
		// Assignments from the shared pack are only offered once the preference says sharing was
		// already done, and only those of the selected type.
		if(PreferencesManager.getInstance().hasAlreadySharedCalnetix())
		{
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(CalnetixConstants.STOCK_ASSIGNMENTS_SHARE_PACK_ID);
			ArrayList<TreasureAssignment> shareStockAssignments = StockAssignmentsDownloadManager.getInstance().getAssignmentsWithPackIds(ids);
			for (TreasureAssignment ta : shareStockAssignments) {
				if(ta.getType()==selectedAssignmentType) {
					defaulfStockAssignments.add(ta);
				}
			}
		}
		for (TreasureAssignment ta : Utils.loadCustomAssignments()) {
			if(ta.getType()==selectedAssignmentType)
				defaulfStockAssignments.add(ta);
		}
		ArrayList<TreasureAssignment> stockAssignments = new ArrayList<TreasureAssignment>();
		// Drops assignments already in the hunt: those with a stock id are matched by id, the rest
		// by isStandardAssignmentAlreadyAdded.
		for(TreasureAssignment currentAssignment : defaulfStockAssignments) {
			if(currentAssignment!=null && !currentAssignment.getStockAssignmentId().equals("")) {
				if(!NewHuntPreserverManager.getInstance().isThereAssignmentWithStockAssignmentId(currentAssignment.getStockAssignmentId()))
					stockAssignments.add(currentAssignment);
			}
			else {
				if (!NewHuntPreserverManager.getInstance().isStandardAssignmentAlreadyAdded(currentAssignment)) {
					stockAssignments.add(currentAssignment);
				}
			}
		}
		pagerAdapter = new CreateAssignmentStandardPagerAdapter(stockAssignments);
		
		vpContent.setAdapter(pagerAdapter);
		// Keeps up to ten pages on each side alive, so the editor page and its fields usually
		// survive swiping away and back.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
			}
			
			// Runs on every scroll step, so the arrows, delete button and Done state follow the
			// page while it moves.
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				hideKeyboardOnSwipe();
				updateViews();
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Only jumps when the old index still exists; e.g. with 3 entries plus the editor,
		// deleting at index 2 leaves 3 pages and index 2 is now the editor.
		if(pagerAdapter.getCount() > currentItem)
			vpContent.setCurrentItem(currentItem);
		
		updateViews();
	}
	
	private boolean isEditorVisible() {
		return false;
	}
	
	/**
	 * Shows used against allowed characters, e.g. "37/250" after typing 37 characters.
	 */
	private void updateEditCount() {
		tvCount.setText(String.format("%s/%s", txtAssignmentDescription.length(), MAX_CHARS_DESCRIPTION));
	}
	
	/**
	 * Sets the editor page's caption and hints by type; any other type keeps the layout's defaults
	 * and a hidden timer.
	 */
	private void updateComponents(TextView tvAssignmentTitle, EditText txtAssignmentMainTitle, EditText txtAssignmentMainDescription, LinearLayout llTimer) {
		switch(selectedAssignmentType) {
			case 0:
				tvAssignmentTitle.setText(TranslationManager.getInstance().getTranslation("StandardAssignmentTitle"));
				txtAssignmentMainTitle.setHint(TranslationManager.getInstance().getTranslation("StandardAssignmentTitlePlaceholder"));
				txtAssignmentMainDescription.setHint(TranslationManager.getInstance().getTranslation("StandardAssignmentDescriptionPlaceholder"));
				break;
			case 1:
				tvAssignmentTitle.setText(TranslationManager.getInstance().getTranslation("PhotoAssignmentTitle"));
				txtAssignmentMainTitle.setHint(TranslationManager.getInstance().getTranslation("PhotoAssignmentTitlePlaceholder"));
				txtAssignmentMainDescription.setHint(TranslationManager.getInstance().getTranslation("PhotoAssignmentDescriptionPlaceholder"));
				break;
			case 4:
				tvAssignmentTitle.setText(TranslationManager.getInstance().getTranslation("TimerAssignmentTitle"));
				txtAssignmentMainTitle.setHint(TranslationManager.getInstance().getTranslation("TimerAssignmentTitlePlaceholder"));
				txtAssignmentMainDescription.setHint(TranslationManager.getInstance().getTranslation("TimerAssignmentDescriptionPlaceholder"));
				llTimer.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Stock pages only show text; the timer row appears for type 4 and its value is filled by the
	 * caller.
	 */
	private void updateStockComponents(TextView tvAssignmentTitle, TextView tvAssignmentMainDescription, LinearLayout llTimer, String assignmentTitle, String assignmentDescription) {
		tvAssignmentTitle.setText(assignmentTitle);
		tvAssignmentMainDescription.setText(assignmentDescription);
		if(selectedAssignmentType == 4) {
			llTimer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * On the editor page Done needs a non-blank title and description after trimming, and stays
	 * disabled while the editor fields do not yet exist; stock pages can always be chosen.
	 */
	public void updateDoneButtonState() {
		if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
			if ((txtAssignmentTitle != null)) {
				if (txtAssignmentTitle.getText().toString().trim().equals("")
						|| txtAssignmentDescription.getText().toString().trim().equals("")) {
					btnDone.setEnabled(false);
				} else {
					btnDone.setEnabled(true);
				}
			} else {
				btnDone.setEnabled(false);
			}
		} else {
			btnDone.setEnabled(true);
		}
	}
	
	private TextWatcher textWatcherTitle = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateDoneButtonState();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Keeps the character counter and Done state in step with every change to the description.
	 */
	private TextWatcher textWatcherEditor = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateEditCount();
			updateDoneButtonState();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Adds the step and clamps; e.g. at 5999 a +1 stays 5999, at 0 a -1 stays 0, then redraws the
	 * editor's timer text.
	 */
	private void updateTimerValue(int withDifference) {
		timerValue += withDifference;
		if(timerValue < 0)
			timerValue = 0;
		else if(timerValue > MAX_TIMER_VALUE)
			timerValue = MAX_TIMER_VALUE; // 99:59
		updateTimerWithValue(tvTimerValue, timerValue);
	}
	
	/**
	 * Splits seconds into "mm:ss"; e.g. 5999 shows "99:59".
	 */
	private void updateTimerWithValue(TextView timer, long value) {
		long minutes = value / 60;
		long seconds = value % 60;
		timer.setText(String.format("%02d:%02d", minutes, seconds));
	}
	
	
	/**
	 * Moves by one page; the arrows are hidden at each end, so these normally stay in range.
	 */
	private void showNextView() {
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
	}
	
	private void showPreviousView() {
		vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
	}
	
	/**
	 * With one page both arrows hide; otherwise the left arrow hides on the first page and the
	 * right arrow on the last.
	 */
	private void updateViews() {
		if (pagerAdapter.getCount() <= 1) {
			btNavigateLeft.setVisibility(View.INVISIBLE);
			btNavigateRight.setVisibility(View.INVISIBLE);
		} else {
			btNavigateLeft.setVisibility(View.VISIBLE);
			btNavigateRight.setVisibility(View.VISIBLE);
			if (vpContent.getCurrentItem() == 0) {
				btNavigateLeft.setVisibility(View.INVISIBLE);
			} else if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
				btNavigateRight.setVisibility(View.INVISIBLE);
			}
		}
		// Delete shows only on a stock-list page whose assignment has no stock id, meaning a
		// user's saved custom assignment.
		if (pagerAdapter.getCount() > 1 && vpContent.getCurrentItem() < pagerAdapter.getCount() - 1) {
			TreasureAssignment deviceAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
			if(deviceAssignment!=null && (deviceAssignment.getStockAssignmentId()==null || deviceAssignment.getStockAssignmentId().equals(""))) {
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnDelete.setVisibility(View.INVISIBLE);
			}
		} else {
			btnDelete.setVisibility(View.INVISIBLE);
		}
		updateDoneButtonState();
	}	
	
	/**
	 * The keyboard stays up while on the editor page so swiping within it does not close typing.
	 */
	private void hideKeyboardOnSwipe() {
		if (vpContent.getCurrentItem() != pagerAdapter.getCount() - 1) {
			hideKeyboard();
		}
	}
	
	/**
	 * Needs the editor's title field for a window token, so nothing happens before the editor page
	 * is built.
	 */
	private void hideKeyboard() {
		if (txtAssignmentTitle != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtAssignmentTitle.getWindowToken(), 0);
		}
	}
	
	/**
	 * Prefers the translated stock title for the assignment's id and falls back to its own title
	 * when that is null or blank.
	 */
	private String getAssignmentTitle(TreasureAssignment assignment) {
		String result = TranslationManager.getInstance().getStockAssignmentTitle(assignment.getStockAssignmentId());
		if(result==null || result.trim().length()==0)
			result = assignment.getTitle();
		return result;
	}
	
	private String getAssignmentDescription(TreasureAssignment assignment) {
		String result = TranslationManager.getInstance().getStockAssignmentDescription(assignment.getStockAssignmentId());
		if(result==null || result.trim().length()==0)
			result = assignment.getDescription();
		return result;
	}
	
	/**
	 * Not cancelable, so the user must pick one of the three buttons.
	 */
	private void showSaveAssignmentDialog(final TreasureAssignment assignment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("SaveUserAssignmentMessage"));
		builder.setPositiveButton(	TranslationManager.getInstance().getTranslation("JustThisButtonTitle"),	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	Utils.saveAssignment(assignment);
	            dialog.cancel();
	        }
	    });
		// Sets the preference first, so later new assignments are saved without asking.
		builder.setNeutralButton(	TranslationManager.getInstance().getTranslation("AlwaysButtonTitle"),	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	PreferencesManager.getInstance().setAlwaysSaveAssignment(true);
	        	Utils.saveAssignment(assignment);
	            dialog.cancel();
	        }
	    });
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(false);
		
		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	/**
	 * On yes, removes the stored assignment and rebuilds the pager at the same index so the
	 * deleted page disappears.
	 */
	private void showDeleteAssignmentDialog(final TreasureAssignment assignment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("DeleteUserAssignmentMessage"));
		builder.setPositiveButton(	R.string.btnYesText,	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	int currentItem = vpContent.getCurrentItem();
	        	Utils.deleteAssignment(assignment);
	        	reloadVPContent(currentItem);
	            dialog.cancel();
	        }
	    });
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(false);
		
		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	/**
	 * Pages 0 to size-1 show the list entries; the extra page at the end is the editor.
	 */
	private class CreateAssignmentStandardPagerAdapter extends PagerAdapter {
		
		private static final int NUMBER_OF_DEFAULT_VIEWS = 1;
		
		private ArrayList<TreasureAssignment> assignments;
		
		public CreateAssignmentStandardPagerAdapter(ArrayList<TreasureAssignment> assignments) {
			this.assignments = assignments;
		}

		@Override
		public int getCount() {
			// A null or empty list still yields one page, the editor; e.g. 3 entries give 4 pages.
			return assignments==null ? NUMBER_OF_DEFAULT_VIEWS : assignments.size() + NUMBER_OF_DEFAULT_VIEWS;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is the right match.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View childView = null;
			// Building the editor page also rebinds the outer class's editor fields and listeners,
			// which other methods read through their null checks.
			if(position == getCount() - 1) {
			
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_standard_default_flipper, null);
				vpContent.addView(childView, 0);
				
				txtAssignmentTitle = (EditText) childView.findViewById(R.id.txtAssignmentTitle);
				txtAssignmentDescription = (EditText) childView.findViewById(R.id.txtAssignmentDescription);
				tvCount = (TextView) childView.findViewById(R.id.tvCount);
				
				txtAssignmentDescription.addTextChangedListener(textWatcherEditor);
				// Limits typed input to MAX_CHARS_DESCRIPTION so the counter never exceeds its
				// maximum.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(MAX_CHARS_DESCRIPTION);
				txtAssignmentDescription.setFilters(FilterArray);
				
				txtAssignmentTitle.addTextChangedListener(textWatcherTitle);
				// Tapping a field opens InputTextActivity with the current text and a length cap;
				// the field is passed to the handler before the input screen starts, and the
				// returned text is not applied here.
				txtAssignmentTitle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						assignmentHandler.setCurrentEditText(txtAssignmentTitle);
						
						Intent intent = new Intent(activity, InputTextActivity.class );
						int inputMaxLength = 50;
						intent.putExtra("InputMaxLength", inputMaxLength );
						intent.putExtra("InputText", txtAssignmentTitle.getText().toString());
						intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputTitle"));
						activity.startActivityForResult(intent, 1337);
					}
				});
				
				txtAssignmentDescription.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						txtAssignmentDescription.clearFocus();
						assignmentHandler.setCurrentEditText(txtAssignmentDescription);
						
						Intent intent = new Intent(activity, InputTextActivity.class );
						int inputMaxLength = MAX_CHARS_DESCRIPTION;
						intent.putExtra("InputMaxLength", inputMaxLength );
						intent.putExtra("InputText", txtAssignmentDescription.getText().toString());
						intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputDescription"));
						activity.startActivityForResult(intent, 1337);
					}
				});

				tvTimerValue = (TextView) childView.findViewById(R.id.tvTimerValue);
				TextView tvAssignmentTitle = (TextView) childView.findViewById(R.id.tvAssignmentTitle);
				// Looked up through the activity rather than the new page, and shown for type 4
				// both by updateComponents and by the switch below.
				LinearLayout llTimer = (LinearLayout) activity.findViewById(R.id.llTimer);
			
				tvAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
				txtAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
				txtAssignmentDescription.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
				tvTimerValue.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
				tvCount.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
				
				updateComponents(tvAssignmentTitle, txtAssignmentTitle, txtAssignmentDescription, llTimer);
				switch(selectedAssignmentType) {
					case 4:
						llTimer.setVisibility(View.VISIBLE);
						break;
				}
				
				if(selectedAssignmentType == 4) {
					// One listener serves both buttons and picks the step from which view was
					// touched.
					View.OnTouchListener otl = new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							if(view.equals(btTimerMinus)) {
								timerDifference = -1;
							} else if(view.equals(btTimerPlus)){
								timerDifference = 1;
							} else {
								timerDifference = 0;
							}
							switch (event.getAction()) {
				            // A press waits 400 ms before repeating, so a short tap changes the
				            // value only once on release.
				            case MotionEvent.ACTION_DOWN:
				            	taskHandler.removeCallbacks(updateTask);
				            	taskHandler.postAtTime(updateTask, SystemClock.uptimeMillis() + 400);
				                break;
				            case MotionEvent.ACTION_CANCEL:
				            	taskHandler.removeCallbacks(updateTask);
				                break;
				            // Release stops any repeating and applies one more step, so holding
				            // past 400 ms adds the repeated steps plus this one.
				            case MotionEvent.ACTION_UP:
				            	taskHandler.removeCallbacks(updateTask);
				            	updateTimerValue(timerDifference);
				                break;
							}
							// Returning false lets the button handle the event too, e.g. its
							// pressed state.
							return false;
						}
					};
					
					btTimerMinus = (ImageButton) activity.findViewById(R.id.btTimerMinus);
					btTimerMinus.setOnTouchListener(otl);
					
					btTimerPlus = (ImageButton) activity.findViewById(R.id.btTimerPlus);
					btTimerPlus.setOnTouchListener(otl);
				}
			} else {
				// Position is within the list here, since only the last position is the editor.
				TreasureAssignment currentAssignment = assignments.get(position);
				String assignmentTitle = getAssignmentTitle(currentAssignment);
				String assignmentDescription = getAssignmentDescription(currentAssignment);
				
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_standard_stock_flipper, null);
				vpContent.addView(childView, 0);
				
				TextView tvChildAssignmentDescription = (TextView) childView.findViewById(R.id.txtAssignmentDescription);
				tvChildAssignmentDescription.setText(assignmentDescription);
				tvChildAssignmentDescription.setMovementMethod(new ScrollingMovementMethod());
				
				TextView tvChildAssignmentTitle = (TextView) childView.findViewById(R.id.tvAssignmentTitle);
				tvChildAssignmentTitle.setText(assignmentTitle);
				LinearLayout llChildTimer = (LinearLayout) childView.findViewById(R.id.llTimer);
				TextView tvChildTimerValue = (TextView) childView.findViewById(R.id.tvTimerValue);
				// Shows the stock assignment's timer even when the row stays hidden for other
				// types.
				updateTimerWithValue(tvChildTimerValue, currentAssignment.getTimerAsLong());
				
				tvChildAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
				tvChildAssignmentDescription.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
				tvChildTimerValue.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
					
				updateStockComponents(tvChildAssignmentTitle, tvChildAssignmentDescription, llChildTimer, assignmentTitle, assignmentDescription);
			}
		return childView;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Removing the view pairs with the addView in instantiateItem, so pages beyond the
			// offscreen limit leave the pager.
			collection.removeView((View) view);
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
		
		@Override
		public void startUpdate(ViewGroup container) {

		}
		
		@Override
		public void finishUpdate(ViewGroup container) {

		}
		
		/**
		 * Returns null for the editor page or any index past the list; e.g. with 3 entries,
		 * position 3 gives null.
		 */
		public TreasureAssignment getAssignmentAtPosition(int position) {
			TreasureAssignment result = null;
			if(assignments!=null && assignments.size() > position) {
				result = assignments.get(position);
			}
			return result;
		}
		
	}
}
