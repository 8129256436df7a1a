/*
 * Checks user-entered Azure ML identifiers, throwing when a value is empty or malformed and
 * returning normally otherwise. Each method first rejects null or empty input with its own message
 * and then applies a whole-string regex. Endpoint names also get explicit length checks that
 * report the bound they break.
 */
package com.daltetra.dip.externalinfras.azureml;

import com.daltetra.dip.externalinfras.ExternalInfrasInputValidator;
import com.daltetra.dip.utils.ErrorContext;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AzureMLInputValidator extends ExternalInfrasInputValidator {
    /**
     * Accepts the 8-4-4-4-12 hexadecimal group layout in either letter case, for example
     * 0123abcd-0000-4a4a-B0b0-0123456789ab. Surrounding braces or missing hyphens are rejected.
     */
    private static final Pattern AZURE_ML_SUBSCRIPTION_ID_PATTERN = Pattern
            .compile("^[0-9A-Fa-f]{8}-([0-9A-Fa-f]{4}-){3}[0-9A-Fa-f]{12}$");

    /**
     * The name must start with a letter or digit, followed by 2 to 32 letters, digits, underscores
     * or hyphens, giving 3 to 33 characters. For example, "ab" fails as too short and "_abc" fails
     * on its first character.
     */
    private static final Pattern AZURE_ML_WORKSPACE_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_-]{2,32}$");
    /**
     * Up to 89 word characters, parentheses, dots or hyphens are followed by one final character
     * from the same set without the dot, giving 1 to 90 characters. For example, "rg." is rejected
     * while "rg.1" passes.
     */
    private static final Pattern AZURE_ML_RESOURCE_GROUP_PATTERN = Pattern.compile("^([\\w().-]{1,89})?[\\w()-]$");
    /**
     * The name needs a lowercase letter, then 1 to 30 lowercase letters, digits or hyphens, then a
     * lowercase letter or digit. That gives 3 to 32 characters that cannot end with a hyphen.
     */
    private static final Pattern AZURE_ML_ENDPOINT_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9-]{1,30}[a-z0-9]$");

    public static void validateSubscriptionId(String subscriptionId) {
        if (StringUtils.isEmpty(subscriptionId))
            throw new IllegalArgumentException("Azure ML subscription should not be empty.");
        if (!matches(AZURE_ML_SUBSCRIPTION_ID_PATTERN, subscriptionId))
            throw new IllegalArgumentException(String.format("Invalid subscription %s", subscriptionId));
    }

    public static void validateWorkspace(String workspace) {
        if (StringUtils.isEmpty(workspace))
            throw new IllegalArgumentException("Azure ML workspace should not be empty.");
        if (!matches(AZURE_ML_WORKSPACE_PATTERN, workspace))
            throw new IllegalArgumentException(String.format("Invalid workspace %s", workspace));
    }

    public static void validateResourceGroup(String resourceGroup) {
        if (StringUtils.isEmpty(resourceGroup))
            throw new IllegalArgumentException("Azure ML resource group should not be empty.");
        if (!matches(AZURE_ML_RESOURCE_GROUP_PATTERN, resourceGroup))
            throw new IllegalArgumentException(String.format("Invalid resource group %s", resourceGroup));
    }

    public static void validateEndpointName(String endpointName) {
        if (StringUtils.isEmpty(endpointName))
            throw new IllegalArgumentException("Azure ML endpoint name should not be empty.");
        // These bounds match the pattern's 3 to 32 range but give a specific message first. For
        // example, "ab" fails here as too short, while "Abc" passes both length checks and then
        // fails the pattern on its uppercase start.
        if (endpointName.length() > 32)
            throw ErrorContext.iaef("Endpoint name length is too long. Use less than %s characters.: %s", 32, endpointName);
        if (endpointName.length() < 3)
            throw ErrorContext.iaef("Endpoint name length is too short. Use more than %s characters.: %s", 3, endpointName);
        if (!matches(AZURE_ML_ENDPOINT_NAME_PATTERN, endpointName))
            throw new IllegalArgumentException(String.format("Invalid endpoint name %s", endpointName));
    }
}
