/*
 * OAuth2 settings for a service, adding nothing to the inherited JWT auth settings.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.security.auth.AbstractJWTAuthSettings;

public class OAuth2Config extends AbstractJWTAuthSettings {}
