/*
 * Pairs an artifact id with named projection values; the map starts out empty.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

@UIModel
public class UIProjectedArtifact {
    public String artifactId;
    public Map<String, Object> projections = new HashMap<>();
}
