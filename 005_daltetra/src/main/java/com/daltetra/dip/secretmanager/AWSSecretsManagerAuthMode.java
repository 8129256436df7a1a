/*
 * Auth modes of the AWS vault, one for each auth config subclass.
 */
package com.daltetra.dip.secretmanager;

public enum AWSSecretsManagerAuthMode {
    ENVIRONMENT,
    IAM_ROLE,
    KEYPAIR
}
