/*
 * Keeps a process-wide static registry of check specifications keyed by element type, touched only
 * from synchronized static methods so registration and lookup can run on different threads.
 * Callers register or deregister entries and resolve a check's checkElementType to its metadata.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Provides the metadata of available project standards check specifications (e.g. builtin, plugin or custom) */
public class ProjectStandardsConfigurableCheckRegistry {

    // Keyed by element type, kept in registration order
    private static final Map<String, ProjectStandardsCheckSpecMeta> availableCheckSpecs = Maps.newLinkedHashMap();

    /**
     * Returns a snapshot copy in registration order, so later registrations do not change a list
     * already handed out.
     */
    public static synchronized List<ProjectStandardsCheckSpecMeta> getAllMeta() {
        return new ArrayList<>(availableCheckSpecs.values());
    }

    public static ProjectStandardsCheckSpecMeta getMeta(ProjectStandardsCheck check) {
        return getMeta(check.checkElementType);
    }

    /**
     * An unregistered type, including null, fails with the exception built by ErrorContext.iaef
     * instead of returning null.
     */
    public static synchronized ProjectStandardsCheckSpecMeta getMeta(String type) {
        ProjectStandardsCheckSpecMeta r = availableCheckSpecs.get(type);
        if (r == null) {
            throw ErrorContext.iaef("Project standards check spec does not exist: '%s'.", type);
        }
        return r;
    }

    /**
     * Registering an element type again replaces the earlier entry but keeps its original position
     * in iteration order.
     */
    public static synchronized void register(ProjectStandardsCheckSpecMeta meta) {
        availableCheckSpecs.put(meta.getElementType(), meta);
    }

    public static synchronized void deregister(String type) {
        availableCheckSpecs.remove(type);
    }
}
