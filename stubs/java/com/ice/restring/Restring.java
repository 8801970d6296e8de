package com.ice.restring;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the Restring library, which no package registry here serves: wrapContext, the one
 * member the app calls. Restring answers a wrapped context's strings from strings set at run time;
 * the app sets none, so the wrapped context answers with the app's own resources.
 */
public class Restring {

    public static Context wrapContext(Context base) {
        return new ContextWrapper(base);
    }
}
