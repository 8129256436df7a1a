/*
 * Identifies a GenAI agent or RA_MODEL item deployed from a project, which may be shared from
 * another deployment.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class GenAIDeployedItem {
    public GenAIDeployedItemType type;
    public String name;
    public String id;
    public String projectKey;
    public boolean isShared;

    public @Nullable String sharedFromDeploymentId;

    @UIModel
    public enum GenAIDeployedItemType {
        AGENT,
        RA_MODEL
    }

    /**
     * Equality uses only type, id and projectKey, so a shared and an unshared copy of one item
     * compare equal. hashCode hashes the same three fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GenAIDeployedItem)) return false;
        GenAIDeployedItem that = (GenAIDeployedItem) o;
        return type == that.type &&
                Objects.equals(id, that.id) &&
                Objects.equals(projectKey, that.projectKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, projectKey);
    }
}
