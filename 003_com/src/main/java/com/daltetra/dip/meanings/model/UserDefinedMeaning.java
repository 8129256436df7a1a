package com.daltetra.dip.meanings.model;

import com.daltetra.dip.shaker.text.StringNormalizationMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserDefinedMeaning implements Serializable {
	private static final long serialVersionUID = 1L;

	// Meaning ID
	public String id;
	// The label is used for display purposes
	public String label;
	// Optional description
	public String description;

	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		public String value;
		public String color;
	}

	// Possible values
	public List<Entry> entries;

	public static class Mapping implements Serializable {
		private static final long serialVersionUID = 1L;

		public String from;
		public Entry to;
	}
	// Mappings from raw values to entries
	public List<Mapping> mappings;

	// Regular expression to recognize the meaning
	public String pattern;

	// How to match values.
	public StringNormalizationMode normalizationMode = StringNormalizationMode.EXACT;

	// If set to false, this meaning won't be automatically detected on columns
	public boolean detectable;

	public enum Type {
		DECLARATIVE, // Just a label
		VALUES_LIST, // A list of possible values
		VALUES_MAPPING, // A mapping of values to entries
		PATTERN, // A pattern to be recognized by regexp
	}

	public Type type = Type.DECLARATIVE;

	/**
	 * Null unless the type is VALUES_MAPPING, and empty when mappings is null. Keys are normalized
	 * source values, so two sources that normalize alike keep only the last mapping.
	 */
	public Map<String, String> getNormalizedValueMap(){
		if(type != Type.VALUES_MAPPING){
			return null;
		}
		if(mappings == null){
			return new HashMap<>();
		}

		Map<String, String> map = new HashMap<>(mappings.size());
		for (Mapping m : this.mappings) {
			map.put(normalizationMode.apply(m.from), m.to.value);
		}
		return map;
	}

	/**
	 * Null unless the type is VALUES_LIST, and empty when entries is null. Values that normalize
	 * alike collapse into one.
	 */
	public Set<String> getNormalizedValueSet(){
		if(type != Type.VALUES_LIST){
			return null;
		}
		if(entries == null){
			return new HashSet<>();
		}

		Set<String> set = new HashSet<>(entries.size());
		for (Entry e : entries) {
			set.add(normalizationMode.apply(e.value));
		}
		return set;
	}


	/**
	 * Null for DECLARATIVE and PATTERN. For VALUES_LIST a missing colour becomes "", but for
	 * VALUES_MAPPING the target's colour is stored as is, null included.
	 */
	public Map<String, String> getColorMap(){
		Map<String, String> map = new HashMap<>();
		switch(type){
		case DECLARATIVE:
			return null;
		case PATTERN:
			return null;
		case VALUES_LIST:
			if(entries == null){
				return map;
			}
			for (Entry e : entries) {
				map.put(normalizationMode.apply(e.value), e.color == null ? "" : e.color);
			}
			return map;
		case VALUES_MAPPING:
			if(mappings == null){
				return map;
			}
			for (Mapping m : mappings) {
				map.put(normalizationMode.apply(m.from), m.to.color);
			}
			return map;
		}
		return null; // not reachable
	}


}
