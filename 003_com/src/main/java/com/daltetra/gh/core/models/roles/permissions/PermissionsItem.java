/*
 * Holds one set of permissions: artifact-level rights, default read and write flags for fields,
 * and overrides per field id. A visitor walks the artifact item, then each field item with its id,
 * and this item last. Equality covers all four fields.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PermissionsItem {
	public ArtifactPermissionsItem artifactPermissionsItem;
	public boolean fieldsDefaultRead;
	public boolean fieldsDefaultWrite;
	public Map<String, FieldPermissionsItem> fieldPermissionsItems;

	/**
	 * The defaults deny everything: no artifact permissions, fields neither readable nor writable,
	 * and no per-field overrides.
	 */
	public PermissionsItem() {
		this.artifactPermissionsItem = ArtifactPermissionsItem.createWithNoPermissions();
		this.fieldsDefaultRead = false;
		this.fieldsDefaultWrite = false;
		this.fieldPermissionsItems = new HashMap<>();
	}

	public void accept(final IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
		this.artifactPermissionsItem.accept(blueprintPermissionsVisitor);
		// HashMap order is unspecified, so a visitor must not rely on the order in which field
		// items arrive.
		this.fieldPermissionsItems.forEach((fieldId, fieldPermissionsItem) ->
			fieldPermissionsItem.accept(blueprintPermissionsVisitor, fieldId));
		// Visited after its children, so the visitor has already seen every nested item when this
		// call arrives.
		blueprintPermissionsVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final PermissionsItem that = (PermissionsItem) o;
		return this.fieldsDefaultRead == that.fieldsDefaultRead
			&& this.fieldsDefaultWrite == that.fieldsDefaultWrite
			&& Objects.equals(this.artifactPermissionsItem, that.artifactPermissionsItem)
			&& Objects.equals(this.fieldPermissionsItems, that.fieldPermissionsItems);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.artifactPermissionsItem, this.fieldPermissionsItems, this.fieldsDefaultRead, this.fieldsDefaultWrite);
	}

	public static PermissionsItem build(
		final ArtifactPermissionsItem artifactPermissionsItem,
		final boolean fieldsDefaultRead,
		final boolean fieldsDefaultWrite,
		final Map<String, FieldPermissionsItem> fieldPermissionsItems) {
		final PermissionsItem permissionsItem = new PermissionsItem();
		// Overwrites each constructor default. The field map is copied, while the artifact item is
		// shared with the caller.
		permissionsItem.artifactPermissionsItem = artifactPermissionsItem;
		permissionsItem.fieldsDefaultRead = fieldsDefaultRead;
		permissionsItem.fieldsDefaultWrite = fieldsDefaultWrite;
		permissionsItem.fieldPermissionsItems = new HashMap<>(fieldPermissionsItems);
		return permissionsItem;
	}
}
