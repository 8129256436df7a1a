package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IBlueprintVersionSignoffConfigurationsVisitor;

/**
 * Checks the blueprint version id pair and delegates each signoff configuration to the shared
 * SignoffConfigurationValidator.
 */
public class BlueprintVersionSignoffConfigurationsValidator implements IBlueprintVersionSignoffConfigurationsVisitor {

    // Use an instance of SignoffConfigurationValidator everywhere we need to validate a SignoffConfiguration
    public final SignoffConfigurationValidator signoffConfigurationValidator = new SignoffConfigurationValidator();

    /**
     * Only the format of both ids is checked here; whether the blueprint or version exists is not
     * looked up.
     */
    @Override
    public void visit(BlueprintVersionId blueprintVersionId) {
        // Validate that the blueprint version ID has a valid format/syntax
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId),
                "Invalid blueprint version ID: '%s'",
                blueprintVersionId.versionId);

        // Validate that the referenced blueprint ID has a valid format/syntax
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId),
                "Invalid referenced blueprint ID: '%s'",
                blueprintVersionId.blueprintId);
    }

    @Override
    public void visit(SignoffConfiguration signoffConfiguration) {
        // Delegate the validation to the dedicated signoffConfigurationValidator
        signoffConfiguration.accept(signoffConfigurationValidator);
    }
}
