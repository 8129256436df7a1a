package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import java.io.IOException;

public interface IUsersContainerValidationService {
    void validate(UsersContainersExtraction extraction) throws IOException;

    UsersContainersExtraction validate(UsersContainersExtraction extraction, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException;
}
