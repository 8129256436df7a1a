/*
 * Holds the data shown for one feature group: its usages, project name, whether project access
 * requests are enabled, and per-key sets of named, typed inputs and outputs. The constructor fills
 * everything except the dataset info, which is attached later through its setter.
 */
package com.daltetra.dip.featurestore;

import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Map;
import java.util.Set;

@UIModel
public class FeatureGroupDetails {
    Usages usages;
    NavigatorService.DatasetFullInfo datasetFullInfo;
    String projectName;
    boolean projectAccessRequestEnabled;
    Map<String, Set<ComputableByType>> splitInputsByType;
    Map<String, Set<ComputableByType>> splitOutputsByType;

    /**
     * Pairs a name with a type string. Equality is not overridden, so a Set of these holds two
     * entries with the same name and type if they are separate objects.
     */
    public static class ComputableByType {
        public String name;
        public String type;

        public ComputableByType(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public FeatureGroupDetails(Usages usages, String projectName, boolean projectAccessRequestEnabled, 
                               Map<String, Set<ComputableByType>> splitInputsByType, Map<String, Set<ComputableByType>> splitOutputsByType) {
        this.usages = usages;
        this.projectName = projectName;
        this.projectAccessRequestEnabled = projectAccessRequestEnabled;
        this.splitInputsByType = splitInputsByType;
        this.splitOutputsByType = splitOutputsByType;
    }
    /**
     * The constructor does not set datasetFullInfo, so it stays null until this is called.
     */
    public void setDatasetFullInfo(NavigatorService.DatasetFullInfo datasetFullInfo) {
        this.datasetFullInfo = datasetFullInfo;
    }
}
