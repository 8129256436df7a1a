/*
 * Identifies a plugin by id and version and carries its display metadata; visitors receive the
 * descriptor itself.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.gh.core.visitors.IPluginDescVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PluginDesc {

    public String id;
    public String version;
    public PluginMetadata meta;

    public void accept(IPluginDescVisitor visitor) {
        visitor.visit(this);
    }

    public static class PluginMetadata {
        public  String label;
        public  String description;
        public  String author;
        public  @Nullable String icon;
        public  @Nullable String url;
        public  @Nullable String licenseInfo;
        /**
         * Starts as an empty list, so tags are non-null unless replaced.
         */
        public  List<String> tags = new ArrayList<>();

        public PluginMetadata() {
        }
    }
}
