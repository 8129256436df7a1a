/*
 * Keeps an in-memory list of table-like mappings keyed by service, resource and generation
 * identifiers. setMapping and unmap both find entries through getMapped, so each key triple is
 * stored at most once. getAllForServiceGen gathers the entries for a service and generation across
 * all resources.
 */
package com.daltetra.lambda.dataload;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class LoadedDataMapping {

	public static class DataGen {
		public String serviceId;
		public String resourceId;
		public String genId;
		public String connectionName;
		public String tableLike;
	}
	
	private List<DataGen> dataGens = new ArrayList<>();
	
	/**
	 * Scans the list in order, comparing all three identifiers with equals, and returns null when
	 * none matches.
	 */
	public DataGen getMapped(String serviceId, String resourceId, String genId) {
		for(DataGen dg: dataGens) {
			if (dg.serviceId.equals(serviceId) && dg.resourceId.equals(resourceId) && dg.genId.equals(genId))
				return dg;
		}
		return null;
	}
	
	/**
	 * Throws on a key triple that is already present instead of replacing the entry.
	 */
	public void setMapping(String serviceId, String resourceId, String genId, String tableLike) {
		DataGen alreadyMapped = getMapped(serviceId, resourceId, genId);
		if (alreadyMapped != null) {
			throw ErrorContext.iaef("Already mapped: %s-%s-%s", serviceId, resourceId, genId);
		}
		DataGen dg = new DataGen();
		dg.serviceId = serviceId;
		dg.resourceId = resourceId;
		dg.genId = genId;
		dg.tableLike = tableLike;
		dataGens.add(dg);
	}
	
	public void unmap(String serviceId, String resourceId, String genId) {
		DataGen dg = getMapped(serviceId, resourceId, genId);
		if (dg == null) {
			throw ErrorContext.iaef("Not mapped: %s-%s-%s", serviceId, resourceId, genId);
		}
		dataGens.remove(dg);
	}
	
	/**
	 * Returns a new list, empty when nothing matches, that holds the same entry objects as the
	 * stored list.
	 */
	public List<DataGen> getAllForServiceGen(String serviceId, String genId) {
		List<DataGen> ret = new ArrayList<DataGen>();
		for(DataGen dg: dataGens) {
			if (dg.serviceId.equals(serviceId) && dg.genId.equals(genId)) {
				ret.add(dg);
			}
		}
		return ret;
	}
}
