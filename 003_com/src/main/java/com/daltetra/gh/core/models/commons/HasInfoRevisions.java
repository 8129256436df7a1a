/*
 * Contract for models that accept a creation revision and a last-modification revision; both
 * setters accept null.
 */
package com.daltetra.gh.core.models.commons;

import org.jspecify.annotations.Nullable;

public interface HasInfoRevisions {
	String CREATION_REVISION_JSON_KEY = "creationRevision";

	void setCreationRevision(@Nullable InfoRevision infoRevision);
	void setLastModificationRevision(@Nullable InfoRevision infoRevision);
}
