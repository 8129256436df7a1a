package com.daltetra.fm.security.model;

import com.daltetra.common.server.APIKeyBase;

/**
 * A personal API key of a fleet manager user, as an auth context carries it.
 */
public class PersonalFMPublicAPIKey extends APIKeyBase {
}
