package com.daltetra.dip.externalinfras.sagemaker;

import com.daltetra.dip.externalinfras.ExternalInfrasInputValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class SageMakerInputValidator extends ExternalInfrasInputValidator {

    // Endpoint name should contain alphanumerical characters or hyphens,
    // should not exceed 63 characters and should not begin or end with a hyphen
    private static final Pattern SAGEMAKER_ENDPOINT_NAME_PATTERN = Pattern.compile("^(?!-)(?!.*-$)[a-zA-Z0-9-]{1,63}$");
    // Region should begin with a letter, contain alphanumerical characters or hyphens,
    // and should end with a digit
    private static final String SAGEMAKER_REGION_NAME_PATTERN = "^[a-zA-Z][a-zA-Z0-9-]{0,30}\\d$";

    public static void validateRegionName(@Nullable String regionName) {
        // Null and "" are rejected here. Whitespace-only input is left to the pattern, which
        // rejects it.
        if (StringUtils.isEmpty(regionName)) {
            throw new IllegalArgumentException("SageMaker region should not be empty.");
        }

        // The pattern is compiled again on every call.
        if (!matches(Pattern.compile(SAGEMAKER_REGION_NAME_PATTERN), regionName)) {
            throw new IllegalArgumentException(String.format("Invalid SageMaker region: %s", regionName));
        }
    }

    public static void validateEndpointName(String endpointName) {
        if (StringUtils.isEmpty(endpointName)) {
            throw new IllegalArgumentException("SageMaker endpoint name should not be empty.");
        }

        if (!matches(SAGEMAKER_ENDPOINT_NAME_PATTERN, endpointName)) {
            throw new IllegalArgumentException(String.format("Invalid SageMaker endpoint name: %s", endpointName));
        }
    }
}
