package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;

import java.io.IOException;
import java.util.List;

/**
 * Storage for artifact sign-offs and blueprint version sign-off configurations.
 * getArtifactSignoffs returns null for an unknown id instead of throwing, so callers must check.
 * Both store methods return the instance to use afterwards, and the admin configuration service
 * hands that value straight to its caller. Configurations are only listed here as a whole. Single
 * versions are read through the blueprint data service.
 */
public interface ISignoffsDataService {

    /**
     * Retrieves a specific instance of ArtifactSignoffs without specific checks if not found (except IOException)
     *
     * @param id The ID of the resource
     * @return null or an instance of ArtifactSignoffs
     * @throws IOException In case of I/O error
     */
    ArtifactSignoffs getArtifactSignoffs(String id) throws IOException;

    /**
     * Stores the provided instance.
     *
     * @param signoffs The instance to store
     * @return An instance of ArtifactSignoffs that was stored
     * @throws IOException In case of I/O error
     */
    ArtifactSignoffs storeArtifactSignoffs(ArtifactSignoffs signoffs) throws IOException;

    /**
     * Lists the signoffs of the artifacts that contains a specific blueprint version id.
     *
     * @param blueprintId The ID of the blueprint version to search for
     * @return A list of ArtifactSignoffs
     * @throws IOException In case of I/O error
     */
    List<ArtifactSignoffs> fastListArtifactSignoffsContaining(String blueprintId) throws IOException;

    /**
     * Lists all instances of BlueprintVersionSignoffConfigurations
     *
     * @return A list of BlueprintVersionSignoffConfigurations
     * @throws IOException In case of I/O error
     */
    List<BlueprintVersionSignoffConfigurations> listBlueprintVersionSignoffConfigurations() throws IOException;

    /**
     * Store BlueprintVersionSignoffConfigurations
     *
     * @param blueprintVersionSignoffConfigurations The instance to store
     * @return A BlueprintVersionSignoffConfigurations
     * @throws IOException In case of I/O error
     */
    BlueprintVersionSignoffConfigurations storeBlueprintVersionSignoffConfigurations(BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations) throws IOException;

    /**
     * Stores one sign-off configuration under the step of its blueprint version, replacing the one
     * that step had.
     */
    void storeSignoffConfiguration(SignoffConfiguration signoffConfiguration, boolean isNew) throws IOException;

    /**
     * @return the sign-off configuration of a blueprint version's step, or null
     */
    SignoffConfiguration getSignoffConfiguration(SignoffConfigurationId id) throws IOException;
}
