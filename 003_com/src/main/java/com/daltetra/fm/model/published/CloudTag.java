package com.daltetra.fm.model.published;

import org.apache.commons.lang.StringUtils;

/**
 * A key/value tag to put on cloud resources.
 */
public class CloudTag {
    public String key;
    public String value;

    public CloudTag(String key, String value){
        this.key = key;
        // A null or empty value becomes "". The key is kept as given, null included.
        this.value = StringUtils.defaultIfEmpty(value, "");
    }
}
