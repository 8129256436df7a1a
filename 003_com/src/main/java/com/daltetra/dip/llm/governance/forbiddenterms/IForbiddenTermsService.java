package com.daltetra.dip.llm.governance.forbiddenterms;

import com.daltetra.dip.security.AuthCtx;

import java.util.Set;

/**
 * Callers must check access to the dataset in the settings before calling.
 */
public interface IForbiddenTermsService {
	/** 
	 * Retrieves the list of forbidden terms for a given guardrail settings. The settings MUST be checked for accessibility
	 * ! No permission checks are done here 
	 */
	Set<String>  getForbiddenTerms_NoCheck(AuthCtx authCtx, ForbiddenTermsDetectionGuardrail.Params settings) throws Exception;
}
