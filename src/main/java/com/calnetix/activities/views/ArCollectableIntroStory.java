/*
 * Plays an intro story audio clip as soon as the view is built and offers two buttons. One button
 * replays the clip; the other tells the delegate the story has been presented. The delegate comes
 * from setDelegate, so until then the done button does nothing while replay still works.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.SoundProviderManager;

/**
 * Inform the user of the collectable intro story.
 */
public class ArCollectableIntroStory extends LinearLayout
{
    // Transaction Methods
    private IARViewAction iARViewAction = null;

    public ArCollectableIntroStory(Context context)
    {
        super(context);
        init(context);
    }

    public ArCollectableIntroStory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_collectable_intro_story, this);

        setListeners();

        // Playback starts during construction, before any delegate exists, so the clip can already
        // be running while the caller is still wiring up the view.
        restartIntroStory();
    }

    private void restartIntroStory()
    {
        SoundProviderManager.getInstance(getContext()).playSound(getContext(), "Start/5. PSD 12.1 intro zonder voorstel HQ.mp3");
    }

    private void setListeners()
    {
        Button btDone = (Button)findViewById(R.id.btDone);
        Button btRepeat = (Button)findViewById(R.id.btRepeat);

        btDone.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(iARViewAction != null)
                {
                    iARViewAction.collectableIntroStoryPresented();
                }
            }
        });

        btRepeat.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replay goes through the same method as the first playback, so both use the same
                // clip name and the same sound manager call.
                restartIntroStory();
            }
        });
    }

    public void setDelegate(IARViewAction iARViewAction)
    {
        this.iARViewAction = iARViewAction;
    }
}
