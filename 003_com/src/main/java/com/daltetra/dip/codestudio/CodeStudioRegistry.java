/*
 * Holds a process-wide registry of CodeStudioMeta implementations, keyed by type string in a
 * static insertion-ordered map. Lookups, registration and listing are synchronized on the class.
 * register replaces any meta that already has the same type, getMeta throws for an unknown type,
 * and hasMeta lets callers check first. getAllMeta returns a copy, so later registrations do not
 * affect a list already handed out.
 */
package com.daltetra.dip.codestudio;

import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class CodeStudioRegistry {
    /**
     * A LinkedHashMap keeps registration order for getAllMeta; re-registering an existing type
     * replaces the value but keeps its original position.
     */
    private static final Map<String, CodeStudioMeta> library = Maps.newLinkedHashMap();

    public static CodeStudioMeta getMeta(CodeStudioTemplate codeStudioTemplate) {
        // Delegates on template.type, so a null template fails here with a NullPointerException
        // before any locking.
        return getMeta(codeStudioTemplate.type);
    }

    synchronized public static CodeStudioMeta getMeta(String type) {
        // containsKey and get run under the same lock, so a concurrent deregister cannot remove
        // the entry between the check and the read.
        if (library.containsKey(type)) {
            return library.get(type);
        } else {
            throw UnavailableDSSObjectException.fromObjectTypeAndType("code_studio_template", type);
        }
    }

    public static boolean hasMeta(CodeStudioTemplate codeStudioTemplate) {
        return hasMeta(codeStudioTemplate.type);
    }

    synchronized public static boolean hasMeta(String type) {
        return library.containsKey(type);
    }

    synchronized public static Iterable<CodeStudioMeta> getAllMeta()  {
        return new ArrayList<>(library.values());
    }

    synchronized public static void register(CodeStudioMeta meta) {
        library.put(meta.getType(), meta);
    }

    synchronized public static void deregister(String type) {
        library.remove(type);
    }
}
