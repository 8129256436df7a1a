package com.daltetra.dip.custom;

import java.util.List;

/**
 * Interface for objects that can hold references to plugin elements.
 */
public interface IPluginifiedHolderMeta {
	public static class Pluginifiable {
		public String objectType;
		public String elementType;
		public Object object;

		public Pluginifiable(String objectType, String elementType, Object object) {
			this.objectType = objectType;
			this.elementType = elementType;
			this.object = object;
		}
	}

	/**
	 * Lists the references in holder that match elementType, each tagged with its object type.
	 */
	List<Pluginifiable> getPluginifiables(Object holder, String elementType);
}
