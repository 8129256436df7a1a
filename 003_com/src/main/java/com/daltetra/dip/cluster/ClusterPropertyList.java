package com.daltetra.dip.cluster;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ClusterPropertyList extends ArrayList<ClusterProperty> {

	private static final long serialVersionUID = 1L;

	public ClusterPropertyList() {
		super();
	}
	
	public ClusterPropertyList(ClusterPropertyList propList) {
		// Each element is deep-copied, so the copy shares no ClusterProperty objects with the
		// source.
		propList.forEach(prop -> this.add(prop.deepCopy()));
	}
	
	public ClusterPropertyList deepCopy() {
		return new ClusterPropertyList(this);
	}
	
	public List<SimpleKeyValue> getAsSimpleKeyValueList() {
		List<SimpleKeyValue> ret = Lists.newArrayList();
		for (ClusterProperty kv : this) {
			ret.add(new SimpleKeyValue(kv.key, kv.value));
		}
		return ret;
	}
	
	public List<AbstractSQLConnection.CustomDatabaseProperty> getAsConnectionProperties() {
		List<AbstractSQLConnection.CustomDatabaseProperty> ret = Lists.newArrayList();
		for (ClusterProperty kv : this) {
			ret.add(new AbstractSQLConnection.CustomDatabaseProperty(kv.key, kv.value, kv.secret));
		}
		return ret;
	}
	
	/**
	 * Blank keys are skipped. When a key repeats, the last occurrence wins.
	 */
	private Map<String, ClusterProperty> getIndexedByKey() {
		Map<String, ClusterProperty> byKey = Maps.newHashMap();
		for (ClusterProperty prop : this) {
			if (StringUtils.isBlank(prop.key)) {
				continue;
			}
			byKey.put(prop.key, prop);
		}
		return byKey;
	}
	
	/**
	 * Returns an array of cluster properties which combines this (the base props) and the "overrides" properties.
	 * Properties are overriden using their key as a "name".
	 * 
	 * Returned array :
	 * - Follows ordering of this, then appends the overrides whose key is not in this
	 * - If there is a property defined in both this and overrides, take it from overrides (unless final)
	 * - Properties with a blank key are dropped
	 * @param overrides
	 * @return a cluster properties sequence that combined this and overrides
	 */
	public ClusterPropertyList getOverriden(ClusterPropertyList overrides) {
		ClusterPropertyList ret = new ClusterPropertyList();
		Map<String, ClusterProperty> thisByKey = getIndexedByKey();
		Map<String, ClusterProperty> overridesByKey = overrides.getIndexedByKey();
		
		for (ClusterProperty prop : this) {
			if (StringUtils.isBlank(prop.key)) {
				continue;
			}
			
			// Only the last occurrence of a duplicated key is emitted, at that position. Example:
			// this [a=1, b=2, a=3] with overrides [a=9, c=4] gives [b=2, a=9, c=4].
			if (prop == thisByKey.get(prop.key)) {
				// A final base property keeps its value even if overrides has the key.
				if (!prop.isFinal && overridesByKey.containsKey(prop.key)) {
					ret.add(overridesByKey.get(prop.key));
				} else {
					ret.add(prop);
				}
			}
		}
		
		// Add the "left-over" overrides at the end
		for (ClusterProperty prop : overrides) {
			if (StringUtils.isBlank(prop.key)) {
				continue;
			}
			
			// Every left-over override is appended, so an override key that repeats and is missing
			// from this appears once per occurrence.
			if (!thisByKey.containsKey(prop.key)) {
				ret.add(prop);
			}
		}
		
		return ret;
	}
}
