package com.daltetra.gh.security.auth;

/**
 * Govern's authentication of public API calls and tickets, as the platform's MetaAuthService
 * handles them.
 */
public class MetaAuthService extends com.daltetra.dip.security.auth.MetaAuthService {
}
