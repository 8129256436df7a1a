/*
 * Three authentication modes: public access, API keys or OAuth2.
 */
package com.daltetra.lambda.model.serverconfig;

public enum LambdaAuthMethod {
	PUBLIC, API_KEYS, OAUTH2,
}
