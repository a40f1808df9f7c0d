/*
 * One splash step: show something on the activity, then report through the listener.
 */
package com.dratalix.sdk.inter;

import android.app.Activity;

public interface SqSplash
{
    void play(Activity context, SqSplashListener listener) ;
}
