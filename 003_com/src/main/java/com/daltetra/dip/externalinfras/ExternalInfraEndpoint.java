/*
 * Holds one endpoint found on an external inference infrastructure, as returned by the listing
 * methods of ExternalInfrasService, with its identifiers, health state and health messages.
 * Equality and hash codes use only id, resourceLink, name and fullId. Two instances that differ
 * only in health or messages therefore compare equal and share a hash bucket.
 */
package com.daltetra.dip.externalinfras;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class ExternalInfraEndpoint {
    public @Nullable String id;
    public @Nullable String resourceLink;
    public @NonNull String name;
    public @NonNull String fullId;
    public @NonNull DeploymentHealth deploymentHealth;

    /**
     * Starts as an empty message collection, so the no-argument constructor leaves it non-null;
     * the full constructor replaces it with the caller's instance.
     */
    public InfoMessage.@NonNull InfoMessages deploymentHealthInfoMessages = new InfoMessage.InfoMessages();

    public ExternalInfraEndpoint(String id, String name, String fullId, @NonNull DeploymentHealth deploymentHealth,
            InfoMessage.@NonNull InfoMessages deploymentHealthInfoMessages, String resourceLink) {
        this.id = id;
        this.name = name;
        this.fullId = fullId;
        this.deploymentHealth = deploymentHealth;
        this.deploymentHealthInfoMessages = deploymentHealthInfoMessages;
        this.resourceLink = resourceLink;
    }

    public ExternalInfraEndpoint() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExternalInfraEndpoint that = (ExternalInfraEndpoint) o;
        return Objects.equals(id, that.id) && Objects.equals(resourceLink, that.resourceLink)
                && Objects.equals(name, that.name) && Objects.equals(fullId, that.fullId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, resourceLink, name, fullId);
    }

    @Override
    public String toString() {
        // Displays the bare name, which stays null when the no-argument constructor was used.
        return name;
    }
}
