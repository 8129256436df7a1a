package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.validation.validators.CustomPageValidator;

import org.springframework.stereotype.Service;

/**
 * Validates a custom page with a fresh {@link CustomPageValidator}, which keeps the tab and tile
 * ids it has seen.
 */
@Service
public class CustomPageValidationService implements ICustomPageValidationService {
    @Override
    public void validateCustomPage(CustomPage customPage) {
        customPage.accept(new CustomPageValidator());
    }
}
