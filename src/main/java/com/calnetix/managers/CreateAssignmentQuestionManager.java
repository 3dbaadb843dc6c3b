/*
 * Runs a paged screen for choosing or writing a four-answer question assignment for a hunt. The
 * pages are the theme's default stock assignments of the question type, share-pack ones if the
 * user has already shared, and user-saved ones, minus any already in the hunt, followed by one
 * editable page at the last index. Done copies the current page into a fresh TreasureAssignment,
 * passes it to the activity, and may save a newly typed question. updateViews reruns on every
 * scroll to set the arrows, the delete button and Done's state. The editable page's widget fields
 * stay null until the adapter instantiates that page, so code that reads them must allow for null.
 */
package com.calnetix.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.TreasureAssignment;
import com.calnetix.R;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.IHandleAssignments;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

/**
 * Works against a CreateHuntActivity whose layout already holds the Done, delete and arrow views,
 * and whose vpContent field is set before construction.
 */
public class CreateAssignmentQuestionManager implements IAssignmentManager{
	
	/**
	 * Supplies view lookups, the pager, typefaces, system services and addChosenAssignment, which
	 * receives each result of Done.
	 */
	private CreateHuntActivity activity;
	/**
	 * Told which EditText is being edited before InputTextActivity is launched, so the returned
	 * text can be routed back to that field.
	 */
	private IHandleAssignments assignmentHandler;
	
	/**
	 * Construction does all the wiring and fills the pager at once, so the manager is usable as
	 * soon as it exists.
	 */
	public CreateAssignmentQuestionManager(CreateHuntActivity activity, IHandleAssignments handler) {
		this.activity = activity;
		this.assignmentHandler = handler;
		setListeners();
	}
	
	private ResponsiveButton btnDone;
	private ImageView btnDelete;
	/**
	 * Replaced by reloadVPContent on every rebuild, so holding an older reference elsewhere would
	 * read a stale list.
	 */
	private CreateAssignmentQuestionPagerAdapter pagerAdapter;
	
	/**
	 * Order matters: Done and delete are looked up first, and vpContent and both arrows are set
	 * before reloadVPContent, because its updateViews call touches all of them.
	 */
	private void setListeners(){
		btnDone = (ResponsiveButton)activity.findViewById(R.id.ivAssignmentsChoose);
		btnDelete = (ImageView)activity.findViewById(R.id.ivDeleteAssignment);
		
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays empty for the editable page; the empty id later marks the result as newly
				// typed and eligible for saving.
				String stockAssignmentId = "";
				String title, answer1, answer2, answer3, answer4;
				boolean isAnswer1Correct, isAnswer2Correct, isAnswer3Correct, isAnswer4Correct;
				// The last index is always the editable form. For example, 3 listed assignments
				// give getCount 4, so index 3 reads the typed widgets directly.
				if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1){
					title = txtAssignmentTitle.getText().toString();
					
					answer1 = txtAssignmentAnswer1.getText().toString();
					answer2 = txtAssignmentAnswer2.getText().toString();
					answer3 = txtAssignmentAnswer3.getText().toString();
					answer4 = txtAssignmentAnswer4.getText().toString();
					
					isAnswer1Correct = cbAssignmentAnswer1.isChecked();
					isAnswer2Correct = cbAssignmentAnswer2.isChecked();
					isAnswer3Correct = cbAssignmentAnswer3.isChecked();
					isAnswer4Correct = cbAssignmentAnswer4.isChecked();
				}
				else{
					// For a browsed page, texts come through the translation-with-fallback
					// helpers. A null result would mean a position past the list, and then Done
					// does nothing.
					TreasureAssignment currentAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
					if(currentAssignment == null)
						return;
					
					stockAssignmentId = currentAssignment.getStockAssignmentId();
					
					title = getAssignmentTitle(currentAssignment);
					
					answer1 = getAssignmentAnswer(currentAssignment, 0);
					answer2 = getAssignmentAnswer(currentAssignment, 1);
					answer3 = getAssignmentAnswer(currentAssignment, 2);
					answer4 = getAssignmentAnswer(currentAssignment, 3);
					
					isAnswer1Correct = getAssignmentIsChecked(currentAssignment, 0);
					isAnswer2Correct = getAssignmentIsChecked(currentAssignment, 1);
					isAnswer3Correct = getAssignmentIsChecked(currentAssignment, 2);
					isAnswer4Correct = getAssignmentIsChecked(currentAssignment, 3);
				}
				
				// The keyboard is closed before handing over, while the title field's window token
				// is still valid.
				hideKeyboard();
				
				// A new object is always built, so the adapter's own instance never reaches the
				// activity. Answers get positions 0 to 3 in page order, and the type matches the
				// filter used in reloadVPContent.
				TreasureAssignment assignment = new TreasureAssignment();
				assignment.setType(2);
				assignment.setTitle(title);
				assignment.getAnswers().add(new AssignementAnswer(answer1, isAnswer1Correct, 0));
				assignment.getAnswers().add(new AssignementAnswer(answer2, isAnswer2Correct, 1));
				assignment.getAnswers().add(new AssignementAnswer(answer3, isAnswer3Correct, 2));
				assignment.getAnswers().add(new AssignementAnswer(answer4, isAnswer4Correct, 3));
				assignment.setStockAssignmentId(stockAssignmentId);
				
				activity.addChosenAssignment(assignment);
				
				// Only a question typed on the editable page is offered for saving. An entry
				// browsed from the list is never saved again, even one with an empty id.
				if((assignment.getStockAssignmentId() == null ||
						assignment.getStockAssignmentId().equals("")) && 
						vpContent.getCurrentItem() == pagerAdapter.getCount() - 1){
					// This preference is set by the dialog's "always" button, after which saving
					// happens without asking.
					if(PreferencesManager.getInstance().isAlwaysSaveAssignment()){
						Utils.saveAssignment(assignment);
					}
					else{
						showSaveAssignmentDialog(assignment);
					}
				}
			}
		});
		// Only pages backed by a list entry can be deleted. getAssignmentAtPosition returns null
		// for the editable page, so the click is ignored there.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				TreasureAssignment currentAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
				if(currentAssignment == null)
					return;
				
				showDeleteAssignmentDialog(currentAssignment);
			}
		});
		
		vpContent = activity.vpContent;
		btNavigateLeft = (ImageView)activity.findViewById(R.id.ivNavigateLeft);
		btNavigateLeft.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showPreviousView();
			}
		});
		btNavigateRight = (ImageView)activity.findViewById(R.id.ivNavigateRight);
		btNavigateRight.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showNextView();
			}
		});
		
		// Starts on the first page, which is the editable form when nothing is listed.
		reloadVPContent(0);
		
		setStyle();
	}
	
	/**
	 * Gathers the candidates, filters out those already in the hunt, and installs a new adapter.
	 * It then restores currentItem if it is still in range. Example: deleting the last listed
	 * page, index 3 of count 5, gives count 4, and since 4 > 3 the pager lands on index 3, now the
	 * editable form.
	 */
	private void reloadVPContent(int currentItem){
		ArrayList<TreasureAssignment> stockAssignments = StockAssignmentsDownloadManager.getInstance().getDefaultStockAssignmentsOfType(2, NewHuntPreserverManager.getInstance().getRealThemeId());
		// Share-pack assignments are added only after sharing, and only those of the question
		// type.
		if(PreferencesManager.getInstance().hasAlreadySharedCalnetix()){
			ArrayList<String> packIds = new ArrayList<String>();
			packIds.add(CalnetixConstants.STOCK_ASSIGNMENTS_SHARE_PACK_ID);
			ArrayList<TreasureAssignment> extraShareAssignments = StockAssignmentsDownloadManager.getInstance().getAssignmentsWithPackIds(packIds);
			for(TreasureAssignment ta : extraShareAssignments){
				if(ta.getType() == 2)
					stockAssignments.add(ta);
			}
		}
		ArrayList<TreasureAssignment> userDefinedAssignments = Utils.loadCustomAssignments();
		for(TreasureAssignment ta : userDefinedAssignments){
			if(ta.getType() == 2)
				stockAssignments.add(ta);
		}
		
		ArrayList<TreasureAssignment> stockAssignmentsToShow = new ArrayList<TreasureAssignment>();
		for(TreasureAssignment currentAssignment : stockAssignments){
			// Entries with an empty stock id are matched against the hunt by content through
			// isQuestionAssignmentAlreadyAdded, the rest by their stock id. Either way, only
			// entries not yet in the hunt are shown.
			if(currentAssignment == null || currentAssignment.getStockAssignmentId().equals("")){
				if(!NewHuntPreserverManager.getInstance().isQuestionAssignmentAlreadyAdded(currentAssignment)){
					stockAssignmentsToShow.add(currentAssignment);
				}
			}
			else{
				if(!NewHuntPreserverManager.getInstance().isThereAssignmentWithStockAssignmentId(currentAssignment.getStockAssignmentId()))
					stockAssignmentsToShow.add(currentAssignment);
			}
		}
		
		pagerAdapter = new CreateAssignmentQuestionPagerAdapter(stockAssignmentsToShow);
		vpContent.setAdapter(pagerAdapter);
		// Pages more than ten away from the current one are destroyed and later rebuilt by
		// instantiateItem. For the editable page, that rebinds the widget fields and checks answer
		// 1 again.
		vpContent.setOffscreenPageLimit(10);
		// onPageScrolled fires repeatedly during a swipe, so buttons and the keyboard follow the
		// page while it moves.
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				hideKeyboardOnSwipe();
				updateViews();
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
		// An out-of-range index is skipped, leaving the new adapter on its first page.
		if(pagerAdapter.getCount() > currentItem)
			vpContent.setCurrentItem(currentItem);
		// Called directly because setting the adapter alone does not fire the scroll callback.
		updateViews();
	}
	
	private void setStyle(){
		
	}
	
	private ImageView btNavigateLeft = null;
	private ImageView btNavigateRight = null;
	private ViewPager vpContent = null;

	/**
	 * On the editable page, Done needs a non-blank title, and it stays disabled before that page
	 * has been built. The answer texts are not checked. Browsed pages always leave Done enabled.
	 */
	@Override
	public void updateDoneButtonState(){
		if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1){
			if(txtAssignmentTitle != null){
				if(txtAssignmentTitle.getText().toString().trim().equals("")){
					btnDone.setEnabled(false);
				}
				else{
					btnDone.setEnabled(true);
				}
			}
			else{
				btnDone.setEnabled(false);
			}
		}
		else{
			btnDone.setEnabled(true);
		}
	}
	
	/**
	 * Needs no bounds check; ViewPager clamps the index, and updateViews hides the arrow at each
	 * end anyway.
	 */
	private void showNextView(){
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
	}
	
	private void showPreviousView(){
		vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
	}
	
	/**
	 * With one page or none beyond the form, both arrows are hidden. Otherwise, only the arrow
	 * pointing past the first or last page is hidden.
	 */
	private void updateViews(){
		if(pagerAdapter.getCount() <= 1){
			btNavigateLeft.setVisibility(View.INVISIBLE);
			btNavigateRight.setVisibility(View.INVISIBLE);
		} else{
			btNavigateLeft.setVisibility(View.VISIBLE);
			btNavigateRight.setVisibility(View.VISIBLE);
			if(vpContent.getCurrentItem() == 0){
				btNavigateLeft.setVisibility(View.INVISIBLE);
			}
			else if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1){
				btNavigateRight.setVisibility(View.INVISIBLE);
			}
		}
		
		// Delete shows only on a listed page whose stock id is null or empty. It is hidden on the
		// editable page and whenever count is at most 1.
		if(pagerAdapter.getCount() <= 1 || vpContent.getCurrentItem() >= pagerAdapter.getCount() - 1){
			btnDelete.setVisibility(View.INVISIBLE);
		}
		else{
			TreasureAssignment ta = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
			if(ta != null && (ta.getStockAssignmentId() == null || ta.getStockAssignmentId().equals(""))){
				btnDelete.setVisibility(View.VISIBLE);
			}
			else{
				btnDelete.setVisibility(View.INVISIBLE);
			}
			
		}
		
		updateDoneButtonState();
	}
	
	/**
	 * The keyboard stays open while on the editable page. During a swipe, getCurrentItem can still
	 * report the page being left.
	 */
	private void hideKeyboardOnSwipe(){
		if(vpContent.getCurrentItem() != pagerAdapter.getCount() -1){
			hideKeyboard();
		}
	}
	
	/**
	 * The title field's window token is used, so nothing happens until the editable page exists.
	 */
	private void hideKeyboard(){
		if(txtAssignmentTitle != null){
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtAssignmentTitle.getWindowToken(), 0);
		}
	}
	
	/**
	 * Positions 0 to size-1 show listed assignments read-only, and position size shows the
	 * editable form. Each page view is also its own key object.
	 */
	private class CreateAssignmentQuestionPagerAdapter extends PagerAdapter{
		private ArrayList<TreasureAssignment> assignments;
		
		/**
		 * The single extra page is the editable form, so even a null or empty list yields one
		 * page.
		 */
		private static final int NUMBER_OF_DEFAULT_VIEWS = 1;
		
		public CreateAssignmentQuestionPagerAdapter(ArrayList<TreasureAssignment> assignments) {
			this.assignments = assignments;
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			// Example: 2 assignments give 3 pages, and a null list gives 1.
			return assignments == null ? NUMBER_OF_DEFAULT_VIEWS : assignments.size() + NUMBER_OF_DEFAULT_VIEWS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}
		
		/**
		 * Each inflated page is added to vpContent, the pager this adapter is set on, and returned
		 * as its own key for isViewFromObject.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View childView = null;
			// The editable page: its widgets are stored in the outer fields so Done, hideKeyboard
			// and updateDoneButtonState can read them.
			if(position == getCount() - 1){
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_question_default_flipper, null);
				
				vpContent.addView(childView, 0);
				
				final View view = childView;
				
				txtAssignmentTitle = (EditText)view.findViewById(R.id.txtAssignmentTitle);
				txtAssignmentAnswer1 = (EditText)view.findViewById(R.id.txtAssignmentAnswer1);
				txtAssignmentAnswer2 = (EditText)view.findViewById(R.id.txtAssignmentAnswer2);
				txtAssignmentAnswer3 = (EditText)view.findViewById(R.id.txtAssignmentAnswer3);
				txtAssignmentAnswer4 = (EditText)view.findViewById(R.id.txtAssignmentAnswer4);
				
				// Title and answers open InputTextActivity when tapped. Losing focus re-evaluates
				// Done.
				txtAssignmentTitle.setOnClickListener(clickOnQuestionListener);
				txtAssignmentTitle.setOnFocusChangeListener(ofcListener);
				
				txtAssignmentAnswer1.setOnClickListener(clickOnAnswerListener);
				txtAssignmentAnswer1.setOnFocusChangeListener(ofcListener);
				txtAssignmentAnswer2.setOnClickListener(clickOnAnswerListener);
				txtAssignmentAnswer2.setOnFocusChangeListener(ofcListener);
				txtAssignmentAnswer3.setOnClickListener(clickOnAnswerListener);
				txtAssignmentAnswer3.setOnFocusChangeListener(ofcListener);
				txtAssignmentAnswer4.setOnClickListener(clickOnAnswerListener);
				txtAssignmentAnswer4.setOnFocusChangeListener(ofcListener);
				
				cbAssignmentAnswer1 = (CheckBox)view.findViewById(R.id.cbAssignmentAnswer1);
				cbAssignmentAnswer2 = (CheckBox)view.findViewById(R.id.cbAssignmentAnswer2);
				cbAssignmentAnswer3 = (CheckBox)view.findViewById(R.id.cbAssignmentAnswer3);
				cbAssignmentAnswer4 = (CheckBox)view.findViewById(R.id.cbAssignmentAnswer4);
				 
				// Makes the checkboxes act like radio buttons, with exactly one answer marked
				// correct. Tapping 3 while 1 is checked sets ignore, switches currentlySelected to
				// 3 and unchecks 1. The nested callback only clears ignore and sets marker 1, then
				// the outer call resets all markers and marks 3. Unchecking the current box
				// re-checks it.
				CompoundButton.OnCheckedChangeListener occListener = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!ignore) {
							if (currentlySelected == null) {
								currentlySelected = (CheckBox) buttonView;
							}
							else if (!buttonView.equals(currentlySelected)) {
								ignore = true;
								final CheckBox previouslySelected = currentlySelected;
								currentlySelected = (CheckBox) buttonView;
								previouslySelected.setChecked(false);
							} else if (!isChecked) {
								currentlySelected.setChecked(true);
							}
						} else
							ignore = false;
						
						((ImageView)view.findViewById(R.id.ivAnswer1)).setImageResource(R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer2)).setImageResource(R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer3)).setImageResource(R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer4)).setImageResource(R.drawable.inputfield_incorrectanswer);
						
						if(buttonView == cbAssignmentAnswer1){
							((ImageView)view.findViewById(R.id.ivAnswer1)).setImageResource(R.drawable.inputfield_correctanswer);
						}
						else if(buttonView == cbAssignmentAnswer2){
							((ImageView)view.findViewById(R.id.ivAnswer2)).setImageResource(R.drawable.inputfield_correctanswer);
						}
						else if(buttonView == cbAssignmentAnswer3){
							((ImageView)view.findViewById(R.id.ivAnswer3)).setImageResource(R.drawable.inputfield_correctanswer);
						}
						else if(buttonView == cbAssignmentAnswer4){
							((ImageView)view.findViewById(R.id.ivAnswer4)).setImageResource(R.drawable.inputfield_correctanswer);
						}
					}
				};
				
				cbAssignmentAnswer1.setOnCheckedChangeListener(occListener);
				cbAssignmentAnswer2.setOnCheckedChangeListener(occListener);
				cbAssignmentAnswer3.setOnCheckedChangeListener(occListener);
				cbAssignmentAnswer4.setOnCheckedChangeListener(occListener);
				
				// Fires the listener, so answer 1 starts out as the correct one with its marker
				// set.
				cbAssignmentAnswer1.setChecked(true);
				
				TextView tvAssignmentTitle = (TextView)view.findViewById(R.id.tvAssignmentTitle);
				tvAssignmentTitle.setText(TranslationManager.getInstance().getTranslation("QuestionAssignmentTitle"));
				tvAssignmentTitle.setTypeface(activity.tfBold);
				txtAssignmentTitle.setTypeface(activity.tfNormal);
				txtAssignmentTitle.setHint(TranslationManager.getInstance().getTranslation("QuestionAssignmentTitlePlaceholder"));
				txtAssignmentAnswer1.setTypeface(activity.tfNormal);
				txtAssignmentAnswer1.setHint(TranslationManager.getInstance().getTranslation("Question1AssignmentPlaceholder"));
				txtAssignmentAnswer2.setTypeface(activity.tfNormal);
				txtAssignmentAnswer2.setHint(TranslationManager.getInstance().getTranslation("Question2AssignmentPlaceholder"));
				txtAssignmentAnswer3.setTypeface(activity.tfNormal);
				txtAssignmentAnswer3.setHint(TranslationManager.getInstance().getTranslation("Question3AssignmentPlaceholder"));
				txtAssignmentAnswer4.setTypeface(activity.tfNormal);
				txtAssignmentAnswer4.setHint(TranslationManager.getInstance().getTranslation("Question4AssignmentPlaceholder"));
			}
			else{
				// A browsed page: the title scrolls in a TextView, and answers are filled only up
				// to the list's size, since each nested check stops at the first missing index.
				TreasureAssignment currentAssignment = assignments.get(position);
				
				String assignmentTitle = getAssignmentTitle(currentAssignment);
				
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_question_flipper, null);
				
				vpContent.addView(childView, 0);
				
				TextView tvAssignmentTitle = (TextView)childView.findViewById(R.id.tvAssignmentTitle);
				tvAssignmentTitle.setMovementMethod(new ScrollingMovementMethod());
				tvAssignmentTitle.setText(assignmentTitle);
				
				// These locals shadow the outer fields, so building a browsed page never rebinds
				// the editable page's widgets.
				EditText txtAssignmentAnswer1 = (EditText)childView.findViewById(R.id.txtAssignmentAnswer1);
				EditText txtAssignmentAnswer2 = (EditText)childView.findViewById(R.id.txtAssignmentAnswer2);
				EditText txtAssignmentAnswer3 = (EditText)childView.findViewById(R.id.txtAssignmentAnswer3);
				EditText txtAssignmentAnswer4 = (EditText)childView.findViewById(R.id.txtAssignmentAnswer4);
				
				CheckBox cbAssignmentAnswer1 = (CheckBox)childView.findViewById(R.id.cbAssignmentAnswer1);
				CheckBox cbAssignmentAnswer2 = (CheckBox)childView.findViewById(R.id.cbAssignmentAnswer2);
				CheckBox cbAssignmentAnswer3 = (CheckBox)childView.findViewById(R.id.cbAssignmentAnswer3);
				CheckBox cbAssignmentAnswer4 = (CheckBox)childView.findViewById(R.id.cbAssignmentAnswer4);
				
				ArrayList<AssignementAnswer> lstAnswers = currentAssignment.getAnswers();
				if(lstAnswers != null && lstAnswers.size() > 0){
					String assignmentAnswer1 = "";
					assignmentAnswer1 = getAssignmentAnswer(currentAssignment, 0);
					txtAssignmentAnswer1.setText(assignmentAnswer1);
					cbAssignmentAnswer1.setChecked(getAssignmentIsChecked(currentAssignment, 0));
					
					if(getAssignmentIsChecked(currentAssignment, 0)){((ImageView)activity.findViewById(R.id.ivAnswer1)).setImageResource(R.drawable.inputfield_correctanswer);}
					
					if(lstAnswers.size() > 1){
						String assignmentAnswer2 = "";
						assignmentAnswer2 = getAssignmentAnswer(currentAssignment, 1);
						
						txtAssignmentAnswer2.setText(assignmentAnswer2);
						cbAssignmentAnswer2.setChecked(getAssignmentIsChecked(currentAssignment, 1));
						
						if(getAssignmentIsChecked(currentAssignment, 1)){((ImageView)activity.findViewById(R.id.ivAnswer2)).setImageResource(R.drawable.inputfield_correctanswer);}
						
						if(lstAnswers.size() > 2){
							String assignmentAnswer3 = "";
							assignmentAnswer3 = getAssignmentAnswer(currentAssignment, 2);
							
							txtAssignmentAnswer3.setText(assignmentAnswer3);
							cbAssignmentAnswer3.setChecked(getAssignmentIsChecked(currentAssignment, 2));
							
							if(getAssignmentIsChecked(currentAssignment, 2)){((ImageView)activity.findViewById(R.id.ivAnswer3)).setImageResource(R.drawable.inputfield_correctanswer);}
							
							if(lstAnswers.size() > 3){
								String assignmentAnswer4 = "";
								assignmentAnswer4 = getAssignmentAnswer(currentAssignment, 3);
								
								txtAssignmentAnswer4.setText(assignmentAnswer4);
								cbAssignmentAnswer4.setChecked(getAssignmentIsChecked(currentAssignment, 3));
								
								if(getAssignmentIsChecked(currentAssignment, 3)){((ImageView)activity.findViewById(R.id.ivAnswer4)).setImageResource(R.drawable.inputfield_correctanswer);}
							}
						}
					}
				}
				
				tvAssignmentTitle.setTypeface(activity.tfBold);
				txtAssignmentAnswer1.setTypeface(activity.tfNormal);
				txtAssignmentAnswer2.setTypeface(activity.tfNormal);
				txtAssignmentAnswer3.setTypeface(activity.tfNormal);
				txtAssignmentAnswer4.setTypeface(activity.tfNormal);
			}
			return childView;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Removes the page's view from the pager when ViewPager drops it.
			collection.removeView((View) view);
		}
		
		/**
		 * Returns null for the editable position and for any index past the list, which Done and
		 * delete treat as "do nothing".
		 */
		public TreasureAssignment getAssignmentAtPosition(int position){
			TreasureAssignment result = null;
			if(assignments != null && assignments.size() > position)
				result = assignments.get(position);
			
			return result;
		}
	}
	
	/**
	 * The editable page's checkboxes; these are null until instantiateItem builds that page.
	 */
	private CheckBox cbAssignmentAnswer1;
	private CheckBox cbAssignmentAnswer2;
	private CheckBox cbAssignmentAnswer3;
	private CheckBox cbAssignmentAnswer4;
	
	/**
	 * The editable page's fields; these are null until that page is built. Done and
	 * updateDoneButtonState read them.
	 */
	private EditText txtAssignmentTitle;
	private EditText txtAssignmentAnswer1;
	private EditText txtAssignmentAnswer2;
	private EditText txtAssignmentAnswer3;
	private EditText txtAssignmentAnswer4;
	
	/**
	 * Tracks which checkbox the radio logic counts as checked; it starts unset until the first
	 * check.
	 */
	private CheckBox currentlySelected = null;
	
	private final TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateDoneButtonState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Launches the input screen with the field's current text and a 50-character limit, under the
	 * question title. The activity handles the result, matched by the same request code as the
	 * answer listener.
	 */
	private final View.OnClickListener clickOnQuestionListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if(view instanceof EditText){
				assignmentHandler.setCurrentEditText((EditText)view);
				Intent intent = new Intent(activity, InputTextActivity.class);
				intent.putExtra("InputMaxLength", 50);
				intent.putExtra("InputText", ((EditText)view).getText().toString());
				intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputQuestion"));
				activity.startActivityForResult(intent, 1337);
			}
		}
	}; 
	
	/**
	 * Same as the question listener except for the translated title shown on the input screen.
	 */
	private final View.OnClickListener clickOnAnswerListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if(view instanceof EditText){
				assignmentHandler.setCurrentEditText((EditText)view);
				Intent intent = new Intent(activity, InputTextActivity.class);
				intent.putExtra("InputMaxLength", 50);
				intent.putExtra("InputText", ((EditText)view).getText().toString());
				intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputAnswer"));
				activity.startActivityForResult(intent, 1337);
			}
		}
	};
	
	/**
	 * Only focus loss updates Done, so typing alone does not change it.
	 */
	private final View.OnFocusChangeListener ofcListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			 if(!hasFocus){
				 updateDoneButtonState();
			 }
		}
	};
	
	/**
	 * Set just before the radio logic unchecks the previous box, so the nested callback is skipped
	 * and clears the flag.
	 */
	private boolean ignore = false;
	
	/**
	 * The translation keyed by stock id wins. A null or blank translation falls back to the stored
	 * title.
	 */
	private String getAssignmentTitle(TreasureAssignment assignment){
		String result  = TranslationManager.getInstance().getStockAssignmentTitle(assignment.getStockAssignmentId());
		if(result == null || result.trim().length() == 0){
			result = assignment.getTitle();
		}
		return result;
	}
	
	/**
	 * Translation first, then the stored answer at that index, else an empty string. Example:
	 * index 3 on an assignment with 2 answers gives "".
	 */
	private String getAssignmentAnswer(TreasureAssignment assignment, int answerNo){
		String result  = TranslationManager.getInstance().getStockAssignmentAnswer(assignment.getStockAssignmentId(), answerNo);
		if(result == null || result.trim().length() == 0){
			ArrayList<AssignementAnswer> lstAnswers = assignment.getAnswers();
			if(lstAnswers != null && answerNo >= 0 && answerNo < lstAnswers.size()){
				result = lstAnswers.get(answerNo).getAnswerText();
			}
			else{
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Returns false when the answer list is null or lacks that index.
	 */
	private boolean getAssignmentIsChecked(TreasureAssignment assignment, int answerNo){
		boolean result = false;
		
		ArrayList<AssignementAnswer> lstAnswers = assignment.getAnswers();
		if(lstAnswers != null && answerNo >= 0 && answerNo < lstAnswers.size()){
			result = lstAnswers.get(answerNo).isCorrect();
		}
		
		return result;
	}
	
	/**
	 * Three choices: save this one, save it and set the always-save preference, or skip. Not
	 * cancelable, so a button must be chosen.
	 */
	private void showSaveAssignmentDialog(final TreasureAssignment assignment){
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("SaveUserAssignmentMessage"))
		       .setPositiveButton(TranslationManager.getInstance().getTranslation("JustThisButtonTitle"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // Save just this assignment
		        	   Utils.saveAssignment(assignment);
		        	   dialog.cancel();
		           }
		       })
		       .setNeutralButton(TranslationManager.getInstance().getTranslation("AlwaysButtonTitle"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // User choose to always save his assignments
		        	   PreferencesManager.getInstance().setAlwaysSaveAssignment(true);
		        	   // Save the assignment
		        	   Utils.saveAssignment(assignment);
		        	   dialog.cancel();
		           }
		       })
		       .setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       }).setCancelable(false);
		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * On yes, the current index is noted before deleting, so reloadVPContent can return to the
	 * same position in the rebuilt list.
	 */
	private void showDeleteAssignmentDialog(final TreasureAssignment assignment){
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("DeleteUserAssignmentMessage"))
			.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int currentItem = vpContent.getCurrentItem();
					Utils.deleteAssignment(assignment);
					reloadVPContent(currentItem);
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setCancelable(false);
			// Create the AlertDialog object and show it
			AlertDialog dialog = builder.create();
			dialog.show();
	}
}
