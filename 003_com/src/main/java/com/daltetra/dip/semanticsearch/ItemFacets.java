/*
 * Holds one search item's facet values as public fields for the UI. The no-argument constructor
 * leaves tag as an empty list. The full constructor stores whatever list it is given, null
 * included.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class ItemFacets {
    /**
     * Whether the item belongs to a data collection.
     */
    public boolean isInDataCollection;
    public boolean partitioned;
    public String dataSteward, projectKey;
    /**
     * List.of() is immutable, so a default-built instance has a non-null tag list that throws
     * UnsupportedOperationException if code tries to add to it.
     */
    public List<String> tag = List.of();
    public String type;

    public ItemFacets() { }

    public ItemFacets(boolean isInDataCollection, boolean partitioned, String dataSteward, String projectKey, List<String> tag, String type) {
        this.isInDataCollection = isInDataCollection;
        this.partitioned = partitioned;
        this.dataSteward = dataSteward;
        this.projectKey = projectKey;
        this.tag = tag;
        this.type = type;
    }
}
