/*
 * Keeps two name-to-object tables, one for functions and one for controls, which a Parser consults
 * by exact name when it builds calls. A subclass fills them in registerFunctions. registerFunction
 * also records the reverse name in a map shared by every registry, and getFunctionName reads that
 * map. Both tables keep registration order. The methods that walk them lock the synchronized map,
 * because the map's own locking covers single calls only.
 */
package com.google.refine.grel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the names used in formulas to functions and controls. Subclasses fill it in
 * registerFunctions.
 */
public abstract class ControlFunctionRegistry {

    /**
     * Name of every registered function instance, across all registries, so that a function can
     * name itself in its error messages.
     */
    private static final Map<Function, String> functionNames = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Map<String, Function> functionTable = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Control> controlTable = Collections.synchronizedMap(new LinkedHashMap<>());

    public abstract void registerFunctions();

    public void registerFunction(String name, Function f) {
        functionTable.put(name, f);
        // The shared map is keyed by instance identity. Two instances of one class keep separate
        // names, while one instance registered twice keeps only the last name.
        functionNames.put(f, name);
    }

    public void registerControl(String name, Control c) {
        controlTable.put(name, c);
    }

    public Function getFunction(String name) {
        return functionTable.get(name);
    }

    public Control getControl(String name) {
        return controlTable.get(name);
    }

    public static String getFunctionName(Function f) {
        return functionNames.get(f);
    }

    public String getControlName(Control c) {
        synchronized (controlTable) {
            // This is a linear identity scan that returns the first name registered for that
            // control.
            for (Map.Entry<String, Control> e : controlTable.entrySet()) {
                if (e.getValue() == c) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    public Set<Map.Entry<String, Function>> getFunctionMapping() {
        synchronized (functionTable) {
            // Returns a copy, so callers can iterate without holding the lock and never see later
            // registrations.
            return new LinkedHashMap<>(functionTable).entrySet();
        }
    }

    public Set<Map.Entry<String, Control>> getControlMapping() {
        synchronized (controlTable) {
            return new LinkedHashMap<>(controlTable).entrySet();
        }
    }

    /**
     * Names of all functions then all controls.
     */
    public List<String> listFunctionAndControlNames() {
        List<String> names = new ArrayList<>();
        synchronized (functionTable) {
            names.addAll(functionTable.keySet());
        }
        synchronized (controlTable) {
            names.addAll(controlTable.keySet());
        }
        return names;
    }
}
