package com.daltetra.dip.plugins.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Display information for a plugin: label, description, author, icon, license, link, tags,
 * categories, support level, deprecation flag, sections and provider.
 */
public class PluginDisplayMetadata {
    public String label;
    public String description;
    public String author;
    /**
     * Used unless another icon is set.
     */
    public String icon = "icon-puzzle-piece";
    public String licenseInfo;
    public String url;

    public List<String> tags = new ArrayList<>();
    public String category;
    public String recipesCategory;
    public String supportLevel;

    public boolean deprecated = false;

    public List<String> sections = new ArrayList<>();

    public String provider;
}
