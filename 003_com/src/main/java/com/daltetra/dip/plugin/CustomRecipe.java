/*
 * Plugin recipe contract: init receives name, parameters and ticket, then run executes with
 * context and client.
 */
package com.daltetra.dip.plugin;

import com.google.gson.JsonObject;

public interface CustomRecipe {

    public void init(String recipeName, JsonObject params, JsonObject pluginConf, String backendTicket);

    public void run(ExecutionContext executionContext, BackendClient backendClient) throws Exception;
    
    public void abort();
}
