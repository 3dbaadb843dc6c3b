/*
 * Drives the assignment picker inside the hunt editor screen. A ViewPager shows one page per
 * available assignment of the selected type, followed by a last page where the user writes a
 * custom one. reloadVPContent builds that list from the hunt theme's stock defaults, share-pack
 * extras, saved custom assignments and the assignment being replaced, drops those already on the
 * hunt, and installs a fresh adapter. updateViews and updateDoneButtonState then sync the arrows
 * and the delete, done and remove buttons with the current page. The done button turns the current
 * page into a new TreasureAssignment for the activity, and the timer buttons and text watchers
 * keep timerValue and the editor fields in step.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Holds views found in the activity and in the editor page; the editor fields stay null until the
 * adapter inflates the last page, which is why several methods check them before use.
 */
public class EditAssignmentStandardManager implements IAssignmentManager {
    public static final String ASSIGNMENT_TYPE = "assignment_type";
    /**
     * Caps the description in three places: the InputFilter on the field, the counter text, and
     * the max length passed to the text input activity.
     */
    private final int MAX_CHARS_DESCRIPTION = 250;
    /**
     * Upper bound in seconds for the custom timer; in the mm:ss format 5999 shows as 99:59 (5999 /
     * 60 = 99, 5999 % 60 = 59).
     */
    private final int MAX_TIMER_VALUE = 5999;
    private IHandleAssignments assignmentHandler;
    private TreasureHunt huntObj;
    private EditText txtAssignmentTitle;
    private EditText txtAssignmentDescription;
    private TextView tvCount;
    private ResponsiveButton btnDone;
    private ImageView btnDelete;
    private Button btnRemoveFromHunt;
    /**
     * Taken from the activity in setupViews before the first reload, since reloadVPContent sets
     * its adapter.
     */
    private ViewPager vpContent = null;
    private ImageView btNavigateLeft = null;
    private ImageView btNavigateRight = null;
    /**
     * Type code chosen by the caller; the code distinguishes 0, 1 and 4, and only type 4 shows and
     * stores a timer.
     */
    private int selectedAssignmentType = -1;
    private CreateAssignmentStandardPagerAdapter pagerAdapter;
    private EditHuntActivity activity;
    private TextView tvTimerValue;
    /**
     * Seconds on the custom editor's timer, kept between 0 and MAX_TIMER_VALUE by
     * updateTimerValue.
     */
    private int timerValue = 0;
    /**
     * Step applied by each timer update: -1 while the minus button is touched, 1 for plus, 0 for
     * any other view.
     */
    private int timerDifference = 0;
    private ImageButton btTimerMinus;
    private ImageButton btTimerPlus;
    private Handler handler;
    private Runnable updateTask;
    /**
     * Assignment already on the hunt that this picker may replace, or null; its page shows a
     * remove button instead of done and stays listed even though the hunt contains it.
     */
    private TreasureAssignment assignmentToReplace;

    public EditAssignmentStandardManager(EditHuntActivity activity, IHandleAssignments assignmentHandler, TreasureHunt huntObj, int selectedAssignmentType,
                                         TreasureAssignment assignmentToReplace) {
        // Handler bound to the constructing thread's looper, on which updateTask runs.
        handler = new Handler();
        // repeats the timer change every 100 ms while a timer button is held
        updateTask = new Runnable() {
            public void run() {
                updateTimerValue(timerDifference);
                // Removing pending copies before reposting keeps a single update queued, so a held
                // button advances one step per 100 ms instead of stacking.
                handler.removeCallbacks(updateTask);
                handler.postAtTime(this, SystemClock.uptimeMillis() + 100L);
            }
        };

        this.activity = activity;
        this.assignmentHandler = assignmentHandler;
        this.huntObj = huntObj;
        this.selectedAssignmentType = selectedAssignmentType;
        this.assignmentToReplace = assignmentToReplace;

        // Runs last because building the pager content needs the activity, hunt, type and replaced
        // assignment already assigned.
        setupViews();
    }

    /**
     * Wires the activity's buttons, then fills the pager; when replacing, it first loads at page
     * 0, finds the page equal to assignmentToReplace and reloads positioned there.
     */
    private void setupViews() {
        btnDone = (ResponsiveButton) activity.findViewById(R.id.ivAssignmentsChoose);
        btnDelete = (ImageView) activity.findViewById(R.id.ivDeleteAssignment);
        btnRemoveFromHunt = (Button) activity.findViewById(R.id.btnRemoveAssignmentFromHunt);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditorVisible()) {
                    String title = "";
                    String description = "";
                    long value = 0l;
                    String stockAssignmentId = "";
                    String overlayImage = "";

                    // The last page is the custom editor, so its data comes from the text fields
                    // and timerValue; any other page copies a listed assignment, including its
                    // stock id and overlay image.
                    if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        title = txtAssignmentTitle.getText().toString();
                        description = txtAssignmentDescription.getText().toString();
                        value = timerValue;
                    } else {
                        TreasureAssignment currentAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
                        // Null means the position has no list entry, and nothing is added.
                        if (currentAssignment == null)
                            return;

                        stockAssignmentId = currentAssignment.getStockAssignmentId();
                        title = Utils.getAssignmentTitleFromTranslations(currentAssignment);
                        description = Utils.getAssignmentDescriptionFromTranslations(currentAssignment);
                        value = currentAssignment.getTimerAsLong();
                        overlayImage = currentAssignment.getOverlayImage();
                    }

                    hideKeyboard();

                    // A new object is always built, so the listed assignment itself is not handed
                    // to the activity; on listed pages title and description come from its
                    // translations.
                    final TreasureAssignment assignment = new TreasureAssignment();
                    assignment.setTitle(title);
                    assignment.setDescription(description);
                    assignment.setType(selectedAssignmentType);
                    assignment.setStockAssignmentId(stockAssignmentId);
                    assignment.setOverlayImage(overlayImage);

                    // Only type 4 carries a timer; the value in seconds becomes mm:ss, e.g. 125
                    // gives 02:05.
                    switch (selectedAssignmentType) {
                        case 4: {
                            long minutes = value / 60;
                            long seconds = value % 60;
                            assignment.setTimer(String.format("%02d:%02d", minutes, seconds));
                        }
                        break;
                    }

                    activity.addChosenAssignment(assignment);
                    // Only text typed on the editor page is offered for saving; a listed custom
                    // assignment also has an empty stock id, and the page check keeps it from
                    // being offered again.
                    if ((assignment.getStockAssignmentId() == null || assignment.getStockAssignmentId().equals("")) &&
                            (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1)) {
                        // With the always-save preference set it saves without asking; otherwise
                        // the dialog lets the user choose and can set that preference.
                        if (PreferencesManager.getInstance().isAlwaysSaveAssignment()) {
                            Utils.saveAssignment(assignment);
                        } else {
                            showSaveAssignmentDialog(assignment);
                        }
                    }
                }
            }
        });

        // Acts on the listed assignment at the current page; the editor page yields null and
        // nothing happens. updateViews shows this button only for entries without a stock id.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreasureAssignment currentAssignment = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
                if (currentAssignment == null)
                    return;

                showDeleteAssignmentDialog(currentAssignment);
            }
        });

        btnRemoveFromHunt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is only made visible on the replaced assignment's own page, so the
                // removal always concerns that assignment.
                activity.removeAssignment(assignmentToReplace);
            }
        });

        vpContent = activity.vpContent;

        btNavigateLeft = (ImageView) activity.findViewById(R.id.ivNavigateLeft);
        btNavigateLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPreviousView();
            }

        });

        btNavigateRight = (ImageView) activity.findViewById(R.id.ivNavigateRight);
        btNavigateRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextView();
            }

        });

        // Loads the list and shows its first page; the loop below repositions when an assignment
        // is being replaced.
        reloadVPContent(0);

        if (assignmentToReplace != null) {
            // Looks up where the replaced assignment landed in the list, then reloads so that page
            // opens first.
            for (int i = 0; i < pagerAdapter.assignments.size(); i++) {
                TreasureAssignment tempAssignment = pagerAdapter.assignments.get(i);
                if (Utils.areStandardAssignmentsEqual(tempAssignment, assignmentToReplace)) {
                    reloadVPContent(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch and installs a new adapter, used at start and after a delete;
     * currentItem is applied only when it is below the new page count, e.g. deleting the only
     * listed entry at page 0 leaves count 1 and page 0 is still valid.
     */
    private void reloadVPContent(int currentItem){
        // Stock defaults are keyed by the real theme id derived from the hunt's theme id.
        int realThemeId = ThemesDownloadManager.getInstance().getRealThemeIdByThemeId(huntObj.getThemeId());
        ArrayList<TreasureAssignment> allAssignments = StockAssignmentsDownloadManager.getInstance().getDefaultStockAssignmentsOfType(selectedAssignmentType, realThemeId);

        // Share-pack assignments of the selected type are added only once the user has already
        // shared.
        if (PreferencesManager.getInstance().hasAlreadySharedCalnetix()){
            ArrayList<String> packIds = new ArrayList<String>();
            packIds.add(CalnetixConstants.STOCK_ASSIGNMENTS_SHARE_PACK_ID);
            ArrayList<TreasureAssignment> extraShareAssignments = StockAssignmentsDownloadManager.getInstance().getAssignmentsWithPackIds(packIds);
            for (TreasureAssignment ta : extraShareAssignments){
                if (ta.getType() == selectedAssignmentType){
                    allAssignments.add(ta);
                }
            }
        }

        ArrayList<TreasureAssignment> customAssignments = Utils.loadCustomAssignments();
        for (TreasureAssignment ta : customAssignments){
            if (ta.getType() == selectedAssignmentType){
                allAssignments.add(ta);
            }
        }

        // Appends the replaced assignment when no listed entry equals it, so its page always
        // exists and can be removed from the hunt.
        if (assignmentToReplace != null){
            boolean assignmentToReplaceAlreadyAdded = false;

            for (TreasureAssignment ta : allAssignments){
                if (Utils.areStandardAssignmentsEqual(ta, assignmentToReplace)){
                    assignmentToReplaceAlreadyAdded = true;
                    break;
                }
            }

            if (!assignmentToReplaceAlreadyAdded)
                allAssignments.add(assignmentToReplace);
        }

        ArrayList<TreasureAssignment> allAssignmentsToShow = new ArrayList<TreasureAssignment>();

        // Drops assignments the hunt already contains but keeps the one being replaced; e.g. with
        // A and B on the hunt and A being replaced, A stays listed and B is dropped.
        for (TreasureAssignment currentAssignment : allAssignments){
            if (Utils.areStandardAssignmentsEqual(currentAssignment, assignmentToReplace)){
                allAssignmentsToShow.add(currentAssignment);
                continue;
            }

            boolean hasAssignment = huntContainsAssignment(currentAssignment);
            if (!hasAssignment){
                allAssignmentsToShow.add(currentAssignment);
            }
        }


        pagerAdapter = new CreateAssignmentStandardPagerAdapter(allAssignmentsToShow);
        vpContent.setAdapter(pagerAdapter);
        // Keeps up to 10 pages on each side of the current one alive, so nearby pages and the
        // editor's fields are not rebuilt while swiping.
        vpContent.setOffscreenPageLimit(10);

        vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step, so arrows, delete and done follow the page even
                // mid-swipe; onPageSelected stays empty.
                hideKeyboardOnSwipe();
                updateViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (pagerAdapter.getCount() > currentItem){
            vpContent.setCurrentItem(currentItem);
        }

        // Refreshes the buttons for the initial page, since no scroll event has fired yet.
        updateViews();
    }

    /**
     * Checks every assignment the activity maps to an arrow, using the same equality as the list
     * building, and stops at the first match.
     */
    private boolean huntContainsAssignment(TreasureAssignment assignment){
        boolean hasAssignment = false;
        
        for (TreasureAssignment ta : activity.getArrowToAssignment().values()){
            if (Utils.areStandardAssignmentsEqual(ta, assignment)){
                hasAssignment = true;
                break;
            }
        }

        return hasAssignment;
    }

    private boolean isEditorVisible() {
        return false;
    }

    /**
     * Shows the description length over the cap, e.g. 42/250.
     */
    private void updateEditCount() {
        tvCount.setText(String.format("%s/%s", txtAssignmentDescription.length(),
                MAX_CHARS_DESCRIPTION));
    }

    /**
     * Prepares the editor page: heading text and hints chosen by type, and for type 4 the timer
     * row is made visible.
     */
    private void updateComponents(TextView tvAssignmentTitle, EditText txtAssignmentMainTitle, EditText txtAssignmentMainDescription,
                                  LinearLayout llTimer) {
        tvAssignmentTitle.setText(R.string.makeAssignment);

        switch (selectedAssignmentType) {
            case 1: {
                txtAssignmentMainTitle.setHint(R.string.createAssignmentPhotoTitleHint);
                txtAssignmentMainDescription.setHint(R.string.createAssignmentPhotoDescriptionHint);
            }
            break;
            case 0: {
                txtAssignmentMainTitle.setHint(R.string.createAssignmentStandardTitleHint);
                txtAssignmentMainDescription.setHint(R.string.createAssignmentStandardDescriptionHint);
            }
            break;
            case 4: {
                txtAssignmentMainTitle.setHint(R.string.createAssignmentTimerTitleHint);
                txtAssignmentMainDescription.setHint(R.string.createAssignmentTimerDescriptionHint);
                llTimer.setVisibility(LinearLayout.VISIBLE);
            }
            break;
        }
    }

    /**
     * Fills a listed page's title and description; only type 4 changes anything further, by
     * showing the timer row.
     */
    private void updateStockComponents(TextView tvAssignmentTitle, TextView tvAssignmentMainDescription,
                                       LinearLayout llTimer, String assignmentTitle, String assignmentDescription) {
        tvAssignmentTitle.setText(assignmentTitle);
        tvAssignmentMainDescription.setText(assignmentDescription);

        switch (selectedAssignmentType) {
            case 1: {

            }
            break;
            case 0: {

            }
            break;
            case 4: {
                llTimer.setVisibility(LinearLayout.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void updateDoneButtonState() {
        // On the editor page done is shown and remove hidden; whether done is enabled depends on
        // the typed text.
        if (vpContent.getCurrentItem() == pagerAdapter.getCount() - 1) {
            btnRemoveFromHunt.setVisibility(View.INVISIBLE);
            btnDone.setVisibility(View.VISIBLE);

            // txtAssignmentTitle is null until the editor page is inflated, and done stays
            // disabled then.
            if (txtAssignmentTitle != null) {
                // Both fields need non-whitespace text, e.g. a title of three spaces keeps done
                // disabled.
                if (txtAssignmentTitle.getText().toString().trim().equals("") ||
                        txtAssignmentDescription.getText().toString().trim().equals("")) {
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setEnabled(true);
                }
            } else {
                btnDone.setEnabled(false);
            }
        } else {
            TreasureAssignment ta = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());

            // On the replaced assignment's own page the user can only remove it, so done is
            // hidden; other listed pages can always be chosen.
            if (Utils.areStandardAssignmentsEqual(ta, assignmentToReplace)) {
                btnRemoveFromHunt.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.INVISIBLE);
            } else {
                btnRemoveFromHunt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setEnabled(true);
            }
        }
    }

    /**
     * Pages 0 to n-1 show the n listed assignments and page n is the editor, so getCount is n + 1
     * and a null or empty list still yields the editor page.
     */
    private class CreateAssignmentStandardPagerAdapter extends PagerAdapter {

        private ArrayList<TreasureAssignment> assignments;
        private static final int NUMBER_OF_DEFAULT_VIEWS = 1;

        public CreateAssignmentStandardPagerAdapter(ArrayList<TreasureAssignment> assignments) {
            this.assignments = assignments;
        }

        @Override
        public int getCount() {
            int count = assignments == null ? NUMBER_OF_DEFAULT_VIEWS : NUMBER_OF_DEFAULT_VIEWS + assignments.size();
            return count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is its own view, since instantiateItem returns the view.
            return (arg0 == arg1);
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No state is kept, so pages are rebuilt from the list whenever the pager needs them.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view that instantiateItem added to the pager.
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            View childView;

            // the last page is the editor for a custom assignment
            if (position == getCount() - 1) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                childView = inflater.inflate(R.layout.create_assignment_standard_default_flipper, null);

                // The page is added to the pager here, and the same view is returned as the page
                // object.
                vpContent.addView(childView, 0);

                txtAssignmentTitle = (EditText) childView.findViewById(R.id.txtAssignmentTitle);
                txtAssignmentDescription = (EditText) childView.findViewById(R.id.txtAssignmentDescription);
                tvCount = (TextView) childView.findViewById(R.id.tvCount);

                // The description watcher updates the counter and done state; the filter cuts
                // input at MAX_CHARS_DESCRIPTION characters.
                txtAssignmentDescription.addTextChangedListener(textWatcherEditor);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(MAX_CHARS_DESCRIPTION);
                txtAssignmentDescription.setFilters(filterArray);

                txtAssignmentTitle.addTextChangedListener(textWatcherTitle);

                // Tapping the title gives the field to the assignment handler, then opens
                // InputTextActivity with its current text and a 50-character limit under request
                // code 1337.
                txtAssignmentTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        assignmentHandler.setCurrentEditText(txtAssignmentTitle);

                        Intent intent = new Intent(activity, InputTextActivity.class);
                        intent.putExtra("InputMaxLength", 50);
                        intent.putExtra("InputText", txtAssignmentTitle.getText().toString());
                        intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputTitle"));
                        activity.startActivityForResult(intent, 1337);
                    }
                });

                txtAssignmentDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears focus first and passes the description limit of
                        // MAX_CHARS_DESCRIPTION instead of the title's 50.
                        txtAssignmentDescription.clearFocus();
                        assignmentHandler.setCurrentEditText(txtAssignmentDescription);

                        Intent intent = new Intent(activity, InputTextActivity.class);
                        intent.putExtra("InputMaxLength", MAX_CHARS_DESCRIPTION);
                        intent.putExtra("InputText", txtAssignmentDescription.getText().toString());
                        intent.putExtra("InputTitle", TranslationManager.getInstance().getTranslation("InputDescription"));
                        activity.startActivityForResult(intent, 1337);
                    }
                });

                // Kept in a field so updateTimerValue can refresh the editor's timer text.
                tvTimerValue = (TextView) childView.findViewById(R.id.tvTimerValue);

                TextView tvAssignmentTitle = (TextView) childView.findViewById(R.id.tvAssignmentTitle);
                LinearLayout llTimer = (LinearLayout) activity.findViewById(R.id.llTimer);

                tvAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
                txtAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
                txtAssignmentDescription.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
                tvTimerValue.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
                tvCount.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());

                updateComponents(tvAssignmentTitle, txtAssignmentTitle, txtAssignmentDescription, llTimer);

                switch (selectedAssignmentType) {
                    case 1: {

                    }
                    break;
                    case 0: {

                    }
                    break;
                    case 4: {
                        llTimer.setVisibility(LinearLayout.VISIBLE);

                    }
                    break;
                }

                if (selectedAssignmentType == 4) {
                    View.OnTouchListener otl = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // One listener serves both buttons; the touched view picks the step.
                            if (view.equals(btTimerMinus))
                                timerDifference = -1;
                            else if (view.equals(btTimerPlus))
                                timerDifference = 1;
                            else
                                timerDifference = 0;

                            final int action = event.getAction();
                            // A press waits 400 ms before repeating starts; release cancels the
                            // repeat and applies one more step, so a quick tap moves one second,
                            // and holding about 950 ms gives repeats at 400 to 900 ms plus one on
                            // release, seven steps in total.
                            if (action == MotionEvent.ACTION_DOWN) {
                                {
                                    handler.removeCallbacks(updateTask);
                                    handler.postAtTime(updateTask, SystemClock.uptimeMillis() + 400L);
                                }
                            } else if (action == MotionEvent.ACTION_UP) {
                                handler.removeCallbacks(updateTask);
                                updateTimerValue(timerDifference);
                            } else if (action == MotionEvent.ACTION_CANCEL) {
                                // A cancelled gesture stops repeating without the extra step.
                                handler.removeCallbacks(updateTask);
                            }

                            // Returning false leaves the event unconsumed, so the button's own
                            // touch handling still runs.
                            return false;
                        }
                    };

                    btTimerMinus = (ImageButton) activity.findViewById(R.id.btTimerMinus);
                    btTimerMinus.setOnTouchListener(otl);
                    btTimerPlus = (ImageButton) activity.findViewById(R.id.btTimerPlus);
                    btTimerPlus.setOnTouchListener(otl);
                }
            } else {
                // Listed page: text comes from the assignment's translations and the timer from
                // its stored value in seconds.
                TreasureAssignment currentAssignment = assignments.get(position);

                String assignmentTitle = Utils.getAssignmentTitleFromTranslations(currentAssignment);
                String assignmentDescription = Utils.getAssignmentDescriptionFromTranslations(currentAssignment);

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
                updateTimerWithValue(tvChildTimerValue, currentAssignment.getTimerAsLong());

                tvChildAssignmentTitle.setTypeface(FontManager.getInstance(activity).getLunchboxBold());
                tvChildAssignmentDescription.setTypeface(FontManager.getInstance(activity).getLunchboxNormal());
                tvChildTimerValue.setTypeface(FontManager.getInstance(activity).getLunchboxBold());

                // Type 4 additionally reveals the timer row on this page.
                updateStockComponents(tvChildAssignmentTitle, tvChildAssignmentDescription, llChildTimer, assignmentTitle, assignmentDescription);
            }

            return childView;
        }

        /**
         * Returns null for any position at or past the list size, which includes the editor page
         * at index n.
         */
        public TreasureAssignment getAssignmentAtPosition(int position) {
            TreasureAssignment result = null;

            if (assignments != null && assignments.size() > position) {
                result = assignments.get(position);
            }

            return result;
        }
    }

    /**
     * Title edits only change whether done is enabled.
     */
    private final TextWatcher textWatcherTitle = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            updateDoneButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Description edits refresh the length counter and the done state.
     */
    private final TextWatcher textWatcherEditor = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            updateEditCount();
            updateDoneButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Applies a step and clamps: at 0 a minus step stays 0, and at 5999 a plus step stays 5999.
     */
    private void updateTimerValue(int withDifference) {
        timerValue += withDifference;

        if (timerValue < 0)
            timerValue = 0;
        else if (timerValue > MAX_TIMER_VALUE)
            timerValue = MAX_TIMER_VALUE;

        updateTimerWithValue(tvTimerValue, timerValue);
    }

    /**
     * Formats seconds as two-digit minutes and seconds, e.g. 61 gives 01:01.
     */
    private void updateTimerWithValue(TextView timer, long value) {
        long minutes = value / 60;
        long seconds = value % 60;
        timer.setText(String.format("%02d:%02d", minutes, seconds));
    }

    /**
     * Relies on the pager keeping the index in range; updateViews hides the arrow at each end.
     */
    private void showNextView() {
        vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
    }

    private void showPreviousView() {
        vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
    }

    /**
     * Arrows are hidden when only the editor page exists; otherwise the left one hides on the
     * first page and the right one on the last.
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

        // Delete is offered only on a listed page whose assignment has no stock id, the same test
        // used when deciding whether to save.
        if (pagerAdapter.getCount() > 1 && vpContent.getCurrentItem() < pagerAdapter.getCount() - 1) {
            TreasureAssignment ta = pagerAdapter.getAssignmentAtPosition(vpContent.getCurrentItem());
            if (ta != null &&
                    (ta.getStockAssignmentId() == null ||
                            ta.getStockAssignmentId().equals("")))
                btnDelete.setVisibility(View.VISIBLE);
            else
                btnDelete.setVisibility(View.INVISIBLE);
        } else {
            btnDelete.setVisibility(View.INVISIBLE);
        }

        updateDoneButtonState();
    }

    /**
     * Leaves the keyboard open only while the editor page is current.
     */
    private void hideKeyboardOnSwipe() {
        if (vpContent.getCurrentItem() != pagerAdapter.getCount() - 1) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        // Needs the editor's title field for a window token, so before the editor exists nothing
        // is hidden.
        if (txtAssignmentTitle != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtAssignmentTitle.getWindowToken(), 0);
        }
    }

    /**
     * Asks whether to save the custom assignment: one button saves just this one, another also
     * sets the always-save preference, and no closes without saving.
     */
    private void showSaveAssignmentDialog(final TreasureAssignment assignment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Calnetix");
        builder.setMessage(TranslationManager.getInstance().getTranslation("SaveUserAssignmentMessage"));
        builder.setPositiveButton(TranslationManager.getInstance().getTranslation("JustThisButtonTitle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.saveAssignment(assignment);
                dialog.cancel();
            }
        });

        builder.setNeutralButton(TranslationManager.getInstance().getTranslation("AlwaysButtonTitle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                PreferencesManager.getInstance().setAlwaysSaveAssignment(true);
                Utils.saveAssignment(assignment);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Not cancelable, so the dialog only closes through one of its buttons.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirms deletion of a listed assignment, then rebuilds the pager so the deleted page
     * disappears.
     */
    private void showDeleteAssignmentDialog(final TreasureAssignment assignment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Calnetix");
        builder.setMessage(TranslationManager.getInstance().getTranslation("DeleteUserAssignmentMessage"));
        builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read before deleting so the reload reopens the same position, which then shows
                // the entry that followed.
                int currentItem = vpContent.getCurrentItem();
                Utils.deleteAssignment(assignment);
                reloadVPContent(currentItem);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
