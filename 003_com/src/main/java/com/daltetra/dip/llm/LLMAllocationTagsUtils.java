/*
 * Copies cost-allocation data from an LLM query context onto a ComputeResourceUsage as allocation
 * tags. A null context adds nothing. Each of the three context keys is optional, and a value of
 * the wrong JSON type is skipped without error.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LLMAllocationTagsUtils {
    public static final String DKU_ALLOCATION_TAGS_CONTEXT_KEY = "dkuAllocationTags";

    public static void addAllocationTagsToCRU(LLMClient.SingleCompletionQuery query, ComputeResourceUsage cru) {
        addAllocationTagsToCRU(query.context, cru);
    }

    // Copies the allocation tags, the "on behalf of" user and the LLM Mesh call chain
    // found in the query context onto the resource usage
    public static void addAllocationTagsToCRU(JsonObject queryContext, ComputeResourceUsage cru) {
        if (queryContext == null) {
            return;
        }

        if (queryContext.has(DKU_ALLOCATION_TAGS_CONTEXT_KEY)) {
            JsonElement allocationTagsElem = queryContext.get(DKU_ALLOCATION_TAGS_CONTEXT_KEY);
            // Only a JSON object is used; each of its entries becomes a tag under the entry's own
            // key, with the JSON value passed as it is.
            if (allocationTagsElem.isJsonObject()) {
                JsonObject allocationTags = allocationTagsElem.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : allocationTags.entrySet()) {
                    cru.withAllocationTag(entry.getKey(), entry.getValue());
                }
            }
        }

        if (queryContext.has("dkuOnBehalfOf")) {
            String onBehalfOf = JsonUtils.getStringMemberOrNull(queryContext, "dkuOnBehalfOf");
            // A missing or blank value adds no tag.
            if (!StringUtils.isBlank(onBehalfOf)) {
                cru.withAllocationTag("DKUOnBehalfOf", onBehalfOf);
            }
        }

        if (queryContext.has("dkuLLMMeshVia")) {
            JsonElement viaElem = queryContext.get("dkuLLMMeshVia");
            if (viaElem.isJsonArray()) {
                JsonArray viaArray = viaElem.getAsJsonArray();
                // An empty array adds no tag; a non-empty one is passed whole as the tag value.
                if (!viaArray.isEmpty()) {
                    cru.withAllocationTag("DKULLMMeshVia", viaArray);
                }
            }
        }
    }
}
