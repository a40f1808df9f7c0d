/*
 * Called once a splash step, or the whole sequence, has finished.
 */
package com.dratalix.sdk.inter;

public interface SqSplashListener
{
    void onFinish() ;
}
