package com.daltetra.gh.core.services.validation.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;

/**
 * Refusals of DSS item identifiers of the wrong kind: a search of project items takes no deployer
 * identifier, and a search of deployer items no project identifier.
 */
public class ValidationUtils {

    public static void throwIllegalArgumentExceptionForDeployerIdentifier(DSSItemIdentifier identifier) {
        throw new IllegalArgumentException("A deployer item identifier is not valid here: " + JSON.json(identifier));
    }

    public static void throwIllegalArgumentExceptionForProjectIdentifier(DSSItemIdentifier identifier) {
        throw new IllegalArgumentException("A project item identifier is not valid here: " + JSON.json(identifier));
    }
}
