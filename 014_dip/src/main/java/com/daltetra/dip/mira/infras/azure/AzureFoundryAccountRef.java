/*
 * Parses an Azure resource ID into the subscription, resource group and account name of a Foundry
 * account, and holds them as public final fields.
 */
package com.daltetra.dip.mira.infras.azure;

import org.apache.commons.lang.StringUtils;

/**
 * A Foundry (Cognitive Services) account, as named by its Azure resource ID:
 * /subscriptions/{subscription}/resourceGroups/{group}/providers/Microsoft.CognitiveServices/accounts/{name}.
 * Anything after the account name (for example /projects/{project}) is ignored.
 */
public class AzureFoundryAccountRef {
    public final String subscriptionId;
    public final String resourceGroupName;
    public final String resourceFoundryName;

    public AzureFoundryAccountRef(String subscriptionId, String resourceGroupName, String resourceFoundryName) {
        this.subscriptionId = subscriptionId;
        this.resourceGroupName = resourceGroupName;
        this.resourceFoundryName = resourceFoundryName;
    }

    public static AzureFoundryAccountRef fromResourceId(String resourceId) {
        // Null or blank input becomes one empty segment, which fails the length check. Outer
        // slashes are stripped first, so
        // "/subscriptions/s/resourceGroups/g/providers/P/accounts/a/projects/p" splits into ten
        // segments and yields s, g and a.
        String[] segments = StringUtils.strip(StringUtils.trimToEmpty(resourceId), "/").split("/");
        // Keys are compared ignoring case; segment 5, the provider namespace, is not compared.
        if (segments.length < 8
                || !"subscriptions".equalsIgnoreCase(segments[0])
                || !"resourceGroups".equalsIgnoreCase(segments[2])
                || !"providers".equalsIgnoreCase(segments[4])
                || !"accounts".equalsIgnoreCase(segments[6])
                || StringUtils.isBlank(segments[1]) || StringUtils.isBlank(segments[3]) || StringUtils.isBlank(segments[7])) {
            throw new IllegalArgumentException("Not a Foundry account resource ID: " + resourceId);
        }
        return new AzureFoundryAccountRef(segments[1], segments[3], segments[7]);
    }
}
