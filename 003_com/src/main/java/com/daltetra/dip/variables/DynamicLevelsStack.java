/*
 * Keeps a per-thread stack of JsonObject variable levels. Callers push a level when entering a
 * scope and pop it when leaving. fill copies the current levels, bottom first, into a
 * HierarchicalVariablesContext, so the most recently pushed level has the highest priority there.
 * A thread started from a thread that holds a stack gets its own copy through childValue, so later
 * pushes or pops in either thread do not affect the other. Each static entry point creates the
 * calling thread's stack on first use.
 */
package com.daltetra.dip.variables;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DynamicLevelsStack {
    static ThreadLocal<DynamicLevelsStack> localStack = new InheritableThreadLocal<DynamicLevelsStack>() {
        @Override
        public DynamicLevelsStack childValue(DynamicLevelsStack parentValue) {
            return new DynamicLevelsStack(parentValue);
        }
    };
    
    public DynamicLevelsStack() {
        
    }
    
    public DynamicLevelsStack(DynamicLevelsStack parent) {
        levels.addAll(parent.levels);
    }
    
    private List<JsonObject> levels = new ArrayList<>();
    
    private void _pushLevel(JsonObject level) {
        levels.add(level);
    }
    private void _popLevel() {
        assert(levels.size() > 0);
        levels.remove(levels.size()-1);
    }
    
    private void _fill(HierarchicalVariablesContext hvc) {
        for (JsonObject level: levels) {
            hvc.addLevel(level);
        }
    }
    
    public static void pushLevel(JsonObject level) {
        if (localStack.get() == null) {
            localStack.set(new DynamicLevelsStack());
        }
        localStack.get()._pushLevel(level);
    }
    
    public static void popLevel() {
        if (localStack.get() == null) {
            localStack.set(new DynamicLevelsStack());
        }
        localStack.get()._popLevel();
    }
    
    public static void fill(HierarchicalVariablesContext hvc) {
        if (localStack.get() == null) {
            localStack.set(new DynamicLevelsStack());
        }
        localStack.get()._fill(hvc);
    }
    
    /**
     * close pops the last level, whichever level that is. Scopes should therefore close in reverse
     * order of opening, as try-with-resources does.
     */
    public static AutoCloseable withLevel(JsonObject level) {
        pushLevel(level);
        return new AutoCloseable() {
            public void close() throws IOException {
                popLevel();
            }
        };
    }
}
