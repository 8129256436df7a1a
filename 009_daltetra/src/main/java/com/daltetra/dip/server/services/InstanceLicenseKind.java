/*
 * Enumerates the license kinds an instance can have, including NONE, UNKNOWN and OTHER.
 */
package com.daltetra.dip.server.services;

public enum InstanceLicenseKind {
    NONE,
    UNKNOWN,

    DALTETRA_INTERNAL,
    COMMUNITY,
    CUSTOMER_EVAL,
    CUSTOMER_PROD,

    SAAS_TRIAL,
    SAAS_TRAINING,

    PARTNER_NFR,

    ACADEMIC_STUDENT,
    OTHER
}
