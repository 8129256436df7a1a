/*
 * Runs the builtins loading and then the ScriptStep class loading once per JVM, guarded by a
 * synchronized static flag.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.shaker.model.ScriptStep;

public class ShakerEnvironment {
    private static boolean initialized = false;

    public static synchronized void setup() {
        if (!initialized) {
            BuiltinsLoader.load();
            ScriptStep.loadClass();
            initialized = true;
        }
    }
}
