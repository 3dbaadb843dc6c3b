/*
 * Runs the closing drag-and-drop screen of a hunt: a themed intro, then a phase where four
 * collectables are dragged one at a time onto a central target, then a closing animation, and
 * finally a hand-off to GamePrizeActivity. The main button moves the screen through these phases
 * by swapping its click listener, so each phase installs the listener that leads to the next. A
 * drag starts when the current collectable is pressed, which fills ivMovable and sets
 * colBeingDragged. The layout's touch listener then makes ivMovable follow the finger and decides
 * the drop on release. The placed flags and dragAndDropState are the shared state that gates every
 * touch handler.
 */
package com.calnetix.activities.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.animations.AnimationManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class GameDragAndDropActivity extends Activity
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the quit-confirmation dialog.
	 */
	public static final int DIALOG_CLOSE_HUNT = 0;

	private ImageView ivBackground;
	private ImageView ivHeader;
	private ImageView ivContentCentered;
	private ImageView ivContentOnTop;
	private ImageView ivCollectableEnlarged;
	private ImageView ivCollectable1;
	private ImageView ivCollectable2;
	private ImageView ivCollectable3;
	private ImageView ivCollectable4;
	private RelativeLayout rlDragAndDrop;
	private ImageView ivMovable;

	private ImageButton btnMain;
	private ImageButton btnUpperRight;

	/**
	 * Scratch holders reused by several methods. Their value only matters right after the line
	 * that sets them.
	 */
	private Drawable imgTemp;
	private AnimationDrawable animationTemp;
	private StateListDrawable sldTemp;

	/**
	 * 0 means nothing is being dragged. Values 1 to 4 name the collectable currently shown in
	 * ivMovable, and processUpEvent resets it to 0 on every release.
	 */
	private int colBeingDragged = 0;
	/**
	 * Looping animations for the four collectables. The same instance is set on the small view,
	 * the enlarged view and ivMovable, so one drawable moves between views as the drag goes on.
	 */
	private AnimationDrawable aCol1;
	private AnimationDrawable aCol2;
	private AnimationDrawable aCol3;
	private AnimationDrawable aCol4;

	/**
	 * Successive images of the drop target, loaded from resource indexes 0 to 3 of one theme item.
	 * After the n-th drop the target shows imgDroppedN.
	 */
	private Drawable imgDropped1;
	private Drawable imgDropped2;
	private Drawable imgDropped3;
	private Drawable imgDropped4;

	/**
	 * Set only by a drop that lands on ivContentCentered. updateCollectableViews reads them in
	 * order 1 to 4 to pick the next collectable to offer.
	 */
	private boolean col1Placed;
	private boolean col2Placed;
	private boolean col3Placed;
	private boolean col4Placed;

	/**
	 * Becomes true when the drag phase starts and is never set back in this class. Every touch
	 * handler does nothing until it is true.
	 */
	private boolean dragAndDropState;

	/**
	 * Passed on unchanged to the prize screen. It stays null when the intent has no extras.
	 */
	private ArrayList<String> photoPaths;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set GUI of the activity
		setContentView(R.layout.game_drag_and_drop_layout);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			photoPaths = (ArrayList<String>) bundle.getSerializable("photoPaths");
		}

		// The placed flags are restored before setupUI, but the screen always starts again from
		// the intro state, which clears them.
		if (savedInstanceState != null)
		{
			// Puts the saved theme back into the ThemeManager singleton before setupUI reads any
			// theme items from it.
			Theme t = (Theme) savedInstanceState.getSerializable("theme");
			if (t != null)
			{
				ThemeManager.getInstance().setCurrentThemeObject(t);
			}

			col1Placed = savedInstanceState.getBoolean("col1Placed");
			col2Placed = savedInstanceState.getBoolean("col2Placed");
			col3Placed = savedInstanceState.getBoolean("col3Placed");
			col4Placed = savedInstanceState.getBoolean("col4Placed");
		}

		// setupUI must run first: the intro state uses ivContentCentered and btnMain, which are
		// only looked up there.
		setupUI();

		setDragAndDropIntroState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the current theme so that onCreate can restore the ThemeManager singleton when the
		// activity is recreated.
		outState.putSerializable("theme", ThemeManager.getInstance().getCurrentThemeObject());

		outState.putBoolean("col1Placed", col1Placed);
		outState.putBoolean("col2Placed", col2Placed);
		outState.putBoolean("col3Placed", col3Placed);
		outState.putBoolean("col4Placed", col4Placed);

		super.onSaveInstanceState(outState);
	}

	private void setupUI()
	{
		// Each container animation is set to loop with setOneShot(false), so it keeps playing on
		// whichever view currently shows it.
		ThemeItem item = ThemeManager.getInstance().getThemeItem("EndOpen", "Collectable1ContainerFull");

		aCol1 = ThemeManager.getInstance().getAnimationForItem(item);
		aCol1.setOneShot(false);

		item = ThemeManager.getInstance().getThemeItem("EndOpen", "Collectable2ContainerFull");
		aCol2 = ThemeManager.getInstance().getAnimationForItem(item);
		aCol2.setOneShot(false);

		item = ThemeManager.getInstance().getThemeItem("EndOpen", "Collectable3ContainerFull");
		aCol3 = ThemeManager.getInstance().getAnimationForItem(item);
		aCol3.setOneShot(false);

		item = ThemeManager.getInstance().getThemeItem("EndOpen", "Collectable4ContainerFull");
		aCol4 = ThemeManager.getInstance().getAnimationForItem(item);
		aCol4.setOneShot(false);

		imgDropped1 = ThemeManager.getInstance().getImageForRegionItemNameAndResIndex("EndOpen", "Content1", 0);
		imgDropped2 = ThemeManager.getInstance().getImageForRegionItemNameAndResIndex("EndOpen", "Content1", 1);
		imgDropped3 = ThemeManager.getInstance().getImageForRegionItemNameAndResIndex("EndOpen", "Content1", 2);
		imgDropped4 = ThemeManager.getInstance().getImageForRegionItemNameAndResIndex("EndOpen", "Content1", 3);

		rlDragAndDrop = (RelativeLayout) this.findViewById(R.id.rlDragAndDrop);
		// The layout listener drives the drag itself. Collectable views only pick what is dragged
		// and show ivMovable; they leave the rest of the gesture to this listener.
		rlDragAndDrop.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = true;

				// Returning false outside the drag phase leaves the touch unconsumed, so other
				// handlers still get it.
				if (dragAndDropState == false)
				{
					handled = false;
				}else
				{
					// On a press the movable image jumps under the finger straight away, before
					// any move arrives.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						adjustMovableImagePosition((int) event.getRawX(), (int) event.getRawY());
					}else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// The release always goes through processUpEvent, including when nothing
						// is being dragged, so colBeingDragged and ivMovable are reset on every
						// lift.
						processUpEvent((int) event.getRawX(), (int) event.getRawY());

					}else if (event.getAction() == MotionEvent.ACTION_MOVE && ivMovable.getVisibility() == View.VISIBLE)
					{
						adjustMovableImagePosition((int) event.getRawX(), (int) event.getRawY());
					}
				}

				return handled;
			}
		});

		ivMovable = (ImageView) this.findViewById(R.id.ivMovable);
		ivMovable.setImageDrawable(aCol1);
		ivMovable.setVisibility(View.INVISIBLE);
		// setScaleX and setScaleY exist only from API level 11. Scaling is around the view's
		// centre by default, so the centring in adjustMovableImagePosition, which uses the
		// unscaled size, still puts the image under the finger.
		if (Build.VERSION.SDK_INT >= 11)
		{
			ivMovable.setScaleX(1.5f);
			ivMovable.setScaleY(1.5f);
		}
		aCol1.start();

		ivBackground = (ImageView) this.findViewById(R.id.ivBackground);
		imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "Background");
		Utils.setViewBackground(ivBackground, imgTemp);

		ivContentOnTop = (ImageView) this.findViewById(R.id.ivContentOnTop);

		ivHeader = (ImageView) this.findViewById(R.id.ivUpperMiddle);
		imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "Header");
		ivHeader.setImageDrawable(imgTemp);

		ivContentCentered = (ImageView) this.findViewById(R.id.ivContentCentered);

		btnUpperRight = (ImageButton) this.findViewById(R.id.btnUpperRight);
		sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("EndOpen", "ButtonExitActive", "ButtonExitPushed");
		btnUpperRight.setImageDrawable(sldTemp);
		btnUpperRight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Shows the same quit confirmation as the back key.
				showDialog(DIALOG_CLOSE_HUNT);
			}
		});

		ivCollectableEnlarged = (ImageView) this.findViewById(R.id.ivCollectableEnlarged);
		ivCollectableEnlarged.setImageDrawable(aCol1);

		ivCollectable1 = (ImageView) this.findViewById(R.id.ivCollectable1);
		ivCollectable1.setImageDrawable(aCol1);
		aCol1.start();

		ivCollectable2 = (ImageView) this.findViewById(R.id.ivCollectable2);
		ivCollectable2.setImageDrawable(aCol2);
		aCol2.start();

		ivCollectable3 = (ImageView) this.findViewById(R.id.ivCollectable3);
		ivCollectable3.setImageDrawable(aCol3);
		// A press on the small third view starts dragging collectable 3 only once collectable 2 is
		// placed. This hides the small view itself, not the enlarged copy.
		ivCollectable3.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (dragAndDropState)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (col2Placed)
						{
							colBeingDragged = 3;
							ivMovable.setImageDrawable(aCol3);
							ivMovable.setVisibility(View.VISIBLE);
							ivCollectable3.setVisibility(View.INVISIBLE);
							aCol3.start();
						}
					}
				}

				// Returns false so the press is not consumed and can carry on to the layout
				// listener that moves ivMovable.
				return false;
			}
		});
		aCol3.start();

		ivCollectable4 = (ImageView) this.findViewById(R.id.ivCollectable4);
		ivCollectable4.setImageDrawable(aCol4);
		// Same as the third view, but it needs collectable 3 to be placed first and drags
		// collectable 4.
		ivCollectable4.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (dragAndDropState)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (col3Placed)
						{
							colBeingDragged = 4;
							ivMovable.setImageDrawable(aCol4);
							ivMovable.setVisibility(View.VISIBLE);
							ivCollectable4.setVisibility(View.INVISIBLE);
							aCol4.start();
						}
					}
				}

				return false;
			}
		});
		aCol4.start();

		// No listener is set here. The phase methods assign the main button's click behaviour.
		btnMain = (ImageButton) this.findViewById(R.id.btnBottomMiddle);
	}

	/**
	 * Centres ivMovable on a raw screen point by using it as the layout margins. For example, x =
	 * 300 with a width of 60 gives leftMargin 270.
	 */
	private void adjustMovableImagePosition(int x, int y)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivMovable.getLayoutParams();
		params.leftMargin = x - ivMovable.getWidth() / 2;
		params.topMargin = y - ivMovable.getHeight() / 2;
		ivMovable.setLayoutParams(params);
	}

	/**
	 * Decides a drop from the raw release point and then resets the drag, whether or not the drop
	 * hit the target.
	 */
	private void processUpEvent(int x, int y)
	{
		int dropPos[] = new int[2];
		ivContentCentered.getLocationOnScreen(dropPos);

		// Strict comparisons against the target's on-screen bounds: a release exactly on an edge
		// pixel counts as a miss. For example, with the target at x 100 and width 200, x = 100
		// misses and x = 101 hits.
		if (x > dropPos[0] && x < dropPos[0] + ivContentCentered.getWidth() && y > dropPos[1] && y < dropPos[1] + ivContentCentered.getHeight())
		{
			// For collectables 1 to 3, a hit marks the collectable placed, shows the next filled
			// target image, and calls updateCollectableViews to offer the next one.
			if (colBeingDragged == 1)
			{
				ivContentCentered.setImageDrawable(aCol1);
				col1Placed = true;
				ivContentCentered.setImageDrawable(imgDropped1);
				updateCollectableViews();
			}else if (colBeingDragged == 2)
			{
				ivContentCentered.setImageDrawable(aCol2);
				col2Placed = true;
				ivContentCentered.setImageDrawable(imgDropped2);
				updateCollectableViews();
			}else if (colBeingDragged == 3)
			{
				ivContentCentered.setImageDrawable(aCol3);
				col3Placed = true;
				ivContentCentered.setImageDrawable(imgDropped3);
				updateCollectableViews();
			}else if (colBeingDragged == 4)
			{
				ivContentCentered.setImageDrawable(aCol4);
				col4Placed = true;
				ivContentCentered.setImageDrawable(imgDropped4);
				// The fourth drop ends the drag phase. It does not call updateCollectableViews,
				// because there is no further collectable to offer.
				setDragAndDropFinishedState();
			}
		}

		// Runs on every release: a miss simply drops the collectable, and the enlarged copy
		// reappears below so it can be tried again.
		colBeingDragged = 0;
		ivMovable.setVisibility(View.INVISIBLE);

		// After the fourth placement the enlarged slot stays hidden. Before that it is shown again
		// for the collectable still waiting.
		if (dragAndDropState && col4Placed == false)
		{
			ivCollectableEnlarged.setVisibility(View.VISIBLE);
		}else
		{
			ivCollectableEnlarged.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Intro phase: the target shows the search-finished content, all placed flags are cleared, and
	 * the first main-button press starts the drag phase.
	 */
	public void setDragAndDropIntroState()
	{
		ivContentCentered.setVisibility(View.VISIBLE);
		imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("FinishSearch", "Content");
		ivContentCentered.setImageDrawable(imgTemp);

		col1Placed = false;
		col2Placed = false;
		col3Placed = false;
		col4Placed = false;

		enableMainButton();

		btnMain.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setDragAndDropState();
			}
		});

		/*
		 * Handle sound
		 */
		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem("FinishSearch", "Sound"));
	}

	/**
	 * Disables the main button while dragging, so the only way forward is to place all four
	 * collectables.
	 */
	public void setDragAndDropState()
	{
		disableMainButton();

		dragAndDropState = true;

		imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "Content");
		ivContentCentered.setImageDrawable(imgTemp);

		/*
		 * Handle sound
		 */
		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem("EndOpen", "Sound"));

		// Enlarges the first collectable so the first drag can begin.
		updateCollectableViews();

	}

	/**
	 * Re-enables the main button and points it at the closing animation. dragAndDropState stays
	 * true, but processUpEvent keeps the enlarged slot hidden from now on.
	 */
	public void setDragAndDropFinishedState()
	{
		enableMainButton();

		btnMain.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setClosingAnimationState();
			}
		});
	}

	/**
	 * Plays the closing animation over the content. It then rewires the main button so the next
	 * press opens the prize screen.
	 */
	private void setClosingAnimationState()
	{
		ivContentOnTop.setVisibility(View.VISIBLE);
		ThemeItem item = ThemeManager.getInstance().getThemeItem("EndOpen", "Content2");
		AnimationManager.getInstance().startMainLazyAnimation(ivContentOnTop, item, true, false);

		btnMain.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setPrizeState();
			}
		});

		/*
		 * Handle sound
		 */
		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem("EndOpen", "Sound2"));
	}

	/**
	 * Forwards photoPaths to the prize screen. finish() removes this screen from the back stack,
	 * so back does not return to it.
	 */
	private void setPrizeState()
	{
		Intent intent = new Intent();
		intent.setClass(this, GamePrizeActivity.class);

		// Bundle object used to send information to the next activity
		Bundle infoBundle = new Bundle();
		infoBundle.putSerializable("photoPaths", photoPaths);
		intent.putExtras(infoBundle);

		startActivity(intent);
		finish();
	}

	/*
	 * This order needs to be preserved: 1, 2, 3, 4
	 */
	private void updateCollectableViews()
	{
		// The first unplaced collectable in the else-if chain is moved into the enlarged slot, and
		// only that one gets a drag listener, so collectables are offered strictly one at a time.
		if (col1Placed == false)
		{
			int pos[] = new int[2];
			ivCollectable1.getLocationInWindow(pos);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCollectableEnlarged.getLayoutParams();
			// The slot is 1.5 times the small view, centred horizontally and bottom-aligned with
			// it. For a 100×80 view at (200, 500): size 150×120, leftMargin 200−25 = 175,
			// topMargin 500−40 = 460, so its bottom stays at 580.
			params.width = (int) (ivCollectable1.getWidth() * 1.5f);
			params.height = (int) (ivCollectable1.getHeight() * 1.5f);
			params.leftMargin = pos[0] - (params.width - ivCollectable1.getWidth()) / 2;
			params.topMargin = pos[1] - (params.height - ivCollectable1.getHeight());
			ivCollectableEnlarged.setLayoutParams(params);

			ivCollectableEnlarged.setImageDrawable(aCol1);
			ivCollectableEnlarged.setVisibility(View.VISIBLE);
			ivCollectable1.setVisibility(View.INVISIBLE);
			aCol1.start();

			// Replaces any earlier listener on the enlarged view, so a press always drags the
			// collectable shown there. It returns false so the layout listener also gets the
			// gesture.
			ivCollectableEnlarged.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (dragAndDropState)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							colBeingDragged = 1;
							ivMovable.setImageDrawable(aCol1);
							ivMovable.setVisibility(View.VISIBLE);
							ivCollectableEnlarged.setVisibility(View.INVISIBLE);
							aCol1.start();
						}
					}

					return false;
				}
			});
		}else if (col2Placed == false)
		{
			int pos[] = new int[2];
			ivCollectable2.getLocationInWindow(pos);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCollectableEnlarged.getLayoutParams();
			params.width = (int) (ivCollectable2.getWidth() * 1.5f);
			params.height = (int) (ivCollectable2.getHeight() * 1.5f);
			params.leftMargin = pos[0] - (params.width - ivCollectable2.getWidth()) / 2;
			params.topMargin = pos[1] - (params.height - ivCollectable2.getHeight());
			ivCollectableEnlarged.setLayoutParams(params);

			ivCollectableEnlarged.setImageDrawable(aCol2);
			ivCollectableEnlarged.setVisibility(View.VISIBLE);
			ivCollectable2.setVisibility(View.INVISIBLE);
			aCol2.start();

			ivCollectableEnlarged.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (dragAndDropState)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							// In this branch col1Placed is already true, so the press always
							// starts dragging collectable 2.
							if (col1Placed)
							{
								colBeingDragged = 2;
								ivMovable.setImageDrawable(aCol2);
								ivMovable.setVisibility(View.VISIBLE);
								ivCollectableEnlarged.setVisibility(View.INVISIBLE);
								aCol2.start();
							}
						}
					}

					return false;
				}
			});
		}else if (col3Placed == false)
		{
			int pos[] = new int[2];
			ivCollectable3.getLocationInWindow(pos);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCollectableEnlarged.getLayoutParams();
			params.width = (int) (ivCollectable3.getWidth() * 1.5f);
			params.height = (int) (ivCollectable3.getHeight() * 1.5f);
			params.leftMargin = pos[0] - (params.width - ivCollectable3.getWidth()) / 2;
			params.topMargin = pos[1] - (params.height - ivCollectable3.getHeight());
			ivCollectableEnlarged.setLayoutParams(params);

			ivCollectableEnlarged.setImageDrawable(aCol3);
			ivCollectableEnlarged.setVisibility(View.VISIBLE);
			ivCollectable3.setVisibility(View.INVISIBLE);
			aCol3.start();

			ivCollectableEnlarged.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (dragAndDropState)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							if (col1Placed)
							{
								colBeingDragged = 3;
								ivMovable.setImageDrawable(aCol3);
								ivMovable.setVisibility(View.VISIBLE);
								ivCollectableEnlarged.setVisibility(View.INVISIBLE);
								aCol3.start();
							}
						}
					}

					return false;
				}
			});
		}else if (col4Placed == false)
		{
			int pos[] = new int[2];
			ivCollectable4.getLocationInWindow(pos);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivCollectableEnlarged.getLayoutParams();
			params.width = (int) (ivCollectable4.getWidth() * 1.5f);
			params.height = (int) (ivCollectable4.getHeight() * 1.5f);
			params.leftMargin = pos[0] - (params.width - ivCollectable4.getWidth()) / 2;
			params.topMargin = pos[1] - (params.height - ivCollectable4.getHeight());
			ivCollectableEnlarged.setLayoutParams(params);

			ivCollectableEnlarged.setImageDrawable(aCol4);
			ivCollectableEnlarged.setVisibility(View.VISIBLE);
			ivCollectable4.setVisibility(View.INVISIBLE);
			aCol4.start();

			ivCollectableEnlarged.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (dragAndDropState)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							if (col1Placed)
							{
								colBeingDragged = 4;
								ivMovable.setImageDrawable(aCol4);
								ivMovable.setVisibility(View.VISIBLE);
								ivCollectableEnlarged.setVisibility(View.INVISIBLE);
								aCol4.start();
							}
						}
					}

					return false;
				}
			});
		}
	}

	/**
	 * Builds the active-button drawable. StateListDrawable uses the first state set that matches,
	 * so pressed must come before enabled, since a pressed button is also enabled.
	 */
	private void enableMainButton()
	{
		sldTemp = new StateListDrawable();
		sldTemp.addState(new int[] { android.R.attr.state_pressed },
				ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "MainButtonPushed"));

		ThemeItem animatedButton = ThemeManager.getInstance().getThemeItem("EndOpen", "MainButtonActive");
		animationTemp = ThemeManager.getInstance().getAnimationForItem(animatedButton);
		animationTemp.setOneShot(false);
		animationTemp.start();
		// A looping animation shows while the button is enabled but not pressed.
		sldTemp.addState(new int[] { android.R.attr.state_enabled }, animationTemp);

		// The empty state set matches any state and serves as the fallback image.
		sldTemp.addState(new int[] {}, ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "MainButtonPushed"));

		btnMain.setImageDrawable(sldTemp);
	}

	/**
	 * Shows the inactive image and removes the click listener, so presses do nothing until a later
	 * phase installs a new one.
	 */
	private void disableMainButton()
	{
		imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("EndOpen", "MainButtonInactive");
		btnMain.setImageDrawable(imgTemp);

		btnMain.setOnClickListener(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back shows the confirmation dialog and is consumed, so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showDialog(DIALOG_CLOSE_HUNT);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Stops any long-running sound before the activity is torn down, so it does not keep
		// playing after this screen is gone.
		SoundProviderManager.getInstance(this).stopLongSound();
		super.onDestroy();
	}

	/**
	 * Managed-dialog callback for showDialog. It returns null for any id other than
	 * DIALOG_CLOSE_HUNT.
	 */
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_CLOSE_HUNT:
				dialog = getCloseQuestionDialog();
				break;
			default:
				dialog = null;
				break;
		}

		return dialog;
	}

	private AlertDialog getCloseQuestionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.end_game_message));
		builder.setTitle(getResources().getString(R.string.question_title));
		// Yes closes the dialog and leaves the hunt. No only closes the dialog.
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finishTheHunt();
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	private void finishTheHunt()
	{
		// Clears the saved interrupted hunt so it is not offered again.
		PreferencesManager.getInstance().clearInterruptedHunt();

		Intent intent = new Intent();
		intent.setClass(this, HomeMenuActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity in the current task, this one
		// included, before the home menu starts. That is why finish() is not called here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
