/*
 * Drives the pager screen where a hunt editor either picks an existing multiple-choice assignment
 * (type 2) or writes a new one, and can remove the assignment being replaced from the hunt.
 * reloadVPContent gathers the candidate assignments, drops those already in the hunt except the
 * one being replaced, and hands them to the inner pager adapter, whose last page is always a blank
 * four-answer form. The adapter's instantiateItem binds the manager's form fields and checkboxes
 * to that last page, and the Done handler, updateDoneButtonState and hideKeyboard read them back,
 * so they are null until the form page has been created. updateViews runs after each reload and
 * during every swipe to set the navigation, delete and Done buttons for the page shown.
 */
package com.calnetix.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.activities.EditHuntActivity;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.IHandleAssignments;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

/**
 * Shares its view references and selection state between the button handlers, the pager listener
 * and the inner adapter, so all of them must run on the UI thread.
 */
public class EditAssignmentQuestionManager implements IAssignmentManager
{
	/**
	 * Told which EditText was tapped before the text input screen opens.
	 */
	private IHandleAssignments assignmentHandler;	
	private EditHuntActivity activity;
	private TreasureHunt huntObj;
	private ResponsiveButton btnDone;
	private ImageView btnDelete;
	private Button btnRemoveFromHunt;
	private CreateAssignmentQuestionPagerAdapter pagerAdapter;
	private EditText txtAssignmentTitle;
    private EditText txtAssignmentAnswer1;
    private EditText txtAssignmentAnswer2;
    private EditText txtAssignmentAnswer3;
    private EditText txtAssignmentAnswer4;
    private CheckBox cbAssignmentAnswer1;
    private CheckBox cbAssignmentAnswer2;
    private CheckBox cbAssignmentAnswer3;
    private CheckBox cbAssignmentAnswer4;
	/**
	 * The checkbox marking the correct answer on the blank form; the checked-change listener keeps
	 * exactly one of the four checked.
	 */
	private CheckBox currentlySelected = null;
	private ViewPager vpContent = null;
	private ImageView btNavigateLeft = null;
	private ImageView btNavigateRight = null;
	/**
	 * The assignment already in the hunt that this screen may replace; null when a new one is
	 * being added, and then no page offers the remove button.
	 */
	private TreasureAssignment assignmentToReplace;
	private final TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateDoneButtonState();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	/**
	 * Tapping the question field opens the full-screen input activity with the field's current
	 * text and a 50-character limit, after recording the field on the handler.
	 */
	private final OnClickListener clickOnQuestionListener = new OnClickListener()
	{		
		@Override
		public void onClick(View view)
		{
			if(view instanceof EditText)
			{
				assignmentHandler.setCurrentEditText((EditText) view);

				Intent i = new Intent(activity, InputTextActivity.class);
				i.putExtra("InputMaxLength", 50);
				i.putExtra("InputText", ((EditText)view).getText().toString());
				i.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputQuestion"));
				activity.startActivityForResult(i, 1337);
			}
		}
	};
	/**
	 * Same flow as for the question field, but titled for an answer; all four answer fields share
	 * this one instance.
	 */
	private final OnClickListener clickOnAnswerListener = new OnClickListener()
	{		
		@Override
		public void onClick(View view)
		{
			if(view instanceof EditText)
			{
				assignmentHandler.setCurrentEditText((EditText) view);

				Intent i = new Intent(activity, InputTextActivity.class);
				i.putExtra("InputMaxLength", 50);
				i.putExtra("InputText", ((EditText)view).getText().toString());
				i.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputAnswer"));
				activity.startActivityForResult(i, 1337);
			}
		}
	};
    /**
     * Recomputes the Done state when a form field loses focus, so a title typed and then left
     * enables or disables Done.
     */
    private final OnFocusChangeListener ofcListener = new OnFocusChangeListener()
    {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if(!hasFocus)
			{
				updateDoneButtonState();
			}
		}
	};

	/**
	 * Set just before the listener unchecks the previous answer itself, so the nested callback
	 * that call triggers is skipped once and then clears the flag.
	 */
	private boolean ignore = false;
		
	/**
	 * Fields are assigned before setupViews because it builds the pager from huntObj and
	 * assignmentToReplace.
	 */
	public EditAssignmentQuestionManager(EditHuntActivity activity, IHandleAssignments assignmentHandler, TreasureHunt huntObj, TreasureAssignment assignmentToReplace)
	{
		this.activity = activity;
		this.assignmentHandler = assignmentHandler;
		this.huntObj = huntObj;
		this.assignmentToReplace = assignmentToReplace;
		setupViews();
	}
	
	private void setupViews()
	{		
		// All three buttons come from the activity's layout, not from a pager page, so they stay
		// the same across page changes and reloads.
		btnDone = (ResponsiveButton) activity.findViewById(R.id.ivAssignmentsChoose);
		btnDelete = (ImageView) activity.findViewById(R.id.ivDeleteAssignment);
		btnRemoveFromHunt = (Button) activity.findViewById(R.id.btnRemoveAssignmentFromHunt);
		btnDone.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Stays empty for the blank form, which is how the save check below recognises a
				// newly written question.
				String stockAssignmentId = "";
				String questionText;
				String answerText1;
				String answerText2;
				String answerText3;
				String answerText4;
				boolean isAnswerCorrect1;
				boolean isAnswerCorrect2;
				boolean isAnswerCorrect3;
				boolean isAnswerCorrect4;

				// The last page is the blank form, so its values come from the live fields; any
				// other page is read from the assignment it shows.
				if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1)
				{
					questionText = txtAssignmentTitle.getText().toString();
					answerText1 = txtAssignmentAnswer1.getText().toString();
					answerText2 = txtAssignmentAnswer2.getText().toString();
					answerText3 = txtAssignmentAnswer3.getText().toString();
					answerText4 = txtAssignmentAnswer4.getText().toString();
					isAnswerCorrect1 = cbAssignmentAnswer1.isChecked();
					isAnswerCorrect2 = cbAssignmentAnswer2.isChecked();
					isAnswerCorrect3 = cbAssignmentAnswer3.isChecked();
					isAnswerCorrect4 = cbAssignmentAnswer4.isChecked();
				}
				else
				{
					// Null only when the position is past the stored list; the handler then does
					// nothing.
					TreasureAssignment currentAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
					if(currentAssignment == null)
					{
						return;
					}

					stockAssignmentId = currentAssignment.getStockAssignmentId();
					// Title and answers go through the same translation lookup as the page
					// display, so the chosen assignment carries the text the user saw.
					questionText = getAssignmentTitle(currentAssignment);
					answerText1 = getAssignmentAnswer(currentAssignment, 0);
					answerText2 = getAssignmentAnswer(currentAssignment, 1);
					answerText3 = getAssignmentAnswer(currentAssignment, 2);
					answerText4 = getAssignmentAnswer(currentAssignment, 3);
					isAnswerCorrect1 = getAssignmentIsChecked(currentAssignment, 0);
					isAnswerCorrect2 = getAssignmentIsChecked(currentAssignment, 1);
					isAnswerCorrect3 = getAssignmentIsChecked(currentAssignment, 2);
					isAnswerCorrect4 = getAssignmentIsChecked(currentAssignment, 3);
				}

				hideKeyboard();

				// A new object is built in both cases, with answers indexed 0 to 3 in field order,
				// rather than handing over the object shown in the pager.
				TreasureAssignment assignment = new TreasureAssignment();
				// type 2 = question assignment
				assignment.setType(2);
				assignment.setTitle(questionText);

				assignment.getAnswers().add(new AssignementAnswer(answerText1, isAnswerCorrect1, 0));
				assignment.getAnswers().add(new AssignementAnswer(answerText2, isAnswerCorrect2, 1));
				assignment.getAnswers().add(new AssignementAnswer(answerText3, isAnswerCorrect3, 2));
				assignment.getAnswers().add(new AssignementAnswer(answerText4, isAnswerCorrect4, 3));

				assignment.setStockAssignmentId(stockAssignmentId);
				// The activity receives the assignment before any save dialog appears, so
				// answering No still keeps it in the hunt.
				activity.addChosenAssignment(assignment);

				// Only a question written on the blank form is offered for saving; a stock or
				// already-saved one has an id or sits on an earlier page.
				if((assignment.getStockAssignmentId() == null || assignment.getStockAssignmentId().equals("")) 
						&& vpContent.getCurrentItem() == pagerAdapter.getCount() - 1)
				{
					// Once the user has picked Always in the save dialog, later new questions are
					// saved without asking.
					if(PreferencesManager.getInstance().isAlwaysSaveAssignment())
					{
						Utils.saveAssignment(assignment);
					}
					else
					{
						showSaveAssignmentDialog(assignment);
					}
				}
			}
		});
		btnDelete.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// On the blank form the lookup returns null, so no dialog opens there.
				TreasureAssignment hintAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
				if(hintAssignment != null)
				{
					showDeleteAssignmentDialog(hintAssignment);
				}
			}
		});
		btnRemoveFromHunt.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				activity.removeAssignment(assignmentToReplace);
			}
		});
		// The pager belongs to the activity; it must be assigned here because reloadVPContent and
		// every listener use it.
		vpContent = activity.vpContent;

		btNavigateLeft = (ImageView) activity.findViewById(R.id.ivNavigateLeft);
		btNavigateLeft.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showPreviousView();
			}
		});
		btNavigateRight = (ImageView) activity.findViewById(R.id.ivNavigateRight);
		btNavigateRight.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showNextView();				
			}
		});

		setStyle();
		
		// First load starts on page 0; when replacing, the loop below finds that assignment's
		// index and rebuilds the pager to open on it.
		reloadVPContent(0);
		
		if(assignmentToReplace != null)
		{
			// Stops at the first match; if none matches, the pager stays on page 0.
			for(int i = 0; i < pagerAdapter.assignments.size(); i++)
			{
				TreasureAssignment tempAssignment = pagerAdapter.assignments.get(i);
				
				if(Utils.areStandardAssignmentsEqual(tempAssignment, assignmentToReplace))
				{
					reloadVPContent(i);
					break;
				}
			}
		}
	}
	
	private void reloadVPContent(int currentItem) 
	{
		// The hunt stores its own theme id, which is mapped to the id used to pick the default
		// stock assignments.
		int realThemeId = ThemesDownloadManager.getInstance().getRealThemeIdByThemeId(huntObj.getThemeId());
		
		// Starts from the theme's default question assignments, then appends share-pack and
		// user-saved ones, all filtered to type 2.
		ArrayList<TreasureAssignment> allAssignments = 
				StockAssignmentsDownloadManager.getInstance().getDefaultStockAssignmentsOfType(2, 
						realThemeId);

		// The share pack is added only when the preference says the user has already shared; only
		// its type 2 entries are kept.
		if(PreferencesManager.getInstance().hasAlreadySharedCalnetix())
		{
			ArrayList<String> packIds = new ArrayList<String>();
			packIds.add(CalnetixConstants.STOCK_ASSIGNMENTS_SHARE_PACK_ID);
			
			ArrayList<TreasureAssignment> extraShareAssignments = 
					StockAssignmentsDownloadManager.getInstance().getAssignmentsWithPackIds(packIds);
			
			for(TreasureAssignment ta : extraShareAssignments)
			{
				if(ta.getType() == 2)
				{
					allAssignments.add(ta);
				}
			}
		}		
		
		for(TreasureAssignment ta : Utils.loadCustomAssignments())
		{
			if(ta.getType() == 2)
			{
				allAssignments.add(ta);
			}
		}
		
		// Makes sure the assignment being replaced has a page even if it is in none of the lists
		// above, without adding it a second time.
		if(assignmentToReplace != null)
		{
			boolean assignmentToReplaceAlreadyAdded = false;
			for(TreasureAssignment ta : allAssignments)
			{
				if(Utils.areStandardAssignmentsEqual(ta, this.assignmentToReplace ))
				{
					assignmentToReplaceAlreadyAdded = true;
					break;
				}
			}
			
			if(assignmentToReplaceAlreadyAdded == false)
			{
				allAssignments.add(assignmentToReplace);
			}
		}
		
		// Drops every assignment already used in the hunt, except the one being replaced, so each
		// one appears at most once in a hunt. For example, with candidates A, B and C where B and
		// C are in the hunt and C is being replaced, only A and C get pages.
		ArrayList<TreasureAssignment> stockAssignmentsToShow = new ArrayList<TreasureAssignment>();
		
		for(TreasureAssignment currentAssignment : allAssignments)
		{
			if(Utils.areStandardAssignmentsEqual(currentAssignment, this.assignmentToReplace) ||
					huntContainsAssignment(currentAssignment) == false)
			{
				stockAssignmentsToShow.add(currentAssignment);
			}
		}
		
		// A new adapter is built on every reload, so the pager recreates all pages, the blank form
		// included.
		pagerAdapter = new CreateAssignmentQuestionPagerAdapter(stockAssignmentsToShow);
		vpContent.setAdapter(pagerAdapter);
		// Keeps up to ten pages on each side of the current one created, so they are not rebuilt
		// on every swipe.
		vpContent.setOffscreenPageLimit(10);
		vpContent.setOnPageChangeListener(new OnPageChangeListener()
		{			
			@Override
			public void onPageSelected(@SuppressWarnings("unused") int arg0)
			{

			}
			
			// Called repeatedly while a swipe is in progress, so buttons and keyboard follow the
			// page as it moves.
			@Override
			public void onPageScrolled(@SuppressWarnings("unused") int arg0, @SuppressWarnings("unused") float arg1, @SuppressWarnings("unused") int arg2)
			{
				hideKeyboardOnSwipe();
				updateViews();
			}
			
			@Override
			public void onPageScrollStateChanged(@SuppressWarnings("unused") int arg0)
			{

			}
		});

		// The requested page is used only if it still exists, e.g. after a delete shrinks the
		// list; otherwise the pager stays where setAdapter put it.
		if(pagerAdapter.getCount() > currentItem)
		{
			vpContent.setCurrentItem(currentItem);
		}

		updateViews();
	}
	
	/**
	 * Linear scan over the assignments the activity has placed on the hunt, compared with the same
	 * equality used for filtering and replacement.
	 */
	private boolean huntContainsAssignment(TreasureAssignment assignment)
	{
		boolean result = false;
		
		for(TreasureAssignment ta : activity.getArrowToAssignment().values())
		{
			if(Utils.areStandardAssignmentsEqual(ta, assignment))
			{
				result = true;
				break;
			}
		}	
		
		return result;
	}
	
	private void setStyle()
	{
	}
	
	@Override
	public void updateDoneButtonState() {
		// Three cases: the blank form, where Done needs a non-blank title (spaces alone count as
		// blank); the page of the assignment being replaced, which shows Remove instead of Done;
		// and any other page, where Done is always enabled.
		if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1)
		{
			btnRemoveFromHunt.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);
			
			if(txtAssignmentTitle != null)
			{
				if(txtAssignmentTitle.getText().toString().trim().equals(""))
				{
					btnDone.setEnabled(false);
				}
				else
				{
					btnDone.setEnabled(true);
				}
			}
			else
			{
				// Before the form page has been created its fields are null, so Done is disabled
				// there.
				btnDone.setEnabled(false);
			}
		}
		else if(Utils.areStandardAssignmentsEqual(pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem()), 
				assignmentToReplace))
		{
			btnRemoveFromHunt.setVisibility(View.VISIBLE);
			btnDone.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnRemoveFromHunt.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);
			btnDone.setEnabled(true);
		}
	}
		
	/**
	 * The arrows are hidden at the ends by updateViews, so these steps normally stay within 0 to
	 * count minus one.
	 */
	private void showNextView()
	{
		vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
	}
	
	private void showPreviousView()
	{
		vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
	}
	
	private void updateViews()
	{
		// With 0 or 1 pages there is nothing to move to; otherwise the left arrow hides on the
		// first page and the right arrow on the last. With three pages, for example, page 0 shows
		// only the right arrow and page 2 only the left.
		if(pagerAdapter.getCount() <= 1)
		{
			btNavigateLeft.setVisibility(View.INVISIBLE);
			btNavigateRight.setVisibility(View.INVISIBLE);
		}
		else
		{
			btNavigateLeft.setVisibility(View.VISIBLE);
			btNavigateRight.setVisibility(View.VISIBLE);
			
			if(vpContent.getCurrentItem() == 0)
			{
				btNavigateLeft.setVisibility(View.INVISIBLE);				
			}
			else if(vpContent.getCurrentItem() == pagerAdapter.getCount() - 1)
			{
				btNavigateRight.setVisibility(View.INVISIBLE);
			}
		}

		// The delete button shows only on the user's own saved assignments.
		if(pagerAdapter.getCount() > 1 && vpContent.getCurrentItem() < pagerAdapter.getCount() - 1)
		{
			// A missing or empty stock id marks an assignment the user saved; stock ones, and the
			// blank form excluded by the condition above, get no delete button.
			TreasureAssignment ta = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
			if(ta != null && (ta.getStockAssignmentId() == null || ta.getStockAssignmentId().equals("")))
			{
				btnDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				btnDelete.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			btnDelete.setVisibility(View.INVISIBLE);
		}

		// Done state depends on the page, so it is refreshed after every navigation update.
		updateDoneButtonState();
	}

	private void hideKeyboardOnSwipe()
	{
		// The form page is the only one with editable fields, so the keyboard is left open there
		// while swiping.
		if(vpContent.getCurrentItem() != pagerAdapter.getCount() - 1)
		{
			hideKeyboard();
		}
	}
	
	private void hideKeyboard()
	{
		// Uses the title field's window token because it exists only after the form page was
		// created; before that there is nothing to hide.
		if(txtAssignmentTitle != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtAssignmentTitle.getWindowToken(), 0);
		}
	}
	
	private String getAssignmentTitle(TreasureAssignment assignment)
	{
		// Prefers the translation keyed by the stock id; a null or blank result, as for
		// user-written assignments, falls back to the stored title.
		String result = TranslationManager.getInstance().getStockAssignmentTitle(assignment.getStockAssignmentId());
		if(result == null || result.trim().length() == 0)
		{
			result = assignment.getTitle();
		}
		
		return result;
	}
	
	private String getAssignmentAnswer(TreasureAssignment assignment, int answerNo)
	{
		// Same fallback as the title, then by answer index; an index outside the stored answers
		// yields an empty string, e.g. index 3 on an assignment with two answers.
		String result = TranslationManager.getInstance().getStockAssignmentAnswer(assignment.getStockAssignmentId(), answerNo);
		if(result == null || result.trim().length() == 0)
		{
			ArrayList<AssignementAnswer> lstAnswers = assignment.getAnswers();
			
			if(lstAnswers != null && answerNo >= 0 && answerNo < lstAnswers.size())
			{
				result = lstAnswers.get(answerNo).getAnswerText();
			}
			else
			{
				result = "";
			}
		}
		
		return result;
	}
	
	private boolean getAssignmentIsChecked(TreasureAssignment assignment, int answerNo)
	{
		// False for any index without a stored answer, so short answer lists never mark a missing
		// answer correct.
		boolean result = false;
		ArrayList<AssignementAnswer> lstAnswers = assignment.getAnswers();
		
		if(lstAnswers != null && answerNo >= 0 && answerNo < lstAnswers.size())
		{
			result = lstAnswers.get(answerNo).isCorrect();
		}
		
		return result;
	}

	private void showSaveAssignmentDialog(final TreasureAssignment assignment)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("SaveUserAssignmentMessage"));
		// Saves this one assignment only; the preference stays unchanged, so the next new question
		// asks again.
		builder.setPositiveButton(TranslationManager.getInstance().getTranslation("JustThisButtonTitle"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				Utils.saveAssignment(assignment);
				dialog.cancel();
			}
		});
		// Saves and also sets the preference checked by the Done handler, so later new questions
		// skip this dialog.
		builder.setNeutralButton(TranslationManager.getInstance().getTranslation("AlwaysButtonTitle"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				PreferencesManager.getInstance().setAlwaysSaveAssignment(true);
				Utils.saveAssignment(assignment);
				dialog.cancel();				
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});

		// Not cancelable, so the user has to pick one of the three buttons.
		builder.setCancelable(false);

		AlertDialog secondAlert = builder.create();
		secondAlert.show();
	}

	private void showDeleteAssignmentDialog(final TreasureAssignment assignment)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle("Calnetix");
		builder.setMessage(TranslationManager.getInstance().getTranslation("DeleteUserAssignmentMessage"));
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// The page index is read before deleting so the rebuilt pager reopens at the same
				// position, which now shows the next assignment or the blank form.
				int currentItem = vpContent.getCurrentItem();
				Utils.deleteAssignment(assignment);
				reloadVPContent(currentItem);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});

		builder.setCancelable(false);

		AlertDialog secondAlert = builder.create();
		secondAlert.show();		
	}

	private class CreateAssignmentQuestionPagerAdapter extends PagerAdapter 
	{
		/**
		 * Page count used when there is no list: only the blank form.
		 */
		private final static int NUMBER_OF_DEFAULT_VIEWS = 1;

		/**
		 * Pages 0 to size minus one show these assignments; the page after them is the blank form.
		 */
		private ArrayList<TreasureAssignment> assignments;

		public CreateAssignmentQuestionPagerAdapter(ArrayList<TreasureAssignment> assignments)
		{
			this.assignments = assignments;
		}

		@Override
		public int getCount() 
		{
			// For three assignments the count is 4: positions 0 to 2 show them and position 3 is
			// the form.
			if(assignments == null)
			{
				return NUMBER_OF_DEFAULT_VIEWS;
			}
			else
			{
				return assignments.size() + 1;
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) 
		{
			View childView;

			// The last position is always the blank form, whose views become the manager's shared
			// form fields.
			if(position == getCount() - 1)
			{
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_question_default_flipper, null);
				// The view is added to the pager directly, and the same object is returned, which
				// isViewFromObject relies on.
				vpContent.addView(childView, 0);
				txtAssignmentTitle = (EditText) childView.findViewById(R.id.txtAssignmentTitle);
				txtAssignmentAnswer1 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer1);
				txtAssignmentAnswer2 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer2);
				txtAssignmentAnswer3 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer3);
				txtAssignmentAnswer4 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer4);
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
				cbAssignmentAnswer1 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer1);
				cbAssignmentAnswer2 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer2);
				cbAssignmentAnswer3 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer3);
				cbAssignmentAnswer4 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer4);
				final View view = childView;
				// Enforces a single correct answer. Checking a new box sets ignore and unchecks
				// the old one; that nested callback only clears ignore. Unchecking the selected
				// box re-checks it at once, so one box always stays checked.
				OnCheckedChangeListener occListener = new OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton button, boolean value) 
					{
						if(!ignore) 
						{
							// The first box checked becomes the selection without touching the
							// others.
							if (currentlySelected == null) {
								currentlySelected = (CheckBox) button;
							} else if (!button.equals(currentlySelected)) 
							{
								ignore = true;
								CheckBox previouslySelected = currentlySelected;
								currentlySelected = (CheckBox) button;
								previouslySelected.setChecked(false);
							}
							else if(value == false)
							{
								currentlySelected.setChecked(true);
							}
						}
						else 
						{
							ignore = false;
						}
						
						((ImageView)view.findViewById(R.id.ivAnswer1)).setImageResource( R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer2)).setImageResource( R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer3)).setImageResource( R.drawable.inputfield_incorrectanswer);
						((ImageView)view.findViewById(R.id.ivAnswer4)).setImageResource( R.drawable.inputfield_incorrectanswer);
						
						if(button == cbAssignmentAnswer1)
						{
							((ImageView)view.findViewById(R.id.ivAnswer1)).setImageResource( R.drawable.inputfield_correctanswer);
						}
						else if(button == cbAssignmentAnswer2)
						{
							((ImageView)view.findViewById(R.id.ivAnswer2)).setImageResource( R.drawable.inputfield_correctanswer);
						}
						else if(button == cbAssignmentAnswer3)
						{
							((ImageView)view.findViewById(R.id.ivAnswer3)).setImageResource( R.drawable.inputfield_correctanswer);
						}
						else if(button == cbAssignmentAnswer4)
						{
							((ImageView)view.findViewById(R.id.ivAnswer4)).setImageResource( R.drawable.inputfield_correctanswer);
						}
					}
				};

				cbAssignmentAnswer1.setOnCheckedChangeListener(occListener);			
				cbAssignmentAnswer2.setOnCheckedChangeListener(occListener);
				cbAssignmentAnswer3.setOnCheckedChangeListener(occListener);
				cbAssignmentAnswer4.setOnCheckedChangeListener(occListener);
				// Checked after the listeners are attached, so the first answer becomes the
				// selection and its icon is marked from the start.
				cbAssignmentAnswer1.setChecked(true);
				
				TextView tvAssignmentTitle = (TextView) childView.findViewById(R.id.tvAssignmentTitle);
				
				Typeface typefaceBold = FontManager.getInstance(activity).getLunchboxBold();
				Typeface typefaceNormal = FontManager.getInstance(activity).getLunchboxNormal();
				
				tvAssignmentTitle.setText(R.string.makeAssignment);
				tvAssignmentTitle.setTypeface(typefaceBold);
				txtAssignmentTitle.setTypeface(typefaceNormal);
				txtAssignmentAnswer1.setTypeface(typefaceNormal);
				txtAssignmentAnswer2.setTypeface(typefaceNormal);
				txtAssignmentAnswer3.setTypeface(typefaceNormal);
				txtAssignmentAnswer4.setTypeface(typefaceNormal);
			}
			else
			{
				// Stock or saved assignment page: the title is read-only and scrollable, and
				// answers are filled from the assignment.
				TreasureAssignment currentAssignment = assignments.get(position);
				String assignmentTitle = getAssignmentTitle(currentAssignment);

				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.create_assignment_question_flipper, null);
				vpContent.addView(childView, 0);

				TextView tvChildAssignmentTitle = (TextView) childView.findViewById(R.id.tvAssignmentTitle);
				tvChildAssignmentTitle.setMovementMethod(new ScrollingMovementMethod());
				tvChildAssignmentTitle.setText(assignmentTitle);

				EditText txtChildAssignmentAnswer1 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer1);
				EditText txtChildAssignmentAnswer2 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer2);
				EditText txtChildAssignmentAnswer3 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer3);
				EditText txtChildAssignmentAnswer4 = (EditText) childView.findViewById(R.id.txtAssignmentAnswer4);
				
				CheckBox cbChildAssignmentAnswer1 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer1);
				CheckBox cbChildAssignmentAnswer2 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer2);
				CheckBox cbChildAssignmentAnswer3 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer3);
				CheckBox cbChildAssignmentAnswer4 = (CheckBox) childView.findViewById(R.id.cbAssignmentAnswer4);
				
				ArrayList<AssignementAnswer> lstAnswers = currentAssignment.getAnswers();

				// Answers are filled in order and only as far as the list reaches; for a
				// two-answer list the third and fourth fields stay empty and unchecked.
				if(lstAnswers != null && lstAnswers.size() > 0)
				{
					String assignmentAnswer1 = getAssignmentAnswer(currentAssignment, 0);
					txtChildAssignmentAnswer1.setText(assignmentAnswer1);
					cbChildAssignmentAnswer1.setChecked(getAssignmentIsChecked(currentAssignment, 0));
					if(getAssignmentIsChecked(currentAssignment, 0))
					{
						((ImageView)activity.findViewById(R.id.ivAnswer1)).setImageResource( R.drawable.inputfield_correctanswer);
					}
					if(lstAnswers.size() > 1)
					{
						String assignmentAnswer2 = getAssignmentAnswer(currentAssignment, 1);
						txtChildAssignmentAnswer2.setText(assignmentAnswer2);
						cbChildAssignmentAnswer2.setChecked(getAssignmentIsChecked(currentAssignment, 1));
						if(getAssignmentIsChecked(currentAssignment, 1))
						{
							((ImageView)activity.findViewById(R.id.ivAnswer2)).setImageResource( R.drawable.inputfield_correctanswer);
						}
						if(lstAnswers.size() > 2)
						{
							String assignmentAnswer3 = getAssignmentAnswer(currentAssignment, 2);
							txtChildAssignmentAnswer3.setText(assignmentAnswer3);
							cbChildAssignmentAnswer3.setChecked(getAssignmentIsChecked(currentAssignment, 2));
							if(getAssignmentIsChecked(currentAssignment, 2))
							{
								((ImageView)activity.findViewById(R.id.ivAnswer3)).setImageResource( R.drawable.inputfield_correctanswer);
							}
							if(lstAnswers.size() > 3)
							{
								String assignmentAnswer4 = getAssignmentAnswer(currentAssignment, 3);
								txtChildAssignmentAnswer4.setText(assignmentAnswer4);
								cbChildAssignmentAnswer4.setChecked(getAssignmentIsChecked(currentAssignment, 3));
								if(getAssignmentIsChecked(currentAssignment, 3))
								{
									((ImageView)activity.findViewById(R.id.ivAnswer4)).setImageResource( R.drawable.inputfield_correctanswer);
								}
							}
						}
					}
				}
				
				Typeface typefaceBold = FontManager.getInstance(activity).getLunchboxBold();
				Typeface typefaceNormal = FontManager.getInstance(activity).getLunchboxNormal();
				
				tvChildAssignmentTitle.setTypeface(typefaceBold);
				txtChildAssignmentAnswer1.setTypeface(typefaceNormal);
				txtChildAssignmentAnswer2.setTypeface(typefaceNormal);
				txtChildAssignmentAnswer3.setTypeface(typefaceNormal);
				txtChildAssignmentAnswer4.setTypeface(typefaceNormal);
			}

			return childView;	
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) 
		{
			// Removes exactly the view that instantiateItem returned for this position.
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity is the correct
			// match.
			return view == object;
		}

		@Override
		public void finishUpdate(@SuppressWarnings("unused") ViewGroup arg0) {}

		@Override
		public void restoreState(@SuppressWarnings("unused") Parcelable arg0, @SuppressWarnings("unused") ClassLoader arg1) {}

		/**
		 * No pager state is saved, so pages are always rebuilt from the lists.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(@SuppressWarnings("unused") ViewGroup arg0) {}

		public TreasureAssignment getAssignmentAtPosition(int position)
		{
			TreasureAssignment result = null;

			// Returns null for the blank form's position and for anything beyond the list, which
			// callers treat as no assignment.
			if(assignments != null && assignments.size() > position)
			{
				result = assignments.get(position);
			}

			return result;
		}
	}
}
