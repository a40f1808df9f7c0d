package com.dratalix.sdk.bean;

import android.app.Activity;

import com.dratalix.sdk.inter.SqSplash;
import com.dratalix.sdk.inter.SqSplashListener;

import java.util.ArrayList;
import java.util.List;

public class SqSplashSequence
{
    private List<SqSplash> list = new ArrayList<SqSplash>() ;
    /**
     * Splashes play in the order they were added.
     */
    public void addSplash(SqSplash splash)
    {
        list.add(splash);
    }
    public void play(Activity context,SqSplashListener listener)
    {
        play(context,listener,0);
    }
    /**
     * Each splash's onFinish callback recurses with index+1, and the caller's listener fires once
     * after the last splash. With an empty list it fires at once. The chain advances only when the
     * current splash calls onFinish.
     */
    private void play(final Activity context,final SqSplashListener listener,final int index)
    {
        if (index >= list.size())
            listener.onFinish();
        else
        {
            list.get(index).play(context, new SqSplashListener() {
                @Override
                public void onFinish() {
                    SqSplashSequence.this.play(context,listener,index+1);
                }
            });
        }
    }
}
