package com.daltetra.gh.server.services.licensing;

/**
 * Govern's client for the SaaS manager, the platform's SAASInstanceService; its nested
 * UserAccessSummary is what UIAuthService.getSAASAccess returns.
 */
public class SAASInstanceService extends com.daltetra.dip.server.services.licensing.SAASInstanceService {
}
