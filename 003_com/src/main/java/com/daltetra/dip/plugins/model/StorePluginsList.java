/*
 * Models a plugin store listing: plugins, each with display metadata, store version, download URL,
 * size, revisions, store flags and a content summary, plus named sections.
 */
package com.daltetra.dip.plugins.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorePluginsList {
    public static class StorePlugin {
        public String id;
        
        public PluginDisplayMetadata meta;

        public String storeVersion;
        public String downloadURL;
        public long size;
        /**
         * Null until set, unlike storeFlags, which starts as an empty JSON object.
         */
        public Revision[] revisions;

        public JsonObject storeFlags = new JsonObject();
        
        /** Summary of the plugin's content */
        public ComputedPluginContent content;

        public static class Revision {
            public String version;

            public long releaseTime;
            public String releaseNotes;
        }
    }
    
    public static class Section {
        public String id;
        /**
         * Starts empty; keys and values are plain strings.
         */
        public Map<String, String> name = new HashMap<>();
    }

    public List<StorePlugin> items = new ArrayList<>();
    public List<Section> sections = new ArrayList<>();
}
