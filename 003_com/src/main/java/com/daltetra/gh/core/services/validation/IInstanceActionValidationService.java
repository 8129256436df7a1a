package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.actions.InstanceAction;

public interface IInstanceActionValidationService {
    void validateInstanceAction(InstanceAction instanceAction);
}
