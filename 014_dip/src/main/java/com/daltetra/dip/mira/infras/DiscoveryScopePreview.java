/*
 * UI-facing tree of discovered scope nodes, returned alongside warnings and per-object errors.
 * Each Node has a kind, a name, a label and nested children. childrenLoaded defaults to true, and
 * resourceId is the key a caller can use to fetch a node's children later.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

/**
 * UI-facing discovery model shared by scanner scope previews.
 */
@UIModel
public class DiscoveryScopePreview {
	public enum Kind {
		DATABASE,
		SCHEMA,
		SUBSCRIPTION,
		RESOURCE_GROUP,
		ACCOUNT,
		ORGANIZATION,
		PROJECT,
		AGENT
	}

	public List<Node> nodes = new ArrayList<>();
	public List<String> warnings = new ArrayList<>();
	public List<ScopeError> errors = new ArrayList<>();

	public static class Node {
		public Kind kind;
		public String name;
		public String label;
		public List<Node> children = new ArrayList<>();
		/**
		 * True by default, which marks the children list as already complete.
		 */
		public boolean childrenLoaded = true;

		/**
		 * Provider-specific child-lookup key.
		 */
		@UINullable
		public String resourceId;

		@UINullable
		public String error;

		@UINullable
		public String status;

		@UINullable
		public String message;

		public Node(Kind kind, String name, String label) {
			this.kind = kind;
			this.name = name;
			this.label = label;
		}
	}

	public static class ScopeError {
		public String objectType;
		public String objectName;
		public String error;
	}
}
