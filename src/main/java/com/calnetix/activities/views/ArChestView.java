/*
 * Shows a treasure card with a rotating shine, a themed chest picture and one button that tells
 * the delegate to open the chest. Construction inflates the layout, starts the shine rotation,
 * applies any themed images, then wires the button. Unlike the assignment card, no sound plays on
 * a press. The click only reaches the delegate once setDelegate has supplied one.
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
import com.calnetix.managers.ThemeManager;

public class ArChestView extends LinearLayout
{
    // Transaction methods
    private IARViewAction iARViewAction = null;

    public ArChestView(Context context)
    {
        super(context);
        init(context);
    }

    public ArChestView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_treasure_layout, this);

        Animation animRotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
        // The rotation is started during construction, so the shine turns regardless of whether a
        // theme is found.
        ivShineImage.startAnimation(animRotation);

        setTheme();
        setListeners();
    }

    private void setListeners()
    {
        Button btnVolg = (Button)findViewById(R.id.btnVolg);

        btnVolg.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A press before setDelegate is dropped without effect. The listener reads the
                // field at click time, so a later setDelegate can swap or clear the receiver.
                if(iARViewAction != null)
                {
                    iARViewAction.openTheChestAction();
                }
            }
        });
    }

    private void setTheme(){
        // Each themed file replaces the layout's image only when the theme manager returns one.
        // Elements without a themed file keep their layout image.
        if(ThemeManager.getInstance().hasValidTheme(1))
        {
            ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
            ImageView ivImageText = (ImageView)findViewById(R.id.ivImageText);
            Button btnVolg = (Button)findViewById(R.id.btnVolg);

            final Drawable ivShineImageDrawable = ThemeManager.getInstance().getImageForFileName("shine.png");
            if (ivShineImageDrawable != null)
                ivShineImage.setBackgroundDrawable(ivShineImageDrawable);

            final Drawable ivImageTextDrawable = ThemeManager.getInstance().getImageForFileName("chest_in_game.png");
            if (ivImageTextDrawable != null)
                ivImageText.setBackgroundDrawable(ivImageTextDrawable);

            // Both state arguments name the same file, so the button's pressed look uses the same
            // image file as its normal look.
            final StateListDrawable btnVolgDrawable = ThemeManager.getInstance().getResourceForStates("open_in_game_button.png", "open_in_game_button.png");
            if (btnVolgDrawable != null)
                btnVolg.setBackgroundDrawable(btnVolgDrawable);
        }
    }

    public void setDelegate(IARViewAction iARViewAction)
    {
        this.iARViewAction = iARViewAction;
    }
}
