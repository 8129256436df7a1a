/*
 * Describes a drill hierarchy: ordered dimensions, with level marking the current one and
 * per-level selections and filter ids.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UIModel
public class HierarchyDef {
    public String name;
    public List<DimensionDef> dimensions = new ArrayList<>();

    public int level;
    public Map<Integer, String> selectedValues = new HashMap<>();
    public Map<Integer, String> filterIds = new HashMap<>();
    public Map<Integer, String[]> nativeDrillFilterIds = new HashMap<>();
    public String id;

    /**
     * Throws when level is outside the list, for example level 2 with two dimensions.
     */
    public DimensionDef getCurrentDimension() {
        return dimensions.get(level);
    }
    
}
