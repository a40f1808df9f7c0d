package com.dratalix.sdk.inter;

/**
 * onGameExit: the channel shows no exit dialog, the game asks itself; onChannelExit: the
 * channel's dialog confirmed the exit.
 */
public interface SqExitCallBackListener
{
    void onGameExit() ;

    void onChannelExit() ;
}
