/*
 * Stand-in for the Cocos2d-x Lua bridge (the engine and the game's Lua are the host program).
 * It prints and keeps what Lua would receive, so a run or a test can read it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** What Lua received, in order: "func:<handle>:<value>" or "global:<name>:<value>". */
    public static final List<String> received = new ArrayList<String>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        return keep("func:" + luaFunctionId + ":" + value);
    }

    public static synchronized int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return keep("global:" + luaFunctionName + ":" + value);
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        return 0;
    }

    private static int keep(String line) {
        System.out.println("[lua] " + line);
        received.add(line);
        return 0;
    }
}
