/*
 * Applies a list of path/expression overrides to any object. The object is serialized to a JSON
 * tree, the node at each dotted path (with [n] array indexes) is replaced by its expanded
 * expression, and the tree is deserialized into the requested class. chunkify splits a path into
 * name and index chunks. findRecInObj and findRecInArr walk those chunks recursively and return a
 * TreeLoc naming the parent and slot. overrideObject chooses how to convert the expanded string
 * from the type of the value currently in that slot. Overrides run in list order, so a later
 * override on the same path wins.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This object can apply an override table to any object.   It will
 * search the object by its JSON tree using a dot format.
 */
public class OverrideTable {
    
    public static class Override {
        public String path;
        public String expr;
    }
    
    public void addOverride(String path, String expr) {
        Override o = new Override();
        o.path = path;
        o.expr = expr;
        this.overrides.add(o);
    }
    
    public List<Override> overrides = new ArrayList<>();
    
    /**
     * Exactly one parent is set: parentObj together with objKey for an object slot, or parrentArr
     * together with arrIndex for an array slot. valueElt is the value currently in that slot.
     */
    static class TreeLoc {
        JsonObject parentObj;
        JsonArray parrentArr;
        int arrIndex;
        String objKey;
        
        JsonElement valueElt;
    }
    /**
     * Splits a path into chunks, for example "a.b[2].c" into ["a","b","[2]","c"]. The segment
     * "b[2]" splits on '[' into "b" and "2]", and the second part gets its "[" back.
     */
    private List<String> chunkify(String path) {
        String[] chunks = StringUtils.split(path, ".");
        List<String> out = new ArrayList<String>();
        for (String chunk : chunks) {
            if(chunk.contains("[")) {
                String[] parts = StringUtils.split(chunk, '[');
                out.add(parts[0]);
                out.add("["+parts[1]);
            } else {
                out.add(chunk);
            }
        }
        return out;
    }
    
    protected TreeLoc findRecInObj(List<String> chunks, JsonObject cur) {
        String localPath = chunks.get(0);
        assert (!StringUtils.isBlank(localPath));
        boolean hasMore = chunks.size() > 1;
        
        JsonElement elt = cur.get(localPath);
        // Only the last chunk may name a missing key. A missing intermediate key cannot be walked
        // through.
        if(elt == null && hasMore) {
            throw new IllegalArgumentException("Failed to override, did not find : " + localPath + " in " + cur);
        }
        if(elt == null) {
            // Allow for blank overrides of no-existing parts
            cur.addProperty(localPath, "");
            elt = cur.get(localPath);
        }
        
        if(hasMore) {
            if(elt.isJsonObject()){
                return findRecInObj(chunks.subList(1, chunks.size()),elt.getAsJsonObject());
            }else {
                // Any non-object value here is read as an array, so a primitive in the middle of
                // the path makes getAsJsonArray throw IllegalStateException.
                return findRecInArr(chunks.subList(1, chunks.size()),elt.getAsJsonArray());
            }
        } else {
            TreeLoc tl = new TreeLoc();
            tl.parentObj = cur;
            tl.objKey = localPath;
            tl.valueElt = elt;
            return tl;
        }
    }
    
    protected TreeLoc findRecInArr(List<String> chunks, JsonArray cur) {
        String localPath = chunks.get(0);
        boolean hasMore = chunks.size() > 1;
        assert (!StringUtils.isBlank(localPath));
        if(!chunks.get(0).startsWith("[")) {
            throw ErrorContext.iae("Failed to override, expected an array element but got " + localPath + " for " + cur);
        }
        int idx = 0;
        try {
            // Strips the brackets, so "[3]" gives 3. Any non-integer text is reported as an
            // invalid chunk.
            idx = Integer.parseInt(StringUtils.remove(StringUtils.remove(chunks.get(0),'['), ']'));
        } catch(Exception e) {
            throw ErrorContext.iae("Failed to override, invalid chunk in expression: " + chunks.get(0));
        }
        if(idx >= cur.size()) {
            throw new IllegalArgumentException("Failed to override, index " + idx + " is invalid in " + cur);
        }
        JsonElement elt = cur.get(idx);
        if(hasMore) {
            if(elt.isJsonObject()) {
                return findRecInObj(chunks.subList(1, chunks.size()), elt.getAsJsonObject());
            } else {
                return findRecInArr(chunks.subList(1, chunks.size()), elt.getAsJsonArray());
            }
        } else {
            TreeLoc tl = new TreeLoc();
            tl.parrentArr = cur;
            tl.arrIndex = idx;
            tl.valueElt  = elt;
            return tl;
        }
    }
    
    public <T> T overrideObject(VariablesContext context, Object obj, Class<T> clazz) {
        // The edits go to a freshly parsed tree; obj itself is only serialized and is never
        // modified.
        JsonObject jsonObj = JSON.parse(JSON.json(obj), JsonObject.class);
        
        for (Override override : overrides) {
            TreeLoc tl = findRecInObj(chunkify(override.path), jsonObj);
            if(tl.valueElt.isJsonPrimitive() && tl.valueElt.getAsJsonPrimitive().isBoolean()) {
                if(tl.parentObj != null) {
                    // A boolean target receives the expanded text as a string primitive, not as a
                    // JSON boolean.
                    tl.parentObj.addProperty(tl.objKey, context.getAsString(override.expr));
                } else {
                    tl.parrentArr.set(tl.arrIndex, new JsonPrimitive(context.getAsString(override.expr)));
                }
            } else if(tl.valueElt.isJsonPrimitive() && tl.valueElt.getAsJsonPrimitive().isNumber()) {
                if(tl.parentObj != null) {
                    // Numeric targets accept any decimal number, e.g. "1.5" for a double field.
                    tl.parentObj.addProperty(tl.objKey, new BigDecimal(context.getAsString(override.expr)));
                } else {
                    tl.parrentArr.set(tl.arrIndex, new JsonPrimitive(new BigDecimal(context.getAsString(override.expr))));
                }
            } else if (tl.valueElt.isJsonPrimitive()) {
                if(tl.parentObj != null) {
                    tl.parentObj.addProperty(tl.objKey, context.getAsString(override.expr));
                } else {
                    tl.parrentArr.set(tl.arrIndex, new JsonPrimitive(context.getAsString(override.expr)));
                }
            } else if (tl.valueElt.isJsonArray()) {
                String ret = context.getAsString(override.expr);
                // The expression must expand to JSON array text such as "[1,2]".
                JsonArray arr = JSON.parse(ret, JsonArray.class);
                if(tl.parentObj != null) {
                    tl.parentObj.add(tl.objKey, arr);
                } else {
                    tl.parrentArr.set(tl.arrIndex, arr);
                }
            } else if (tl.valueElt.isJsonObject()) {
                String ret = context.getAsString(override.expr);
                // The expression must expand to JSON object text, which replaces the whole
                // subobject.
                JsonObject newObj = JSON.parse(ret, JsonObject.class);
                if(tl.parentObj != null) {
                    tl.parentObj.add(tl.objKey, newObj);
                } else {
                    tl.parrentArr.set(tl.arrIndex, newObj);
                }
            } else {
                // A JSON-null target reaches this branch, so a field that currently holds null
                // cannot be overridden.
                throw ErrorContext.iae("Don't know how to override property '" + override.path + "' of type: " + tl.valueElt.getClass());
            }
        }
        if(logger.isTraceEnabled()) {
            logger.trace("Expanded:" + jsonObj.toString());
        }
        // The edited tree is serialized and parsed again as clazz to produce the returned object.
        return JSON.parse(jsonObj.toString(), clazz);
    }
    
    private static Logger logger = Logger.getLogger("dku.variables");
}
