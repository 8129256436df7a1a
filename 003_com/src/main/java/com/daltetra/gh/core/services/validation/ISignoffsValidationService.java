package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;

import java.io.IOException;

/**
 * Service that validates users containers (users, groups)
 * present in references signoffconfigurations objects.
 */
public interface ISignoffsValidationService {
    /**
     * Validates users containers present in a {@link ArtifactSignoffs} object.
     *
     * Since we validate signoffs that refer to users, groups, api keys
     * and/or roles, those objects have to exist in database.
     * If any of them does not exist, an exception is thrown.
     * @see NotFoundException
     *
     * @param artifactSignoffs to validate
     * @throws IOException
     */
    void validateArtifactSignoffs(ArtifactSignoffs artifactSignoffs) throws IOException;

    /**
     * Validates users containers present in a {@link BlueprintVersionSignoffConfigurations} object.
     * Given UsersContainersValidationConfig tells how and if missing objects should be handled.
     *
     * If users containers defined in the given {@link BlueprintVersionSignoffConfigurations}
     * are not already stored in database, the behavior depends on
     * the given {@link UsersContainersValidationConfig} content.
     *
     * Since BlueprintVersion signoffs can refer to non-existing users, groups api keys
     * and/or roles, if the behavior for a type of objects
     * is {@link UsersContainersValidationConfig.ValidationBehavior#EXISTING}
     * invalid references will be deleted from the given {@link BlueprintVersionSignoffConfigurations}.
     *
     * If any type of objects does not exist and the behavior for this type is {@link UsersContainersValidationConfig.ValidationBehavior#ALL},
     * an {@link NotFoundException} exception is thrown
     *
     * @param blueprintVersionSignoffConfigurations to validate
     * @param usersContainersValidationConfig configuration to change the default behavior
     * @throws IOException
     */
    void validateBlueprintVersionSignoffConfigurationsAndFixUsersContainers(
            final BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations,
            final UsersContainersValidationConfig usersContainersValidationConfig) throws IOException;
}
