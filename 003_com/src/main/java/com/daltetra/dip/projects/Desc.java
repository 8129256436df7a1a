/*
 * Holds public mutable fields describing one project offering: its kind (tutorial, sample or
 * industry solution), how its archive is obtained, which instance kinds can use it, its display
 * texts, image, download, preview and documentation URLs, expected completion time and store
 * version.
 */
package com.daltetra.dip.projects;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class Desc
{
    public static enum Type {
        TUTORIAL,
        SAMPLE,
        INDUSTRY_SOLUTION;
    }
    
    public static enum ArchiveType {
        BUILTIN,
        PLUGIN,
        FETCH;
    }
    
    public static enum InstanceSupportType {
    	ALL("all"),
    	SELF_MANAGED("self-managed"),
    	CLOUD("cloud");
    	
    	/**
    	 * Lowercase hyphenated form of each constant, which differs from the constant's name(),
    	 * for example "self-managed" for SELF_MANAGED.
    	 */
    	public final String value; 
    	
    	InstanceSupportType(String v) {
    		this.value = v;
    	}
    }
    
    public String id;
    public String sectionName;
    public List<String> solutionCategories;
    public List<String> solutionType;
    public List<String> solutionLineOfBusiness;
    public String name;
    public String description;
    public String long_description;
    public @Nullable String flagRelease, flagMaxDate;
    public ArchiveType archiveType;
    /**
     * Defaults to ALL, so a descriptor that never sets this field is treated as usable on every
     * instance kind.
     */
    public InstanceSupportType supportedInstanceType = InstanceSupportType.ALL;
    public String pluginId;

    //Download, Preview  and Documentation URL
    public String downloadURL, previewURL, documentationURL;

    public Type type;

    public int completionTimeMinutes;
    public String imageURL;

    public String storeVersion;
}
