/*
 * Result of a secret test, holding only the version id that was read.
 */
package com.daltetra.dip.secretmanager;

public record SecretTestResult(String remoteSecretVersion) {
}
