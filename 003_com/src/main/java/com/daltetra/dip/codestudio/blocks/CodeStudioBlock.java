/*
 * Models one block of a template as a type string plus a params object whose concrete class
 * depends on the type. The Gson deserializer registered here reads the type first and asks
 * CodeStudioBlockRegistry for the params class. The registry must therefore hold the block metas
 * before templates are read, or params stay unfilled.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.apache.log4j.Logger;

public class CodeStudioBlock {
    public String type;
    public CodeStudioBlockParams params;

    public CodeStudioBlock() {}

    public CodeStudioBlock(CodeStudioBlock other) {
        type = other.type;
        params = JSON.deepCopy(other.params);
    }

    /**
     * A missing params object yields a fresh default instance of the requested class. A params
     * object of another class makes cast throw ClassCastException, and a reflection failure
     * returns null.
     */
    public <T extends CodeStudioBlockParams> T getParamsAs(Class<T> clazz) {
        try {
            return params == null ? clazz.getDeclaredConstructor().newInstance() : clazz.cast(params);
        } catch (ReflectiveOperationException e) {
            logger.warn("Unable to create empty params object", e);
            return null;
        }
    }

    private static Logger logger = Logger.getLogger("dip.codestudio.template");

    public static void registerAdapter() {
        JSON.registerAdapter(CodeStudioBlock.class, new JsonDeserializer<>() {
                public CodeStudioBlock deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                    final JsonObject jsonObj = json.getAsJsonObject();
                    final CodeStudioBlock codeStudioBlock = new CodeStudioBlock();
                
                    final JsonElement jsonType = jsonObj.get("type");
                    if (jsonType != null && !jsonType.isJsonNull()) {
                        codeStudioBlock.type = jsonType.getAsString();
                    }

                    final JsonElement jsonParams = jsonObj.get("params");
                    // Without params or a type, the block keeps null params.
                    if (jsonParams == null || jsonParams.isJsonNull() || codeStudioBlock.type == null) return codeStudioBlock;

                    // try to deserialize based on `type`
                    if (CodeStudioBlockRegistry.hasMeta(codeStudioBlock.type)) {
                        codeStudioBlock.params = ctx.deserialize(
                            jsonParams,
                            CodeStudioBlockRegistry.getMeta(codeStudioBlock.type).blockParamsClass()
                        );
                        return codeStudioBlock;
                    }
                    // An unregistered type keeps the block with its type but null params, logging
                    // an error instead of failing the read.
                    logger.error("Can't deserialize params for type " + codeStudioBlock.type);
                    return codeStudioBlock;
                }
        });
    }

    /**
     * Describes a block kind for display and template rules. The Boolean flags are nullable, and
     * isLocked true makes newTemplateInitialization add the block to every new template.
     */
    public static class CodeStudioBlockType {
        public String type;
        public String label;
        public String description;
        public String icon;
        public Boolean isUnique;
        public Boolean isLocked;
        public Boolean isAdvanced;
        public int uiDisplayPriority;
    }
}
