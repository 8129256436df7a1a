package com.daltetra.dip.plugins.model;

import java.util.ArrayList;
import java.util.List;

public class ParameterSetSettings {
	public String name;
	public PermissionItem defaultPermission = new PermissionItem();
	public List<PermissionItem> permissions = new ArrayList<>();
	
	 /**
	  * Not the same type as PluginSettings.PermissionItem; this one governs where a parameter set
	  * can be defined.
	  */
	 public static class PermissionItem {
		public String group;
		/** Can the parameter set be attached to a project? */
		public boolean definableAtProjectLevel;
		/** Can the parameter set values be defined inline for a dataset or recipe */
		public boolean definableInline;
		
		public PermissionItem() {}

		public PermissionItem(PermissionItem key) {
			this.group = key.group;
		    this.definableAtProjectLevel = key.definableAtProjectLevel;
		    this.definableInline = key.definableInline;
		}

		public PermissionItem deepCopy() {
			return new PermissionItem(this);
		}

		/**
		 * The group alone does not count; at least one ability must be granted.
		 */
		public boolean any() {
		    return definableAtProjectLevel || definableInline;
		}
    }
}
