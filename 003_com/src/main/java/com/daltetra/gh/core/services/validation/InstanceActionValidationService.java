package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import org.springframework.stereotype.Service;

/**
 * An instance action's id is ac.{identifier} (custom), ac.system.{identifier} or
 * ac.plugin.{pluginId}.{identifier}.
 */
@Service
public class InstanceActionValidationService implements IInstanceActionValidationService {
    @Override
    public void validateInstanceAction(InstanceAction instanceAction) {
        ValidatorUtils.validateThat(IdentifiersUtils.isValidActionId(instanceAction.id), "Action ID is invalid `%s`", instanceAction.id);
    }
}
