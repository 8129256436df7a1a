/*
 * An ArrayList of CloudTag with chained appends, lookup by key, and conversion to and from a flat
 * JSON object of string keys to string values. The list may hold several tags with one key: getTag
 * returns the first, deduplicate keeps the last, and asMap throws on any repeat, so deduplicate
 * before asMap.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * List of cloud tags, with extra methods to manage tags.
 */
public class CloudTagList extends ArrayList<CloudTag> {

    private static final long serialVersionUID = 8683452581122892189L;

    public CloudTagList with(String name, String value) {
        add(new CloudTag(name, value));
        return this;
    }

    public CloudTagList with(Collection<CloudTag> tags) {
        if (tags != null)
            addAll(tags);
        return this;
    }

    public CloudTag getTag(String name) {
        if (name != null) {
            for (CloudTag cloudTag : this)
                if (name.equals(cloudTag.key))
                    return cloudTag;
        }
        return null;
    }

    public boolean hasTag(String name) {
        return getTag(name) != null;
    }

    /**
     * Null or text not starting with '{' gives an empty list instead of an error; keys are sorted
     * for a stable order, so {"b":"2","a":"1"} gives a then b, and null values become "" through
     * the CloudTag constructor.
     */
    public static CloudTagList fromJSON(String json) {
        if (json == null || !json.startsWith("{"))
            return new CloudTagList();
        else {
            Map<String,String> map = JSON.parseToMap(json);
            List<String> keys = new ArrayList<String>(map.keySet());
            Collections.sort(keys);
            CloudTagList result = new CloudTagList();
            for (String key : keys) {
                result.add(new CloudTag(key, map.get(key)));
            }
            return result;
        }
    }

    public static String toJSON(CloudTagList cloudTagList){
        if (cloudTagList == null) return null;
        else {
            // Blank keys are dropped, a repeated key keeps the later value, and HashMap gives no
            // key order.
            Map<String, String> map = new HashMap<>();
            for (CloudTag tag : cloudTagList){
                if (StringUtils.isNotBlank(tag.key))
                    map.put(tag.key, StringUtils.defaultIfEmpty(tag.value, ""));
            }
            return JSON.json(map);
        }
    }

    /**
     * For [a=1, b=2, a=3] the reversed copy is [a=3, b=2, a=1], so the result is [a=3, b=2]: the
     * last value per key wins and the list comes out in reverse order.
     */
    public void deduplicate(){
        // Build a list in reverse order, to keep the last defined tag
        List<CloudTag> revlist = Lists.newArrayList(this);
        Collections.reverse(revlist);

        this.clear();
        for (CloudTag ct : revlist) {
            if (!this.hasTag(ct.key)) add(ct);
        }
    }

    public Map<String, String> asMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (CloudTag cloudTag : this) {
            if (result.containsKey(cloudTag.key)) {
                throw new IllegalStateException("Duplicate tag: " + cloudTag.key);
            }
            result.put(cloudTag.key, StringUtils.defaultIfEmpty(cloudTag.value, ""));
        }
        return result;
    }
}
