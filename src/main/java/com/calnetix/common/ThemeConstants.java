/*
 * Holds the fixed string keys for theme pages and for the items placed on them, plus four integer
 * item-type codes. The class has no methods and no state beyond these public static final
 * constants with literal values. That makes each one a compile-time constant, which Java copies
 * into any class that reads it, so changing a value takes effect only once those classes are
 * recompiled. Several groups give different constant names the same string, so code that looks
 * items up by these keys cannot tell those constants apart.
 */
package com.calnetix.common;

/**
 * Every member is static, so callers read the keys through the class name and never need an
 * instance.
 */
public class ThemeConstants {

	/**
	 * Matching is by string equality, so a key only works if its case and spelling exactly match
	 * the theme data it is compared against.
	 */
	public static final String PAGE = "PAGE";
	
	/**
	 * Keys for the AR pages. AR_FIND_DEVICE is the only AR key without an Assignment counterpart
	 * further down.
	 */
	public static final String AR_FIND_DEVICE = "ARDevice";
	/**
	 * The value is ARLocation, and AR_BATTERY_ASSIGNMENT below builds on that value, not on the
	 * constant's name.
	 */
	public static final String AR_BATTERY = "ARLocation";
	public static final String AR_COLLECTABLE_1 = "ARCollectable1";
	public static final String AR_COLLECTABLE_2 = "ARCollectable2";
	public static final String AR_COLLECTABLE_3 = "ARCollectable3";
	public static final String AR_COLLECTABLE_4 = "ARCollectable4";
	public static final String AR_FINISH = "ARFinish";
	
	/**
	 * Each Assignment key is its base AR value with "Assignment" appended, for example
	 * ARCollectable2 becomes ARCollectable2Assignment. Keep each pair in step when renaming either
	 * one.
	 */
	public static final String AR_BATTERY_ASSIGNMENT = "ARLocationAssignment";
	public static final String AR_COLLECTABLE_1_ASSIGNMENT = "ARCollectable1Assignment";
	public static final String AR_COLLECTABLE_2_ASSIGNMENT = "ARCollectable2Assignment";
	public static final String AR_COLLECTABLE_3_ASSIGNMENT = "ARCollectable3Assignment";
	public static final String AR_COLLECTABLE_4_ASSIGNMENT = "ARCollectable4Assignment";
	public static final String AR_FINISH_ASSIGNMENT = "ARFinishAssignment";
	
	/**
	 * Page keys, several of whose values differ from the constant names. For example,
	 * ASSIGNMENT_INTRO_PAGE is AssignmentOverlay and NEXT_PLAYER_PAGE is Handover.
	 */
	public static final String TUTORIAL_PAGE = "Tutorial";
	public static final String PRIZE_PAGE = "Prize";
	public static final String WAITING_PAGE = "Waiting";
	public static final String FIRST_SEARCH_PAGE = "FirstSearch";
	public static final String COMBINED_PAGE = "Combined";
	public static final String SEARCH_PAGE = "Search";
	public static final String ASSIGNMENT_INTRO_PAGE = "AssignmentOverlay";
	public static final String NEXT_PLAYER_PAGE = "Handover";
	public static final String LAST_PAGE = "Last";
	
	public static final String INTRO_MOVIE_PAGE = "IntroMovie";
	/**
	 * DRAG_AND_DROP_PAGE holds EndOpen, while DRAG_AND_DROP_INTRO_PAGE further down holds
	 * FinishSearch. The two keys share no common prefix.
	 */
	public static final String DRAG_AND_DROP_PAGE = "EndOpen";
	public static final String FIND_START_PAGE = "ARStart";
	
	/**
	 * HelpArrow, HelpCollectable and HelpFinish each have an Assignment variant below, formed by
	 * appending "Assignment". HelpIntro has none.
	 */
	public static final String HELP_INTRO_PAGE = "HelpIntro";
	public static final String HELP_ARROW_PAGE = "HelpArrow";
	public static final String HELP_COLLECTABLE_PAGE = "HelpCollectable";
	public static final String HELP_FINISH_PAGE = "HelpFinish";
	public static final String HELP_ARROW_WITH_ASSIGNMENT_PAGE = "HelpArrowAssignment";
	public static final String HELP_COLLECTABLE_WITH_ASSIGNMENT_PAGE = "HelpCollectableAssignment";
	public static final String HELP_FINISH_WITH_ASSIGNMENT_PAGE = "HelpFinishAssignment";
	
	/**
	 * Four distinct assignment page keys. Each ends in "Assignment", like the AR and help
	 * variants, but none of them is derived from another key.
	 */
	public static final String PHOTO_ASSIGNMENT_PAGE = "PhotoAssignment";
	public static final String QUESTION_ASSIGNMENT_PAGE = "QuestionAssignment";
	public static final String TIMER_ASSIGNMENT_PAGE = "TimerAssignment";
	public static final String STANDARD_ASSIGNMENT_PAGE = "StandardAssignment";
	
	/**
	 * Outer, middle and inner location keys. Only the three Inner keys from InnerLocation onward
	 * get Assignment variants.
	 */
	public static final String OUTER_LOCATION_PAGE = "OuterLocation";
	public static final String MIDDLE_LOCATION_PAGE = "MiddleLocation";
	public static final String INNER_LOCATION_PAGE = "InnerLocation";
	public static final String INNER_COLLECTABLE_PAGE = "InnerCollectable";
	public static final String INNER_FINISH_PAGE = "InnerFinish";
	
	public static final String INNER_LOCATION_WITH_ASSIGNMENT_PAGE = "InnerLocationAssignment";
	public static final String INNER_COLLECTABLE_WITH_ASSIGNMENT_PAGE = "InnerCollectableAssignment";
	public static final String INNER_FINISH_WITH_ASSIGNMENT_PAGE = "InnerFinishAssignment";
	
	/**
	 * The battery-named constants hold Location-based values: LostLocation, LocationFound, and
	 * ArrowSearch for the search that follows.
	 */
	public static final String BATTERY_EMPTY_PAGE = "LostLocation";
	public static final String BATTERY_FOUND_PAGE = "LocationFound";
	public static final String SEARCH_AFTER_BATTERY_PAGE = "ArrowSearch";
	
	/**
	 * ARE_YOU_READY_PAGE holds IntroAnimation. Each collectable slot from 1 to 4 has its own Intro
	 * and Found key.
	 */
	public static final String ARE_YOU_READY_PAGE = "IntroAnimation";
	public static final String COLLECTABLES_INTRO_PAGE = "CollectableIntro";
	public static final String COLLECTABLE_1_INTRO_PAGE = "Collectable1Intro";
	public static final String COLLECTABLE_2_INTRO_PAGE = "Collectable2Intro";
	public static final String COLLECTABLE_3_INTRO_PAGE = "Collectable3Intro";
	public static final String COLLECTABLE_4_INTRO_PAGE = "Collectable4Intro";
	public static final String COLLECTABLE_1_FOUND_PAGE = "Collectable1Found";
	public static final String COLLECTABLE_2_FOUND_PAGE = "Collectable2Found";
	public static final String COLLECTABLE_3_FOUND_PAGE = "Collectable3Found";
	public static final String COLLECTABLE_4_FOUND_PAGE = "Collectable4Found";
	public static final String ALL_COLLECTABLES_FOUND_PAGE = "AllCollectablesFound";
	public static final String SEARCH_AFTER_COLLECTABLE_PAGE = "CollectableSearch";
	
	/**
	 * MIDDLE_FINISH_PAGE and OUTER_FINISH_PAGE pair with INNER_FINISH_PAGE above to give outer,
	 * middle and inner finish keys.
	 */
	public static final String DRAG_AND_DROP_INTRO_PAGE = "FinishSearch";
	public static final String MIDDLE_FINISH_PAGE = "MiddleFinish";
	public static final String OUTER_FINISH_PAGE = "OuterFinish";
	
	/**
	 * Partner page keys whose values are short screen names. For example, PARTNER_THEME_POPUP_PAGE
	 * is Home and PARTNER_THEME_PLAYERS_CHOOSE_PAGE is StartHunt.
	 */
	public static final String PARTNER_THEME_BUY_PAGE = "PaymentOption"; 
	public static final String PARTNER_THEME_DOWNLOAD_PAGE = "Downloading";
	public static final String PARTNER_THEME_PLAYERS_CHOOSE_PAGE = "StartHunt";
	public static final String PARTNER_THEME_POPUP_PAGE = "Home";
	public static final String PARTNER_HUNT_DETAIL_PAGE = "HuntDetails";
	
	
	/**
	 * Item-type codes 1 to 4 are all distinct, so a switch can use all four as case labels. Giving
	 * two of them the same number would stop that switch from compiling.
	 */
	public static final int ITEM_TYPE_IMAGE = 1;
	public static final int ITEM_TYPE_MOVIE = 2;
	public static final int ITEM_TYPE_ANIMATION = 3;
	public static final int ITEM_TYPE_SOUND = 4;
	
	/**
	 * Item keys name individual assets within a page, separate from the page keys above.
	 * ITEM_CAMERA_OVERLAY's value is used exactly as written.
	 */
	public static final String ITEM_FRAMES_BACKGROUND = "FramesBackground";
	public static final String ITEM_CAMERA_OVERLAY = "Overlay35";
	public static final String ITEM_BUTTON_TWITTER_ACTIVE = "ButtonTwitterActive";
	public static final String ITEM_BUTTON_FACEBOOK_ACTIVE = "ButtonFacebookActive";
	public static final String ITEM_BACKGROUND = "Background";
	public static final String ITEM_FRAMES = "Frames";
	public static final String ITEM_FRAME = "Frame";
	/**
	 * The question buttons A to D each have Active, Correct and Incorrect keys. The value pattern
	 * is ButtonQuestion, then the letter, then the state.
	 */
	public static final String ITEM_D_ACTIVE = "ButtonQuestionDActive";
	public static final String ITEM_C_ACTIVE = "ButtonQuestionCActive";
	public static final String ITEM_B_ACTIVE = "ButtonQuestionBActive";
	public static final String ITEM_A_ACTIVE = "ButtonQuestionAActive";
	public static final String ITEM_A_CORRECT = "ButtonQuestionACorrect";
	public static final String ITEM_B_CORRECT = "ButtonQuestionBCorrect";
	public static final String ITEM_C_CORRECT = "ButtonQuestionCCorrect";
	public static final String ITEM_D_CORRECT = "ButtonQuestionDCorrect";
	public static final String ITEM_A_INCORRECT = "ButtonQuestionAIncorrect";
	public static final String ITEM_B_INCORRECT = "ButtonQuestionBIncorrect";
	public static final String ITEM_C_INCORRECT = "ButtonQuestionCIncorrect";
	public static final String ITEM_D_INCORRECT = "ButtonQuestionDIncorrect";
	/**
	 * Buttons come in Active and Pushed key pairs that share a prefix. For example,
	 * ButtonRetakeActive and ButtonRetakePushed form one pair.
	 */
	public static final String ITEM_BUTTON_RETAKE_PUSHED = "ButtonRetakePushed";
	public static final String ITEM_BUTTON_NEXT_PUSHED = "ButtonNextPushed";
	public static final String ITEM_BUTTON_PHOTO_PUSHED = "ButtonPhotoPushed";
	public static final String ITEM_BUTTON_RETAKE_ACTIVE = "ButtonRetakeActive";
	public static final String ITEM_BUTTON_NEXT_ACTIVE = "ButtonNextActive";
	public static final String ITEM_BUTTON_PHOTO_ACTIVE = "ButtonPhotoActive";
	public static final String ITEM_MAIN_BUTTON_ACTIVE = "MainButtonActive";
	public static final String ITEM_MAIN_BUTTON_INACTIVE = "MainButtonInactive";
	public static final String ITEM_MAIN_BUTTON_PUSHED = "MainButtonPushed";
	public static final String ITEM_BACK_BUTTON_PUSHED = "ButtonBackPushed";
	public static final String ITEM_BACK_BUTTON_ACTIVE = "ButtonBackActive";
	public static final String ITEM_SLIDER_HANDLE_ACTIVE = "SliderButtonActive";
	public static final String ITEM_SLIDER_HANDLE_INACTIVE = "SliderButtonInactive";
	public static final String ITEM_MUSIC = "Music";
	public static final String ITEM_BUTTON_DONE_ACTIVE = "ButtonDoneActive";
	public static final String ITEM_BUTTON_DONE_PUSHED = "ButtonDonePushed";
	public static final String ITEM_EXIT_BUTTON_PUSHED = "ButtonExitPushed";
	public static final String ITEM_EXIT_BUTTON_ACTIVE = "ButtonExitActive";
	public static final String ITEM_SOUND_FOUND_FINISH = "FoundFinish";
	public static final String ITEM_SOUND_FIND_FINISH = "FindFinish";
	/**
	 * Each collectable slot from 1 to 4 has an Empty and a Full container key, named Collectable
	 * then the digit, then ContainerEmpty or ContainerFull.
	 */
	public static final String ITEM_COLLECTABLE_1_EMPTY = "Collectable1ContainerEmpty";
	public static final String ITEM_COLLECTABLE_2_EMPTY = "Collectable2ContainerEmpty";
	public static final String ITEM_COLLECTABLE_3_EMPTY = "Collectable3ContainerEmpty";
	public static final String ITEM_COLLECTABLE_4_EMPTY = "Collectable4ContainerEmpty";
	public static final String ITEM_COLLECTABLE_1_FULL = "Collectable1ContainerFull";
	public static final String ITEM_COLLECTABLE_2_FULL = "Collectable2ContainerFull";
	public static final String ITEM_COLLECTABLE_3_FULL = "Collectable3ContainerFull";
	public static final String ITEM_COLLECTABLE_4_FULL = "Collectable4ContainerFull";
	
	/**
	 * Three result keys for the top, middle and bottom positions.
	 */
	public static final String ITEM_RESULT_TOP = "ResultTop";
	public static final String ITEM_RESULT_MIDDLE = "ResultMiddle";
	public static final String ITEM_RESULT_BOTTOM = "ResultBottom";
	
	/**
	 * The timer keys hold BottomStop and BottomStart. The sound keys that follow have values that
	 * do not all start with Sound.
	 */
	public static final String ITEM_TIMER_STOP = "BottomStop";
	public static final String ITEM_TIMER_START = "BottomStart";
	public static final String ITEM_SOUND_SLOW_TICKING = "SlowSound";
	public static final String ITEM_SOUND_FAST_TICKING = "FastSound";
	public static final String ITEM_SOUND_WRONG_ANSWER = "WrongSound";
	public static final String ITEM_SOUND_FIND_OBJECT = "FindObject";
	public static final String ITEM_SOUND_FOUND_OBJECT = "FoundObject";
	public static final String ITEM_SOUND_CORRECT_ANSWER = "CorrectSound";
	public static final String ITEM_SOUND_FAILED = "FailSound";
	public static final String ITEM_SOUND_FIND_COLLECTABLE = "FindCollectable";
	public static final String ITEM_SOUND_FOUND_COLLECTABLE = "FoundCollectable";
	/**
	 * The content keys Content, Content1 and Content2 are distinct strings, and ContentOverlay and
	 * ContentBackground are separate keys.
	 */
	public static final String ITEM_CONTENT_OVERLAY= "ContentOverlay";
	public static final String ITEM_CONTENT_BACKGROUND = "ContentBackground";
	public static final String ITEM_CONTENT = "Content";
	public static final String ITEM_CONTENT_1 = "Content1";
	public static final String ITEM_CONTENT_2 = "Content2";
	public static final String ITEM_ASSIST_BUTTON_PUSHED = "ButtonAssistPushed";
	public static final String ITEM_ASSIST_BUTTON_ACTIVE = "ButtonAssistActive";
	public static final String ITEM_MIDDLE = "Middle";
	public static final String ITEM_TOP = "Top";
	public static final String ITEM_HEADER = "Header";
	/**
	 * ITEM_ENERGY's value is HeaderFrames. This differs from ITEM_HEADER and from ITEM_FRAMES, so
	 * it does not match either of those items.
	 */
	public static final String ITEM_ENERGY = "HeaderFrames";
	public static final String ITEM_VIDEO = "Video";
	public static final String ITEM_DIRECTION_ARROW = "DirectionArrow";
	public static final String ITEM_DIRECTION_SMALL_ARROW = "DirectionSmallArrow";
	public static final String ITEM_SOUND = "Sound";
	public static final String ITEM_SOUND_2 = "Sound2";
	public static final String ITEM_HELP_BUTTON_ACTIVE = "ButtonHelpActive";
	public static final String ITEM_HELP_BUTTON_PUSHED = "ButtonHelpPushed";
	public static final String ITEM_REFRESH_BUTTON_ACTIVE = "ButtonRefreshActive";
	public static final String ITEM_REFRESH_BUTTON_PUSHED = "ButtonRefreshPushed";
	public static final String ITEM_OBJECT = "Object";
	public static final String ITEM_ANIMATION = "Animation";
	public static final String ITEM_ARROW = "Arrow";
	public static final String ITEM_SLIDER_BACKGROUND = "Slider";
	/**
	 * Despite its name, this constant holds Title. ITEM_HUNT_DETAIL_TITLE,
	 * ITEM_THEME_PLAYERS_CHOOSER_TITLE, ITEM_THEME_POPUP_TITLE and ITEM_THEME_BUY_TITLE hold Title
	 * as well.
	 */
	public static final String ITEM_DOWNLOAD_THEME_DESCRIPTION = "Title";
	public static final String ITEM_DOWNLOAD_THEME_IMAGE = "Image";
	/**
	 * ITEM_DOWNLOAD_THEME_IMAGE, this key and the chooser and popup image keys all hold Image. A
	 * string switch cannot list two of them as separate cases, because duplicate labels do not
	 * compile.
	 */
	public static final String ITEM_HUNT_DETAIL_IMAGE = "Image";
	public static final String ITEM_HUNT_DETAIL_TITLE = "Title";
	/**
	 * The hunt-detail, chooser and popup description keys all hold Description, so they match the
	 * same item.
	 */
	public static final String ITEM_HUNT_DETAIL_DESCRIPTION = "Description";
	public static final String ITEM_THEME_PLAYERS_CHOOSER_IMAGE = "Image";
	public static final String ITEM_THEME_PLAYERS_CHOOSER_TITLE = "Title";
	public static final String ITEM_THEME_PLAYERS_CHOOSER_DESCRIPTION = "Description";
	/**
	 * The popup keys reuse the values of general keys. ITEM_THEME_POPUP_BACKGROUND equals
	 * ITEM_BACKGROUND, and the popup exit and done button keys equal ITEM_EXIT_BUTTON_ACTIVE,
	 * ITEM_EXIT_BUTTON_PUSHED, ITEM_BUTTON_DONE_ACTIVE and ITEM_BUTTON_DONE_PUSHED.
	 */
	public static final String ITEM_THEME_POPUP_IMAGE = "Image";
	public static final String ITEM_THEME_POPUP_TITLE = "Title";
	public static final String ITEM_THEME_POPUP_DESCRIPTION = "Description";
	public static final String ITEM_THEME_POPUP_BACKGROUND = "Background";
	public static final String ITEM_THEME_POPUP_BTN_EXIT_ACTIVE = "ButtonExitActive";
	public static final String ITEM_THEME_POPUP_BTN_EXIT_PUSHED = "ButtonExitPushed";
	public static final String ITEM_THEME_POPUP_BTN_DONE_ACTIVE = "ButtonDoneActive";
	public static final String ITEM_THEME_POPUP_BTN_DONE_PUSHED = "ButtonDonePushed";
	public static final String ITEM_THEME_BUY_TITLE = "Title";
	/**
	 * The two buy-page description keys hold different strings, so they select two separate items
	 * on the same page, next to the shared Title key.
	 */
	public static final String ITEM_THEME_BUY_MAINDESCRIPTION = "CouponDescription";
	public static final String ITEM_THEME_BUY_DESCRIPTION = "iTunesDescription";
	
}
