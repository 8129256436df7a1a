/*
 * Identifies an object by a project key and an id, written as "PROJECT.ID". The static resolvers
 * parse such names: resolveSmart falls back to a context project key when the name has no dot,
 * resolveWithEnvDefault falls back to the DKU_DEFAULT_PROJECT environment value, and resolveFull
 * demands a dot. Equality and hashing cover both fields, so instances can serve as map keys.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class AnyLoc implements Serializable {
    private static final long serialVersionUID = -1L;

    private String projectKey;
    private String id;

	public AnyLoc(String projectKey, String name) {
		this.projectKey = projectKey;
		this.id = name;
	}

	public String getFullName() {
		return projectKey + "." + id;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getId() {
		return id;
	}

	/**
	 * Drops the project prefix only when it matches the given context. With project "P", a loc (P,
	 * ds) yields "ds" and a loc (Q, ds) yields "Q.ds".
	 */
	public String getSmartName(String contextProjectKey) {
		if (projectKey.equals(contextProjectKey)) {
			return id;
		} else {
			return getFullName();
		}
	}
	
	/**
	 * Runs its own project and id back through resolveSmart, so an id containing a dot is reparsed
	 * into a new project and id.
	 */
	public AnyLoc resolved() {
		return resolveSmart(projectKey, id);
	}

	public DatasetLocUtils.DatasetLoc toDatasetLoc() {
		return new DatasetLocUtils.DatasetLoc(projectKey, id);
	}
	
	@Override
	public String toString() {
		return getFullName();
	}

	@Override
    public int hashCode() {
        return Objects.hash(projectKey, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AnyLoc) {
            AnyLoc loc = (AnyLoc) obj;
            return Objects.equals(loc.projectKey, projectKey) && Objects.equals(loc.id, id);
        }
        return false;
    }

	/**
	 * StringUtils.split drops empty tokens, so ".ds" gives one chunk and is rejected, while "P.ds"
	 * yields (P, ds). Only the first two chunks are read.
	 */
	public static AnyLoc resolveSmart(String contextProjectKey, @NonNull String name) {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "Invalid loc: empty name");
		if (name.contains(".")) {
			String[] chunks = StringUtils.split(name, ".");
			if (chunks.length < 2) {
				throw new IllegalArgumentException(String.format("Invalid object id '%s'", name));
			}
			return new AnyLoc(chunks[0], chunks[1]);
		} else {
			if (contextProjectKey == null) {
				throw new IllegalArgumentException("A full object name (in the form PROJECT_KEY.ID) is required");
			}
			return new AnyLoc(contextProjectKey, name);
		}

	}
	
	public static @Nullable AnyLoc resolveSmartNullSafe(String projectKey, @Nullable String usedDataset) {
		AnyLoc datasetLocation = null;
		if(usedDataset != null) {
			datasetLocation = AnyLoc.resolveSmart(projectKey, usedDataset);
		}
		return datasetLocation;
	}

	public static AnyLoc resolveFull(String fullName) {
		if (fullName.contains(".")) {
			String[] chunks = StringUtils.split(fullName, ".");
			if (chunks.length < 2) {
				throw new IllegalArgumentException("A full object name (in the form PROJECT_KEY.ID) is required");
			}
			return new AnyLoc(chunks[0], chunks[1]);
		} else {
			throw new IllegalArgumentException("A full object name (in the form PROJECT_KEY.ID) is required");
		}
	}
	
	/**
	 * RemoteRunEnvHelper is read on each call when the name has no dot. With DKU_DEFAULT_PROJECT
	 * set to "P", the name "ds" yields (P, ds).
	 */
	public static AnyLoc resolveWithEnvDefault(String name) {
		if (name.contains(".")) {
			String[] chunks = StringUtils.split(name, ".");
			return new AnyLoc(chunks[0], chunks[1]);
		} else {
			if (RemoteRunEnvHelper.getEnv("DKU_DEFAULT_PROJECT")==null) {
				throw new IllegalArgumentException("No DKU_DEFAULT_PROJECT env variable, a full object name (in the form PROJECT_KEY.ID) is required");
			}	
			return new AnyLoc(RemoteRunEnvHelper.getEnv("DKU_DEFAULT_PROJECT"), name);
		}
	}

}
