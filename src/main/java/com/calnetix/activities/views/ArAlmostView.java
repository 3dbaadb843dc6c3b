/*
 * Shows a prompt image that the user taps to dismiss, with the image chosen by object type.
 * Construction inflates the layout, wires the tap, then applies the theme with the default type 0.
 * setObjectState stores a new type and applies the theme again, so the image only matches the
 * object after that call. A tap is passed to the delegate set with setDelegate, and is ignored
 * while none is set.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

/**
 * Inform the user to approach the Chest or object.
 */
public class ArAlmostView extends LinearLayout
{
    // Transaction Methods
    private IARViewAction iARViewAction = null;

    // Object type, which depends on the switch on drawables
    private int objectType = 0;

    public ArAlmostView(Context context)
    {
        super(context);
        init(context);
    }

    public ArAlmostView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_almost_layout, this);
        setListeners();
        setTheme();
    }

    /**
     * Any value other than 3 selects the default image. The change has no visible effect unless
     * the theme check in setTheme passes.
     */
    public void setObjectState(int stateNumber)
    {
        this.objectType = stateNumber;
        setTheme();
    }

    private void setListeners()
    {
        ImageView ivAlmost = (ImageView)findViewById(R.id.ivAlmost);
        ivAlmost.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener reads the field at click time, so taps before setDelegate do
                // nothing and a later setDelegate takes effect at once.
                if(iARViewAction != null)
                {
                    iARViewAction.hideAction();
                }
            }
        });
    }

    private void setTheme(){
        if(ThemeManager.getInstance().hasValidTheme(1))
        {
            ImageView ivAlmost = (ImageView)findViewById(R.id.ivAlmost);

            // Type 3 is the treasure chest
            if(objectType == 3)
            {
                final Drawable ivAlmostChestDrawable = ThemeManager.getInstance().getImageForFileName("octopus_item_treasurechest.png");
                // Only the chest branch falls back to the bundled resource. In the other branch, a
                // missing themed file leaves the layout's own background in place.
                if (ivAlmostChestDrawable != null)
                    ivAlmost.setBackgroundDrawable(ivAlmostChestDrawable);
                else
                    ivAlmost.setBackgroundResource(R.drawable.octopus_item_treasurechest);
            }
            else
            {
                final Drawable ivAlmostDrawable = ThemeManager.getInstance().getImageForFileName("octopus_item.png");
                if (ivAlmostDrawable != null)
                    ivAlmost.setBackgroundDrawable(ivAlmostDrawable);
            }
        }


    }

    public void setDelegate(IARViewAction iARViewAction)
    {
        this.iARViewAction = iARViewAction;
    }
}
