/*
 * Describes what still refers to a scope; any result blocks deleting it.
 */
package com.daltetra.dip.mira;

import java.util.List;

public interface MiraAgentScopeReferenceChecker {
    List<String> describeReferences(String scopeId) throws Exception;
}
