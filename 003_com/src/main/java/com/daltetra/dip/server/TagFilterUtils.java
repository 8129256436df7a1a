/*
 * Decides whether an element's tags pass a filter of the form (A || B) && !C && !D. TagFilter
 * keeps the required and forbidden lists for JSON, plus transient set copies that only the
 * Deserializer fills. matches reads only those sets, so a TagFilter whose lists were filled in
 * code rather than parsed matches everything.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TagFilterUtils {
    // logic is "(A || B) && !C && !D"
    public static class TagFilter {
        public List<String> orRequired = new ArrayList<>();
        public List<String> orForbidden = new ArrayList<>();

        /**
         * Lookup copies of the two lists, left out of serialization.
         */
        transient Set<String> orRequiredSet = new HashSet<>();
        transient Set<String> orForbiddenSte = new HashSet<>();
        static {
            // Registers the Deserializer with JSON once, when TagFilter is initialized.
            JSON.registerAdapter(TagFilter.class, new Deserializer());
        }

        private static class Deserializer implements JsonDeserializer<TagFilter> {
            @Override
            public TagFilter deserialize(JsonElement jsonElement, Type scriptType,
                                              JsonDeserializationContext ctx) throws JsonParseException
            {
                TagFilter ret = new TagFilter();
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // An absent key keeps the empty default list.
                if(jsonObj.has("orRequired")) {
                    ret.orRequired = (List) ctx.deserialize(jsonObj.get("orRequired"), List.class);
                }
                if(jsonObj.has("orForbidden")) {
                    ret.orForbidden = (List) ctx.deserialize(jsonObj.get("orForbidden"), List.class);
                }
                // Fills the sets that matches consults; duplicate entries collapse here.
                for(String e : ret.orForbidden) {
                    ret.orForbiddenSte.add(e);
                }
                for(String e : ret.orRequired) {
                    ret.orRequiredSet.add(e);
                }
                return ret;
            }
        }
    }

    public static boolean matches(TagFilter filter, Collection<String> elementTags) {
        // we return true if
        // - no OR required
        // - one tag matches an OR required
        // and we return false if there is a forbidden tag
        if(filter == null) {
            return true;
        }
        // An empty filter accepts everything, including an element with no tags.
        if(filter.orRequiredSet.size() == 0 && filter.orForbiddenSte.size() == 0) {
            return true;
        }

        boolean matchesOneOfRequired = false;
        if (elementTags != null) {
            for (String tag : elementTags) {
                // A forbidden tag rejects at once, even when another tag matched a required one;
                // e.g. required [a], forbidden [b], tags [a, b] gives false.
                if (filter.orForbiddenSte.contains(tag)) {
                    return false;
                }
                if (filter.orRequiredSet.contains(tag)) {
                    matchesOneOfRequired = true;
                }
            }
        }
        if(matchesOneOfRequired) {
            return true;
        }
        // With only forbidden tags configured, an element that gets here has none of them and
        // passes; e.g. forbidden [b], tags null gives true.
        if(filter.orRequiredSet.size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean matches(TagFilter filter, TaggableObjectsService.TaggableObject object) {
        return matches(filter, object.tags);
    }

    static Logger logger = Logger.getLogger("dku.tags");
}
