package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.custom_pages.CustomPage;

public interface ICustomPageValidationService {
    void validateCustomPage(CustomPage customPage);
}
