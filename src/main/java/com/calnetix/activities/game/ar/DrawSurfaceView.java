/*
 * A custom view that draws an augmented-reality target whose screen position follows the device's
 * azimuth and pitch relative to a randomly chosen bearing and pitch, over a centred contour image
 * and an optional radar with a blip. The Context must be an ARActivity, because every draw reads
 * and writes its help flag, creation time, text setters, compass view and listener. Callers feed
 * orientation through setAzimuth and setPitch. Each onDraw picks the random target on first use,
 * maps the angle difference to pixels, draws the marker and checks whether it counts as caught.
 * After 15 seconds, help mode slides the marker to the centre in 75 equal steps.
 */
package com.calnetix.activities.game.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.calnetix.R;
import com.calnetix.animations.AnimationManager;

import java.util.Random;

public class DrawSurfaceView extends View {

	Paint mPaint = new Paint();
	private double azimuth = 0.0;
	private double screenWidth;
	private double screenHeight = 0.0;
	/**
	 * The value -1 means no bearing has been chosen yet, and onDraw picks one on its first pass;
	 * randPitch uses the same sentinel.
	 */
	private double bearing = -1;
	private float pitch;
	private float randPitch = -1;
	/**
	 * Holds the last compass angle and serves as the start angle of the next rotation animation.
	 */
	private float currentDegree;

	private static final long HELP_TIMER = 15 * 1000;
	private Bitmap mRadar;

	private Bitmap blip = null;
	private Bitmap marker = null;
	private Bitmap contour = null;
	private Paint bPaint;
	private boolean showRadar = false;

	private Context context;

	private boolean markerCaught = false;

	// vars for help
	private float markerX = 0.0f;
	/**
	 * Holds the marker position while help mode moves it; stepX and stepY are the per-frame
	 * increments that reach the centre in 75 frames.
	 */
	private float markerY = 0.0f;
	private float stepX = 0.0f;
	private float stepY = 0.0f;
	private int helpCounter = 0;

	/**
	 * Sets only the context; the paint argument is not used, and the paints and radar bitmap are
	 * set up only by the attribute-set constructor.
	 */
	public DrawSurfaceView(Context c, Paint paint) {
		super(c);
		markerCaught = false;

		context = c;
	}

	public DrawSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerCaught = false;

		this.context = context;
		mPaint.setColor(Color.GREEN);
		mPaint.setTextSize(50);
		mPaint.setStrokeWidth(getPxFromDpi(getContext(), 2));
		mPaint.setAntiAlias(true);

		bPaint = new Paint();
		bPaint.setAntiAlias(true);
		bPaint.setFilterBitmap(true);
		bPaint.setDither(true);

		mRadar = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.radar);
	}

	/**
	 * Starts a new round by clearing the caught state and help counter; it must run before the
	 * view is sized, because onSizeChanged reads contour and marker.
	 */
	public void setImageResources(Bitmap blip, Bitmap marker, Bitmap contour) {
		this.blip = blip;
		this.marker = marker;
		this.contour = contour;

		markerCaught = false;
		helpCounter = 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		screenWidth = w;
		screenHeight = h;

		float imgWidth = contour.getWidth();
		float imgHeight = contour.getHeight();

		// Taking the larger ratio makes the contour cover the whole view; a 540x800 contour on a
		// 1080x1920 screen gives max(2.0, 2.4) = 2.4 and becomes 1296x1920, so its sides fall off
		// screen when centred.
		float scaleFactor = (float) Math.max(screenWidth / imgWidth,
				screenHeight / imgHeight);

		Log.d("HUNT_DEBUG", "SW:" + screenWidth + "IW:" + imgWidth + "scale:"
				+ scaleFactor);
		int newWidth = (int) (contour.getWidth() * scaleFactor);
		int newHeight = (int) (contour.getHeight() * scaleFactor);
		if (newWidth > 0 && newHeight > 0) {
			contour = Bitmap.createScaledBitmap(contour, newWidth, newHeight,
					true);
		}
		// The marker uses the same factor, which keeps its size matched to the contour.
		newWidth = (int) (marker.getWidth() * scaleFactor);
		newHeight = (int) (marker.getHeight() * scaleFactor);
		if (newWidth > 0 && newHeight > 0) {
			marker = Bitmap.createScaledBitmap(marker, newWidth, newHeight,
					true);
		}

		// Scale Animations
		AnimationManager.getInstance().scaleARAnimation(scaleFactor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Help mode switches on once 15 seconds have passed since the activity was created, and
		// nothing here turns it off.
		if (!((ARActivity) context).helpActive
				&& (System.currentTimeMillis() - ((ARActivity) context).creationTime) > HELP_TIMER)
			((ARActivity) context).helpActive = true;

		double dist = 70; // initial distance away from the 'user' in meters
							// (m)

		if (bearing == -1) {
			bearing = getRandomBearing(azimuth);
		}

		if (randPitch == -1) {
			randPitch = getRandomPitch();
			// Show angle text
			((ARActivity) context).appendBearingText(randPitch);
		}

		// Compute angle to target
		double angle = bearing - azimuth; // relative angle

		// Wraps negative differences into 0..360; for example, bearing 90 and azimuth 300 give
		// -210, and (360 - 210) % 360 = 150.
		angle = (angle >= 0 && angle <= 360) ? angle : ((360 + angle) % 360);

		// Calculate x and y (planar)
		double x = dist * Math.sin(Math.toRadians(angle));
		double y = Math.sqrt(Math.pow(dist, 2) - Math.pow(x, 2));

		// Between 90 and 270 degrees the target is behind the user, so y is made negative and the
		// blip is drawn below the radar centre.
		if (angle > 90 && angle < 270) {
			y *= -1;
		}

		// Convert angle to pixels
		double relXX = angle * (screenWidth / 90);

		if (showRadar && blip != null) {
			int radarXOffset, radarYOffset, blipWidth, blipHeight;

			canvas.drawBitmap(mRadar, radarXOffset = 0, radarYOffset = 0,
					mPaint);

			radarXOffset = mRadar.getWidth() / 2;
			radarYOffset = mRadar.getHeight() / 2;
			blipWidth = blip.getWidth() / 2;
			blipHeight = blip.getHeight() / 2;

			// Shifts x by half the blip width to centre the blip; y is increased because it is
			// later subtracted from the radar centre.
			x -= blipWidth;
			y += blipHeight;

			canvas.drawBitmap(blip, (int) x + radarXOffset, radarYOffset
					- (int) y, mPaint);
		}

		// Uses 10 as the half-size when no marker bitmap is set.
		int markerWidth = 10, markerHeight = 10;

		if (marker != null) {
			markerWidth = marker.getWidth() / 2;
			markerHeight = marker.getHeight() / 2;
		}

		// Subtracts half the marker width so that the marker's centre, not its left edge, lands on
		// the target point.
		relXX -= markerWidth;

		float relX;
		// At 12 px per degree (width 1080), screenWidth * 4 is the full circle, so 350 degrees
		// gives relX = 540 - (4320 - 4200) minus the half width, which places the marker 120 px
		// left of centre.
		if (angle <= 180)
			relX = (float) (screenWidth / 2 + relXX);
		else if (angle > 180)
			relX = (float) (screenWidth / 2 - (screenWidth * 4 - relXX));
		else
			relX = 666;

		// A 30-degree pitch window centred on -randPitch spans the screen height; with randPitch
		// 100, a pitch of -85 maps to the top and -100 to the middle.
		float pitchRange = 30;
		float aMin = -1 * randPitch + pitchRange / 2;
		float aMax = -1 * randPitch - pitchRange / 2;
		float newY = (float) ((pitch - aMin) / (aMax - aMin)) * (float) screenHeight;
		float relYY = (float) (newY - markerHeight);

		float contourX = (float) (screenWidth / 2)
				- (contour.getWidth() / 2);
		float contourY = (float) (screenHeight / 2)
				- (contour.getHeight() / 2);

		canvas.drawBitmap(contour, contourX, contourY, bPaint);

		if (!markerCaught) {
			if (((ARActivity) context).helpActive) {
				// help code: move the marker towards the centre step by step
				if (stepX == 0.0f && stepY == 0.0f) {
					// The steps are computed here only if no normal frame has set them yet;
					// otherwise help starts from the marker's last normal position.
					stepX = (float) ((screenWidth / 2) - markerWidth - relX) / 75;
					stepY = (float) ((screenHeight / 2) - markerHeight - relYY) / 75;
				}

				markerX += stepX;
				markerY += stepY;

				try {
					canvas.drawBitmap(marker, markerX, markerY, bPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The post-increment forces a catch on the 76th help frame, even if checkIfCaught
				// has not fired earlier.
				if (helpCounter++ >= 75) {
					markerCaught = true;
					((ARActivity) context).listener.onMarkerCaught();
				}
			} else {
				// Records the position and recomputes the steps on every frame, so help mode can
				// start from wherever the marker last was.
				markerX = relX;
				stepX = (float) ((screenWidth / 2) - markerWidth - markerX) / 75;
				markerY = relYY;
				stepY = (float) ((screenHeight / 2) - markerHeight - markerY) / 75;

				((ARActivity) context).setXYText(relX, relYY,
						(float) screenWidth, (float) screenHeight);
				try {
					canvas.drawBitmap(marker, relX, relYY, bPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			checkIfCaught();
		} else {
			// Once caught, the marker stays pinned at the centre.
			float centreX = (float) (screenWidth / 2) - markerWidth;
			float centreY = (float) (screenHeight / 2) - markerHeight;

			((ARActivity) context).setXYText(centreX, centreY, (float) screenWidth,
					(float) screenHeight);
			try {
				canvas.drawBitmap(marker, centreX, centreY, bPaint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// MARKER DELTA
		if (marker != null) {
			// Measures from the computed target position (relX, relYY), even while help moves or
			// pins the drawn marker.
			double markerDeltaY = relYY + marker.getHeight() / 2
					- screenHeight / 2;
			double markerDeltaX = relX + marker.getWidth() / 2 - screenWidth
					/ 2;

			// The +90 makes 0 point up; a marker directly to the right gives atan2(0, dx) = 0 and
			// rotates the compass to 90. Dividing deltaY by 3 weakens the vertical pull.
			double markerAngle = Math.toDegrees(Math.atan2(
					markerDeltaY / 3,
					markerDeltaX)) + 90;

			updateCompass((float) markerAngle);
		}
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void checkIfCaught() {
		if (((ARActivity) context).helpActive) {
			// In help mode, a catch requires the moving marker to be within 20 px of the centred
			// position on both axes.
			if (Math.abs(markerX - (screenWidth / 2 - (marker.getWidth() / 2))) < 20
					&& Math.abs(markerY
							- (screenHeight / 2 - (marker.getHeight() / 2))) < 20) {
				markerCaught = true;
				((ARActivity) context).listener.onMarkerCaught();
			}
		} else {
			// A 3-degree tolerance applies to both azimuth and pitch; the pitch target is
			// -randPitch, the same sign used for screen mapping.
			double bearingBuffer = 3;
			if (azimuth >= (bearing - bearingBuffer)
					&& azimuth <= (bearing + bearingBuffer)
					&& pitch >= ((-1 * randPitch) - bearingBuffer)
					&& pitch <= ((-1 * randPitch) + bearingBuffer)) {
				markerCaught = true;
				((ARActivity) context).listener.onMarkerCaught();
			}
		}
	}

	public void updateCompass(float markerAngle) {
		ImageView compassImgView = ((ARActivity) context).compassImgView;

		if (compassImgView != null) {
			// Rotates about the view's own centre from the previous angle; a new animation starts
			// on every draw.
			RotateAnimation ra = new RotateAnimation(currentDegree,
					markerAngle, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			// how long the animation will take place
			ra.setDuration(210);

			// keep the end state after the animation
			ra.setFillAfter(true);

			// Start the animation
			compassImgView.startAnimation(ra);
			currentDegree = markerAngle;
		}
	}

	private float getRandomPitch() {
		int randPitch;
		Random r;
		r = new Random();

		// generate a number between 80-125
		randPitch = r.nextInt(46) + 80;
		return randPitch;
	}

	private double getRandomBearing(double azimuth) {
		double random;
		int offset;
		Random r;
		r = new Random();

		// An offset of 90 to 269 degrees puts the target at least 90 degrees from the current
		// heading; for example, azimuth 300 plus 150 gives 450, which wraps to 90.
		offset = r.nextInt(180) + 90;
		random = offset + azimuth;

		random = (random >= 0 && random <= 360) ? random
				: ((360 + random) % 360);

		((ARActivity) context).setBearingText(offset, random);

		return random;
	}

	/**
	 * This method converts density independent pixels to device specific pixels.
	 * 
	 * @param _context
	 *            Context of caller activity
	 * @param _px
	 *            value in dp (density independent pixels)
	 * @return int equivalent in px depending on device density
	 */
	public static int getPxFromDpi(Context _context, int _px) {
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				(float) _px, _context.getResources().getDisplayMetrics());
		return value;
	}

	public Bitmap getMarker() {
		return marker;
	}

	/**
	 * The replacement bitmap is drawn as given; scaling happens only in onSizeChanged.
	 */
	public void setMarker(Bitmap marker) {
		this.marker = marker;
	}

}
