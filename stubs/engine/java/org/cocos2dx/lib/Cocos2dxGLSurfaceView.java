/*
 * Stand-in for the Cocos2d-x engine's GL view (the game engine is the host program and is not
 * part of this project). Only what the Lua bridge calls: getInstance() and queueEvent(Runnable).
 * The real view runs queued events on its GL thread; here they run at once on the caller's thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxGLSurfaceView {
    private static Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable r) {
        r.run();
    }
}
