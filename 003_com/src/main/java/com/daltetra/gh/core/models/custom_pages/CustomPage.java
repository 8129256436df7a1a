/*
 * Abstract base for every custom page kind, registered for polymorphic JSON by type string, with
 * common id, name, description, icon and visibility fields. Subclasses supply their type, a
 * visitor walk and an isEquivalent check. equals is final and combines the shared checks with
 * isEquivalent, so a subclass extends equality only through that hook. equalsExceptVisible lets
 * callers compare pages while ignoring visibility.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.utils.polyjson.PolyJSONUtils;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
	@Mapping(value = StandardCustomPage.class, type = StandardCustomPage.TYPE),
	@Mapping(value = CustomHTMLCustomPage.class, type = CustomHTMLCustomPage.TYPE),
	@Mapping(value = ArtifactTableCustomPage.class, type = ArtifactTableCustomPage.TYPE),
	@Mapping(value = ArtifactMatrixCustomPage.class, type = ArtifactMatrixCustomPage.TYPE),
	@Mapping(value = ArtifactKanbanViewCustomPage.class, type = ArtifactKanbanViewCustomPage.TYPE),
	@Mapping(value = GridCustomPage.class, type = GridCustomPage.TYPE)
})
public abstract class CustomPage implements LoggableAPIResource {
	
	public String id;
	public String name;
	public @Nullable String description;
	public String icon;
	
	// New pages start hidden.
	public boolean visible = false;
	
	public abstract String getType();
	
	// Reads the type strings registered for CustomPage through PolyJSONUtils; the mapping above
	// uses each subclass's TYPE constant.
	public static Set<String> getAllCustomPageTypes() {
		return PolyJSONUtils.getTypes(CustomPage.class);
	}
	
	public abstract void accept(ICustomPageVisitor customPageVisitor);
	
	@Override
	public Map<String, Object> getLoggableIdentifiers() {
		// Identifies the page in logs by id alone; singletonMap gives an immutable one-entry map.
		return Collections.singletonMap("id", id);
	}
	

		
	@Override
	public final boolean equals(Object o) {
		// Example: two pages alike in every field except that one is visible and one hidden pass
		// equalsExceptVisible but fail equals.
		return o instanceof CustomPage that && (equalsExceptVisible(that) && visible == that.visible);
	}

	@Override
	public int hashCode() {
		// Subclasses add their own fields on top of this hash through super.hashCode.
		return Objects.hash(id, name, description, icon, visible);
	}

	// Compares the common fields and the subclass-specific ones, ignoring the visibility flag
	public final boolean equalsExceptVisible(Object o) {
		if (this == o) {
			return true;
		}
		// The getClass comparison means pages of different concrete types never match, even where
		// a subclass isEquivalent would accept them.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CustomPage that = (CustomPage) o;
		// Common fields are checked first, so isEquivalent only runs on pages of the same class
		// with matching id, name, description and icon.
		return isBasicEquivalent(that) && isEquivalent(that);
	}

	private boolean isBasicEquivalent(CustomPage that) {
		return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description) && Objects.equals(icon, that.icon);
	}

	protected abstract boolean isEquivalent(CustomPage o);
	
	
}
