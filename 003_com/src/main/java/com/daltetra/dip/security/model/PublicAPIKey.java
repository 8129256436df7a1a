package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Abstract type for public API keys; it adds nothing to APIKeyBase.
 */
@UIModel
public abstract class PublicAPIKey extends APIKeyBase {
}
