/*
 * Loads custom fields components from plugin folders, validates them, and turns them into a map
 * from object type to field descriptors, which is then used to fill in default custom field
 * values. getCustomFieldsMap rebuilds that map from the loaded descriptors on every call. It takes
 * components in the order listed in general settings first, then any remaining ones.
 * getDefaultCustomFields and the two enrich methods read this map to add defaults. The map keys
 * are the names of the non-fake taggable types plus CONNECTION and COLUMN.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CustomFieldsService extends AbstractElementService<CustomFieldsDesc, LoadedCustomFieldsDesc> {
	

	@Override
	public String getFolderName() {
		return "custom-fields";
	}
	
	@Override
	public String getPrefix() {
		return "custom-fields";
	}

	@Override
	public Class<CustomFieldsDesc> getDescClass() {
		return CustomFieldsDesc.class;
	}

	@Override
	public Class<LoadedCustomFieldsDesc> getLoadedDescClass() {
		return LoadedCustomFieldsDesc.class;
	}

	@Override
	protected String getCodeExtension(LoadedCustomFieldsDesc desc) {
		return null;
	}

	/**
	 * Nothing to undo here, because load only parses the file and registers nothing elsewhere.
	 */
	@Override
	protected void removeElement(LoadedCustomFieldsDesc desc) {
	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// Only the element id goes into the type and the plugin id is not used, so element id foo
		// gives CustomFieldsfoo.
		return "CustomFields" + elementId;
	}

	@Override
	protected LoadedCustomFieldsDesc load(String elementType, String pluginId, String elementId, File file) throws IOException {
		return new LoadedCustomFieldsDesc(elementId, pluginId, elementType, JSON.parseFile(file, CustomFieldsDesc.class));
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomFieldsDesc desc) {
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				genericValidateMeta(desc.meta);
				
				// A missing or empty list is fatal. Otherwise each entry is checked, and only the
				// non-null descriptors are collected for the shared parameter checks below.
				if (desc.customFields == null || desc.customFields.size() == 0) {
					withFatal("No custom fields specified");
				} else {
					List<ParamDesc> fieldsParams = new ArrayList<>(desc.customFields.size());
					
					for (CustomFieldsDesc.CustomField f : desc.customFields) {
						// As the message says, a trailing comma in the JSON list yields a null
						// entry. It is reported and skipped, so the remaining fields are still
						// validated.
						if (f == null) {
							withFatal("Null custom field, make sure there is no trailing comma.");
						} else if (f.field == null) {
							withFatal("Custom field has no descriptor.");
						} else {
							fieldsParams.add(f.field);
						}
					}
					
					// Checks all collected descriptors together under this service's prefix; the
					// applyToObjects rules are not checked here.
					genericValidateParams(fieldsParams, CustomFieldsService.this.getPrefix(), false);
				}
				
				return messages;
			}
		}.validate();
	}

	
	/**
	 * Builds a fresh JSON object of default values for one object type, walking the components in
	 * map order; fields with no default are left out. JsonObject.add replaces an existing member,
	 * so when two components give a default for the same name the later one wins: A with owner=x
	 * followed by B with owner=y yields owner=y.
	 */
	public JsonObject getDefaultCustomFields(String objectType) {
		JsonObject ret = new JsonObject();
		for (PluginComponentCustomFields pccf : getCustomFieldsMap().get(objectType)) {
			for (ParamDesc customFieldDesc : pccf.customFields) {
				if (customFieldDesc.defaultValue != null) {
					ret.add(customFieldDesc.name, JSON.toJsonElement(customFieldDesc.defaultValue));
				}
			}
		}
		return ret;
	}
	
	/**
	 * If the object has no custom fields yet, it gets the full default set. Otherwise only names
	 * it lacks are filled and values already present are kept. In this branch the first component
	 * that gives a default for a name wins, because has() then skips later ones.
	 */
	public <T extends TaggableObjectsService.TaggableObject> void enrichWithDefaultCustomFieldsForTaggableObject(T t) {
		if (t.customFields == null) {
			t.customFields = getDefaultCustomFields(t.getTaggableType().name());
		} else {
			for (PluginComponentCustomFields pccf : getCustomFieldsMap().get(t.getTaggableType().name())) {
				for (ParamDesc customFieldDesc : pccf.customFields) {
					if (customFieldDesc.defaultValue != null && !t.customFields.has(customFieldDesc.name)) {
						t.customFields.add(customFieldDesc.name, JSON.toJsonElement(customFieldDesc.defaultValue));
					}
				}
			}
		}
	}
	

	/**
	 * Same filling as for taggable objects, keyed by the fixed CONNECTION entry of the custom
	 * fields map.
	 */
	public void enrichWithDefaultCustomFieldsForConnection(DSSConnection c) {
		if (c.customFields == null) {
			c.customFields = getDefaultCustomFields("CONNECTION");
		} else {
			for (PluginComponentCustomFields pccf : getCustomFieldsMap().get("CONNECTION")) {
				for (ParamDesc customFieldDesc : pccf.customFields) {
					if (customFieldDesc.defaultValue != null && !c.customFields.has(customFieldDesc.name)) {
						c.customFields.add(customFieldDesc.name, JSON.toJsonElement(customFieldDesc.defaultValue));
					}
				}
			}
		}
	}
	
	
	/**
	 * Holds one plugin component's fields for one object type. fillPluginComponent creates at most
	 * one of these per component per type and appends to its mutable customFields list, so a
	 * component appears once per type however many fields it has.
	 */
	public static class PluginComponentCustomFields {
		public final PluginComponentRef ref;
		public final DkuComponentMetadata meta;
		public final List<ParamDesc> customFields;
		public final @Nullable String rightPanelTabName;
		
		public PluginComponentCustomFields(PluginComponentRef ref, DkuComponentMetadata meta, List<ParamDesc> customFields, @Nullable String rightPanelTabName) {
			super();
			this.ref = ref;
			this.meta = meta;
			this.customFields = customFields;
			this.rightPanelTabName = rightPanelTabName;
		}
	}
	
	
	/**
	 * Adds each field of desc to every object type its applyToObjects rule selects. ALL picks
	 * every key, SOME picks only keys in includedObjectTypes, and EXCLUDING picks every key not in
	 * excludedObjectTypes. A null list picks nothing for SOME and everything for EXCLUDING. For
	 * example, EXCLUDING with excluded [COLUMN] adds the field to every key except COLUMN. A null
	 * desc, which comes from an ordered ref with no loaded component, is ignored.
	 */
	private void fillPluginComponent(PluginComponentRef ref, CustomFieldsDesc desc, Map<String, List<PluginComponentCustomFields>> newCustomFieldsMap) {
		if (desc == null) {
			return;
		}
		
		for (CustomFieldsDesc.CustomField cf : desc.customFields) {
			for (Map.Entry<String, List<PluginComponentCustomFields>> entry : newCustomFieldsMap.entrySet()) {
				boolean addCustomField = false;

				// go over applyToObjects to see if customField is added
				switch (cf.applyToObjects.mode) {
					case ALL:
						addCustomField = true;
						
						break;
					case SOME:
						if (cf.applyToObjects.includedObjectTypes != null && cf.applyToObjects.includedObjectTypes.contains(entry.getKey())) {
							addCustomField = true;
						}
						
						break;
					case EXCLUDING:
						if (cf.applyToObjects.excludedObjectTypes != null && cf.applyToObjects.excludedObjectTypes.contains(entry.getKey())) {
							addCustomField = false;
						} else {
							addCustomField = true;
						}
						
						break;
					default:
						throw new IllegalArgumentException("Unreachable");
				}
				
				if (addCustomField) {
					PluginComponentCustomFields pccf = null;   // reuse the entry already created for this plugin component, if any
					for (PluginComponentCustomFields p : entry.getValue()) {
						if (p.ref.equals(ref)) {
							pccf = p;
							break;
						}
					}
					
					if (pccf == null) {
						pccf = new PluginComponentCustomFields(ref, desc.meta, new ArrayList<>(), desc.rightPanelTabName);
						entry.getValue().add(pccf);
					}
					
					// Fields are appended in desc order, so each type's list follows component
					// order first and then field order within each component.
					pccf.customFields.add(cf.field);
				}
			}
		}
	}
	
	/**
	 * Built anew on each call, so changes to loaded components or to the settings order show up at
	 * once, and each caller gets its own map.
	 */
	public Map<String, List<PluginComponentCustomFields>> getCustomFieldsMap() {
		Map<String, List<PluginComponentCustomFields>> newCustomFieldsMap = new HashMap<>();
		for (ITaggingService.TaggableType tt : ITaggingService.TaggableType.values()) {
			if (! tt.isFakeType()) {
				newCustomFieldsMap.put(tt.name(), new ArrayList<>());
			}
		}
		// Special
		newCustomFieldsMap.put("CONNECTION", new ArrayList<>());
		newCustomFieldsMap.put("COLUMN", new ArrayList<>());

		// Indexes the loaded descs by plugin id and element id so that ordered refs can be
		// resolved; a ref that is not loaded resolves to null.
		Map<PluginComponentRef, CustomFieldsDesc> pluginDescMap = new HashMap<>();
		for (LoadedCustomFieldsDesc loadedDesc : loadedDescs.values()) {
			PluginComponentRef ref = new PluginComponentRef(loadedDesc.getOwnerPluginId(), loadedDesc.getId());
			pluginDescMap.put(ref, loadedDesc.desc);
		}
		
		// Fill custom fields according to global plugin settings order
		Set<PluginComponentRef> browsedRefs = new HashSet<>();
		GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettings();
		// Components listed in general settings go first, in that order. browsedRefs records them
		// so the second pass skips them and no component is added twice.
		for (PluginComponentRef ref : gs.customFieldsPluginComponentOrder) {
			browsedRefs.add(ref);
			fillPluginComponent(ref, pluginDescMap.get(ref), newCustomFieldsMap);
		}
		
		// Fill the remaining plugin components
		for (LoadedCustomFieldsDesc loadedDesc : loadedDescs.values()) {
			PluginComponentRef ref = new PluginComponentRef(loadedDesc.getOwnerPluginId(), loadedDesc.getId());
			// Unlisted components follow, in loadedDescs iteration order.
			if (!browsedRefs.contains(ref)) {
				fillPluginComponent(ref, pluginDescMap.get(ref), newCustomFieldsMap);
			}
		}

		return newCustomFieldsMap;
	}

	/**
	 * Lists the plugin and element id of each loaded component, in loadedDescs iteration order.
	 */
	public List<PluginComponentRef> getPluginComponentRefs() {
		List<PluginComponentRef> ret = new ArrayList<>();
		for (LoadedCustomFieldsDesc loadedDesc : loadedDescs.values()) {
			PluginComponentRef ref = new PluginComponentRef(loadedDesc.getOwnerPluginId(), loadedDesc.getId());
			ret.add(ref);
		}
		return ret;
	}
}
