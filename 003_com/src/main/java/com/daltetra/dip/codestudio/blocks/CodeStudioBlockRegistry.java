/*
 * Static, process-wide map from block type to its meta, with every access synchronized.
 * Registering a type again replaces its meta but keeps its original position, since a
 * LinkedHashMap keeps insertion order.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class CodeStudioBlockRegistry {

    private final static Map<String, CodeStudioBlockMeta> library = Maps.newLinkedHashMap();

    public static CodeStudioBlockMeta getMeta(CodeStudioBlock codeStudioBlock) {
        return getMeta(codeStudioBlock.type);
    }

    public synchronized static CodeStudioBlockMeta getMeta(String type) {
        if (library.containsKey(type))  {
            return library.get(type);
        }
        // Unknown types throw rather than return null; callers check hasMeta first when a type may
        // be absent.
        throw UnavailableDSSObjectException.fromObjectTypeAndType("code_studio_block", type);
    }

    public static boolean hasMeta(CodeStudioBlock codeStudioBlock) {
        return hasMeta(codeStudioBlock.type);
    }

    public synchronized static boolean hasMeta(String type) {
        return library.containsKey(type);
    }

    public synchronized static Iterable<CodeStudioBlockMeta> getAllMeta() {
        // Returns a copy in registration order, so callers can iterate while other threads
        // register or deregister.
        return new ArrayList<>(library.values());
    }

    public synchronized static void register(CodeStudioBlockMeta meta) {
        library.put(meta.getType(), meta);
    }

    public synchronized static void deregister(String type) {
        library.remove(type);
    }

}
