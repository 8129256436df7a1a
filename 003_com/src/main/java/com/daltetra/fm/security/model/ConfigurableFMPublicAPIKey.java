package com.daltetra.fm.security.model;

import com.daltetra.common.server.APIKeyBase;

/**
 * A global API key of the fleet manager, as an auth context carries it.
 */
public class ConfigurableFMPublicAPIKey extends APIKeyBase {
}
