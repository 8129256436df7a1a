/*
 * Value and version id of a fetched secret, as produced by resolveSecret.
 */
package com.daltetra.dip.secretmanager;

public record ResolvedSecretResult(String secretValue, String remoteSecretVersion) {
}
