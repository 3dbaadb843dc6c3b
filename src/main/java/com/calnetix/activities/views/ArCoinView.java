/*
 * Shows a coin card with a rotating shine, a themed coin picture and one button that reports the
 * coin to the delegate. The number given at construction is kept in coinNumber and passed to
 * addCoinAction on each press, so one view stands for one coin. Setup inflates the layout, starts
 * the rotation, applies themed images and wires the button.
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

public class ArCoinView extends LinearLayout
{
    // Transaction methods
    private IARViewAction iARViewAction = null;

    // Coin Number
    private int coinNumber = 0;

    /**
     * Both constructors need a coin number and neither matches the standard (Context) or (Context,
     * AttributeSet) signatures used by layout inflation. The view must therefore be created in
     * code.
     */
    public ArCoinView(Context context, int coinNumber)
    {
        super(context);
        init(context);
        // This field is assigned after init. The order does not matter here, because coinNumber is
        // read only inside the click listener, which cannot fire during construction.
        this.coinNumber = coinNumber;
    }

    public ArCoinView(Context context, AttributeSet attrs, int coinNumber)
    {
        super(context, attrs);
        init(context);
        this.coinNumber = coinNumber;
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_coin_layout, this);

        Animation animRotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
        ivShineImage.startAnimation(animRotation);

        setTheme();
        setListeners();
    }

    private void setTheme(){
        if(ThemeManager.getInstance().hasValidTheme(1))
        {
            ImageView ivShineImage = (ImageView)findViewById(R.id.ivShineImage);
            ImageView ivImageText = (ImageView)findViewById(R.id.ivImageText);
            Button btnPak = (Button)findViewById(R.id.btnPak);

            final Drawable ivShineImageDrawable = ThemeManager.getInstance().getImageForFileName("shine.png");
            if (ivShineImageDrawable != null)
                ivShineImage.setBackgroundDrawable(ivShineImageDrawable);

            final Drawable ivImageTextDrawable = ThemeManager.getInstance().getImageForFileName("coin_in_game.png");
            if (ivImageTextDrawable != null)
                ivImageText.setBackgroundDrawable(ivImageTextDrawable);

            final StateListDrawable btnPakDrawable = ThemeManager.getInstance().getResourceForStates("pak_button.png", "pak_button.png");
            if (btnPakDrawable != null)
                btnPak.setBackgroundDrawable(btnPakDrawable);
        }


    }

    private void setListeners()
    {
        Button btnPak = (Button)findViewById(R.id.btnPak);

        btnPak.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(iARViewAction != null)
                {
                    // Every press sends the stored number, so a view built with 4 calls
                    // addCoinAction(4) on each tap.
                    iARViewAction.addCoinAction(coinNumber);
                }
            }
        });
    }

    public void setDelegate(IARViewAction iARViewAction)
    {
        this.iARViewAction = iARViewAction;
    }
}
