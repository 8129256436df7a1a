/*
 * Keeps the current SmartLogTail in an inheritable thread-local, so threads started while a tail
 * is set see that same tail. Constructing an instance sets it, and close resets it to null for the
 * calling thread only.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;

/** 
 * Register a log tail that is used to log current logs 
 * */
public class CurrentSmartLogTail implements AutoCloseable {

    public CurrentSmartLogTail(SmartLogTail slt) {
        set(slt);
    }
    
    @Override
    public void close() throws Exception {
        clear();
    }

    /**
     * Child threads receive the parent's SmartLogTail object itself.
     */
    private static InheritableThreadLocal<SmartLogTail> itl = new InheritableThreadLocal<SmartLogTail>() {
        @Override
        public SmartLogTail childValue(SmartLogTail parent) {
            return parent;
        }
    };

    public static SmartLogTail get() {
        return itl.get();
    }

    public static void set(SmartLogTail slt) {
        itl.set(slt);
    }

    public static void clear() {
        itl.set(null);
    }

}
