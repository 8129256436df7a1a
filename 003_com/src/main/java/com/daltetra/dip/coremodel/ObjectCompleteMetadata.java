package com.daltetra.dip.coremodel;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Overall container for all the metadata of a project object
 */
public class ObjectCompleteMetadata {
    /**
     * Nothing here is initialized, so every field may be null.
     */
    public String label;
	public String description;
	public Checklists checklists;
	public Set<String> tags;
	public ObjectCustomMetadata custom;
	public JsonObject customFields;
}
