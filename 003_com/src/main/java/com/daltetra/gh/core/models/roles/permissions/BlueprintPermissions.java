/*
 * Describes a blueprint's permissions as one item that applies to everyone plus one item per role
 * id. accept walks the everyone item first, then each role id with its item followed by that
 * item's contents, and the whole object last. Equality covers all three fields.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@UIModel
public class BlueprintPermissions {
	public String blueprintId;
	public PermissionsItem everyonePermissions;
	public Map<String, PermissionsItem> rolePermissions;

	/**
	 * Starts with a deny-all everyone item and no roles, so a new object can be visited without
	 * null checks.
	 */
	public BlueprintPermissions() {
		this.everyonePermissions = new PermissionsItem();
		this.rolePermissions = new HashMap<>();
	}

	public void accept(final IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
		this.everyonePermissions.accept(blueprintPermissionsVisitor);
		// Role entries come from a HashMap, so the order in which roles are visited is
		// unspecified.
		for (final Map.Entry<String, PermissionsItem> entry : this.rolePermissions.entrySet()) {
			blueprintPermissionsVisitor.visit(entry.getKey(), entry.getValue());
			entry.getValue().accept(blueprintPermissionsVisitor);
		}
		blueprintPermissionsVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final BlueprintPermissions that = (BlueprintPermissions) o;
		return Objects.equals(this.blueprintId, that.blueprintId)
			&& Objects.equals(this.everyonePermissions, that.everyonePermissions)
			&& Objects.equals(this.rolePermissions, that.rolePermissions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.blueprintId, this.everyonePermissions, this.rolePermissions);
	}

	public static BlueprintPermissions build(
		final String blueprintId,
		final PermissionsItem everyonePermissions,
		final Map<String, PermissionsItem> rolePermissions) {
		final BlueprintPermissions blueprintPermissions = new BlueprintPermissions();
		blueprintPermissions.blueprintId = blueprintId;
		blueprintPermissions.everyonePermissions = everyonePermissions;
		// Copies the map so that later changes to the caller's map do not alter these permissions;
		// the items inside it are shared, not copied.
		blueprintPermissions.rolePermissions = 	new HashMap<>(rolePermissions);
		return blueprintPermissions;
	}
}
