/*
 * Splash activity with a white background that starts the Lua AppActivity when the splash stops.
 * It then finishes itself so Back does not return to it.
 */
package com.sq.sdk.test;

import android.content.Intent;
import android.graphics.Color;

import com.dratalix.sdk.SqSplashActivity;

import org.cocos2dx.lua.AppActivity;

public class SqTestSplash extends SqSplashActivity
{
    @Override
    public int getSqBackgroundColor()
    {
        return Color.WHITE ;
    }

    @Override
    public void onSqSplashStop()
    {
        Intent intent = new Intent(this,AppActivity.class) ;
        startActivity(intent);
        finish() ;
    }
}
