/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), the host activity of the game's native
 * engine, with only what this app uses: it loads the engine stand-in library (stubs/native/engine.c)
 * and hands out the running activity. It runs no engine, surface or input.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {

    private static SDLActivity mSingleton;

    /** Loads the engine library; loading it again in the same class loader does nothing. */
    public static void loadNativeLibraries() {
        System.loadLibrary("engine");
    }

    /** The running activity. */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }
}
