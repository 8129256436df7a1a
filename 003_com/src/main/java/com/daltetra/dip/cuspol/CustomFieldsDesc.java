/*
 * Holds one custom fields component as parsed from JSON: a list of field descriptors, each with a
 * rule that picks the object types it applies to, plus the component metadata and an optional
 * right panel tab name.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CustomFieldsDesc {

	public enum ApplyToObjectTypeMode { ALL, SOME, EXCLUDING };

	static class ApplyToObjectType {
		ApplyToObjectTypeMode mode;
		List<String> excludedObjectTypes;
		List<String> includedObjectTypes;
	}
	
	static class CustomField {
		ApplyToObjectType applyToObjects;
		
		ParamDesc field;
	}
	
	public List<CustomField> customFields = new ArrayList<>();

	public DkuComponentMetadata meta = new DkuComponentMetadata();
	
	public String paramsPythonSetup;
	
	public @Nullable String rightPanelTabName;
}
