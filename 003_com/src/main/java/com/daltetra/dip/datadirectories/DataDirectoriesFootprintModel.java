/*
 * Describes a disk-footprint report as a tree of Size counters: the datadir, its projects, code
 * envs and plugins, and below them per-category SizeWithLocation nodes. computeTotals walks the
 * public fields by reflection and adds every child's counters into its parent, bottom-up.
 * trimToSummary then removes locations, file names and child nodes, so it has to run after
 * computeTotals, since it nulls the children whose counters would otherwise be summed.
 */
package com.daltetra.dip.datadirectories;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataDirectoriesFootprintModel {
    private static DKULogger logger = DKULogger.getLogger("dku.directories-footprint.model"); 
    
    public static class Size implements Serializable {
        public long size;
        public int nbFiles;
        public int nbFolders;
        public int nbErrors;

        /**
         * Adds all four counters of another node into this one.
         */
        public void add(Size other) {
            this.size += other.size;
            this.nbFiles += other.nbFiles;
            this.nbFolders += other.nbFolders;
            this.nbErrors += other.nbErrors;
        }

        /**
         * A 100-byte file adds 100 to size and 1 to nbFiles. A folder adds only 1 to nbFolders. An
         * error adds only 1 to nbErrors, and its size is ignored whether it is a file or a folder.
         */
        public void add(long fileSize, boolean isFolder, boolean hasError) {
            this.size += (hasError || isFolder ? 0: fileSize);
            this.nbFiles += hasError || isFolder ? 0: 1;
            this.nbFolders += hasError || !isFolder ? 0: 1;
            this.nbErrors += hasError ? 1: 0;
        }
    }
    
    /**
     * The set is created on the first non-null location, so it stays null when no location was
     * ever added; a repeated location is stored once.
     */
    public static class SizeWithLocation extends Size {
        public Set<String> locations;
        
        public void addLocation(String location) {
            if (location != null) {
                if (locations == null) {
                    locations = new HashSet<>();
                }
                locations.add(location);
            }
        }
    }
    
    /**
     * A node whose own counters become the sum of its items once computeTotals has run.
     */
    public static class Sizes<T extends Size> extends Size {
        public final List<T> items;
        
        public Sizes() {
            this.items = new ArrayList<>();
        }
        
        /**
         * Keeps the given list itself rather than a copy.
         */
        public Sizes(List<T> items) {
            this.items = items;
        }
        
        /**
         * The single-item list is an ImmutableList, so items cannot be added to a Sizes built this
         * way.
         */
        public static <T extends Size> Sizes<T> of(T item) {
            return new Sizes<>(ImmutableList.of(item));
        }
    }
    
    public static class UnknownFiles extends Size {
        public List<String> names = new ArrayList<>();
    }

    /**
     * files holds the detail of the unknown entries; trimToSummary drops it.
     */
    public static class UnknownData extends Size {
        public String path;
        public boolean folder;
        public UnknownFiles files;
    }
    
    public static class CodeEnvFootprint extends SizeWithLocation {
        public String name;
        public String language;
    }

    public static class PluginFootprint extends SizeWithLocation {
        public String name;
        public String type;
    }

    /**
     * Marker interface with no methods, shared by the project and datadir footprints.
     */
    interface GenericFootprint {}
    
    /**
     * Each category field left null is skipped by computeTotals and adds nothing to the project
     * totals.
     */
    public static class ProjectFootprint extends Size implements GenericFootprint {
        public String projectKey;
        public SizeWithLocation config;
        public SizeWithLocation git;
        public SizeWithLocation preparedBundles;
        public SizeWithLocation importedBundles;
        public SizeWithLocation jobs;
        public SizeWithLocation scenarios;
        public SizeWithLocation continuousActivities;
        public SizeWithLocation uploadedDatasets;
        public SizeWithLocation managedDatasets;
        public SizeWithLocation managedFolders;
        
        public SizeWithLocation datasetResources;
        public SizeWithLocation dkuWorkdirs;
        public SizeWithLocation shakerFullPivot;
        public SizeWithLocation shakerSamples;
        public SizeWithLocation libResources;
        public SizeWithLocation codeStudioResources;
        
        public SizeWithLocation analysis;
        public SizeWithLocation savedModels;
        public SizeWithLocation modelEvaluationStores;
        public SizeWithLocation insights;
        public SizeWithLocation apiNodePackages;
        public SizeWithLocation wikiAttachments;
        public SizeWithLocation codeReports;
        public SizeWithLocation agentTools;
        public SizeWithLocation agentSkills;
        public SizeWithLocation agentMetrics;
        public SizeWithLocation aiAssistants;
        public SizeWithLocation promptStudios;
        public SizeWithLocation pythonGuardrails;
        public SizeWithLocation webApps;
        public SizeWithLocation thumbnails;
        public SizeWithLocation notebooks;
        public SizeWithLocation notebookResults;
        public SizeWithLocation knowledgeBanks;
        public SizeWithLocation mergeRequests;
        public SizeWithLocation projectDeployer;
        public SizeWithLocation codeStudios;
        public SizeWithLocation projectStandards;
        public SizeWithLocation workloadFolders;

        public SizeWithLocation docportal;
        public SizeWithLocation documentTemplating;
    }
    
    /**
     * unknown collects the data that fitted none of the named categories.
     */
    public static class DatadirFootprint extends Size implements GenericFootprint {
        public Sizes<ProjectFootprint> projects;
        public Sizes<ProjectFootprint> orphanProjects;
        public Sizes<CodeEnvFootprint> codeEnvs;
        public Sizes<PluginFootprint> plugins;
        
        public SizeWithLocation globalConfig;
        public SizeWithLocation git;
        public SizeWithLocation tmp;
        public SizeWithLocation privtmp;
        public SizeWithLocation uiftmp;
        public SizeWithLocation bin;
        public SizeWithLocation migrationBackups;
        public SizeWithLocation run;
        public SizeWithLocation pyenv;
        public SizeWithLocation runtimeDatabases;
        public SizeWithLocation installSupport;
        public SizeWithLocation dataCatalog;
        public SizeWithLocation enterpriseAssetLibrary;
        public SizeWithLocation costLimiting;
        public SizeWithLocation resources;
        public SizeWithLocation exports;
        public SizeWithLocation diagnosis;
        public SizeWithLocation clusters;
        public SizeWithLocation globalFiles;
        public SizeWithLocation local;
        public SizeWithLocation story;
        public SizeWithLocation bundleActivationBackups;
        public SizeWithLocation RLib;
        public SizeWithLocation apiDeployer;
        public SizeWithLocation projectDeployer;
        public SizeWithLocation unifiedMonitoring;
        public SizeWithLocation jupyterRun;
        public SizeWithLocation featuresUsage;
        public SizeWithLocation codeStudioTemplates;
        public SizeWithLocation modelCache;
        public SizeWithLocation popularDatasets;
        public SizeWithLocation timelines;
        public SizeWithLocation caches;
        public SizeWithLocation lib;
        public SizeWithLocation docportal;
        public SizeWithLocation workspaces;
        public SizeWithLocation stories;
        public SizeWithLocation businessApps;
        public SizeWithLocation semanticModels;
        public Sizes<UnknownData> unknown; 
    }

    /**
     * getFields returns public fields, inherited ones included; the counters themselves are
     * primitives, so only child nodes match. For a project with config of 10 bytes and git of 5
     * bytes, each child is totalled first and the project then gains 15 bytes. Null fields fail
     * instanceof and are skipped.
     */
    public static void computeTotals(Size size) {
        for (Field field: size.getClass().getFields()) {
            try {
                Object val = field.get(size);
                if (val instanceof Sizes<?>) {
                    // Each item is totalled and added into the list node, and the list total is
                    // then added into the parent.
                    Sizes<? extends Size> list = (Sizes<?>) val;
                    for (Size elem: list.items) {
                        computeTotals(elem);
                        list.add(elem);
                    }
                    size.add(list);
                } else if (val instanceof Size) {
                    computeTotals((Size) val);
                    size.add((Size) val);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is left out of the totals, and the others are still
                // summed.
                logger.warn("Unable to summarize " + field.getName() + ", ignoring. " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }
    
    /**
     * Removes the detail but keeps the counters. It must run after computeTotals, because it nulls
     * the child nodes whose counters that method sums.
     */
    public static void trimToSummary(Size size) {
        if (size instanceof SizeWithLocation) {
            ((SizeWithLocation)size).locations = null;
        }

        // Items are only trimmed here when a Sizes node is passed in directly; when reached
        // through a parent field, the whole list is nulled by the loop below.
        if (size instanceof Sizes) {
            Sizes<?> list = (Sizes<?>) size;
            for (Size elem: list.items) {
                trimToSummary(elem);
            }
        }
        if (size instanceof UnknownData) {
            ((UnknownData)size).files = null;
        }
        
        // Sets every public field that holds a node, Sizes ones included, to null, so only the
        // counters of the node passed in remain. items is a List, not a node, so it is kept.
        for (Field field: size.getClass().getFields()) {
            try {
                Object val = field.get(size);
                if (val instanceof Size) {
                    field.set(size, null);
                }
            } catch (IllegalAccessException e) {
                logger.warn("Unable to trim " + field.getName() + ", ignoring. " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }
}
