package com.dratalix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dratalix.sdk.bean.SqImageSplash;
import com.dratalix.sdk.bean.SqSplashSequence;
import com.dratalix.sdk.inter.SqSplashListener;

/**
 * Paints the background colour, plays the splash sequence (the drawable "dratalix_splash" for
 * 2 seconds, nothing if the app has no such drawable) and then calls onSqSplashStop().
 */
public abstract class SqSplashActivity extends Activity
{
    private static final long SPLASH_MILLIS = 2000 ;

    public abstract int getSqBackgroundColor() ;

    public abstract void onSqSplashStop() ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState) ;
        FrameLayout layout = new FrameLayout(this) ;
        layout.setBackgroundColor(getSqBackgroundColor()) ;
        setContentView(layout) ;

        SqSplashSequence sequence = new SqSplashSequence() ;
        int splashRes = getResources().getIdentifier("dratalix_splash", "drawable", getPackageName()) ;
        if (splashRes != 0)
            sequence.addSplash(new SqImageSplash(splashRes, SPLASH_MILLIS)) ;

        sequence.play(this, new SqSplashListener() {
            @Override
            public void onFinish() {
                onSqSplashStop() ;
            }
        });
    }

    /**
     * Back does nothing while the splash plays.
     */
    @Override
    public void onBackPressed()
    {
    }
}
