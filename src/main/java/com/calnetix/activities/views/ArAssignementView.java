/*
 * Shows an introduction or assignment card with a continuously rotating shine image, a themed
 * picture and one button. Construction inflates the layout, starts the rotation, applies themed
 * images, then wires the button. A press plays the button sound and then asks the delegate to
 * perform the assignment action. The delegate is supplied later through setDelegate, so presses
 * before that only play the sound.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;

/**
 * Introduce game, or show the assignement
 */
public class ArAssignementView extends LinearLayout
{
    // Transaction methods
    private IARViewAction iARViewAction = null;

    public ArAssignementView(Context context)
    {
        super(context);
        init(context);
    }

    public ArAssignementView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_assignement_layout, this);

        // The rotation is started here during construction, so the shine turns whether or not the
        // theme branch below finds any images.
        Animation animRotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
        ivShineImage.startAnimation(animRotation);

        setTheme();
        setListeners();
    }

    private void setListeners()
    {
        Button btnKijk = (Button)findViewById(R.id.btnKijk);

        btnKijk.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The sound plays before the delegate check, so it is heard even when no delegate
                // is set.
                SoundProviderManager.getInstance(getContext()).playSound(getContext(), "button-press.mp3");

                if(iARViewAction != null)
                {
                    iARViewAction.doAssignementAction();
                }
            }
        });
    }

    private void setTheme(){
        // With no valid theme, every element keeps the images from the layout file. With a valid
        // theme, each themed file replaces its element only when found, so a theme may override
        // any subset of the three.
        if(ThemeManager.getInstance().hasValidTheme(1))
        {
            ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
            ImageView ivImageText = (ImageView)findViewById(R.id.ivImageText);
            Button btnKijk = (Button)findViewById(R.id.btnKijk);

            final Drawable ivShineImageDrawable = ThemeManager.getInstance().getImageForFileName("shine.png");
            if (ivShineImageDrawable != null)
                ivShineImage.setBackgroundDrawable(ivShineImageDrawable);

            final Drawable ivImageTextDrawable = ThemeManager.getInstance().getImageForFileName("skull_big.png");
            if (ivImageTextDrawable != null)
                ivImageText.setBackgroundDrawable(ivImageTextDrawable);

            // Both state arguments name the same file, so pressing the button does not switch to a
            // different image file.
            final StateListDrawable btnKijkDrawable = ThemeManager.getInstance().getResourceForStates("kijk_button.png", "kijk_button.png");
            if (btnKijkDrawable != null)
                btnKijk.setBackgroundDrawable(btnKijkDrawable);
        }


    }

    public void setDelegate(IARViewAction iARViewAction)
    {
        this.iARViewAction = iARViewAction;
    }
}
