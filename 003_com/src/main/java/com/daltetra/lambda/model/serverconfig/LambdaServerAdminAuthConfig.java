/*
 * Holds the admin API keys, starting as an empty list.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class LambdaServerAdminAuthConfig {
	public List<AdminAPIKey> keys = new ArrayList<>();
}
