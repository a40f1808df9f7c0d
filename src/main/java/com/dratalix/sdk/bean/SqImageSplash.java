/*
 * Shows one drawable as a full-size ImageView on top of the activity's content and, after the
 * given delay, removes it and calls the listener once. SqSplashActivity adds it to a splash
 * sequence when the app has a dratalix_splash drawable.
 */
package com.dratalix.sdk.bean;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratalix.sdk.inter.SqSplash;
import com.dratalix.sdk.inter.SqSplashListener;

/**
 * Shows one drawable over the activity content for a fixed time, then removes it and reports
 * onFinish.
 */
public class SqImageSplash implements SqSplash
{
    private int drawableRes ;
    /**
     * Display time in milliseconds, passed straight to postDelayed.
     */
    private long millis ;

    public SqImageSplash(int drawableRes, long millis)
    {
        this.drawableRes = drawableRes ;
        this.millis = millis ;
    }

    @Override
    public void play(Activity context, final SqSplashListener listener)
    {
        // Adding to android.R.id.content lays the image over whatever the activity already set, so
        // the splash needs no layout of its own.
        final ViewGroup content = (ViewGroup) context.findViewById(android.R.id.content) ;
        final ImageView imageView = new ImageView(context) ;
        imageView.setImageResource(drawableRes) ;
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE) ;
        content.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)) ;

        // The main-looper handler runs removal and onFinish on the UI thread after millis; the
        // view is removed before the listener runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(imageView) ;
                listener.onFinish() ;
            }
        }, millis) ;
    }
}
