/*
 * Stand-in for the Cocos2d-x engine's Lua bridge, which is not rebuilt here: where the engine would
 * run the Lua function, each call is written to the Android log under the tag "Cocos2dxLuaJavaBridge",
 * as "call <id> <value>" and "release <id>".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call " + luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        return 0;
    }
}
