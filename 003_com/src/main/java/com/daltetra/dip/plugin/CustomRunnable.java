package com.daltetra.dip.plugin;

import com.google.gson.JsonObject;

public interface CustomRunnable {

    /**
     * Unlike CustomRecipe, the BackendClient and ProgressTracker arrive in init, so run takes no
     * arguments.
     */
    public void init(String elementName, JsonObject params, JsonObject pluginConf,
            ProgressTracker progressTracker, BackendClient backendClient) throws Exception;

    /**
     * Run the macro.
     * 
     * @return a byte array if the macro writes data to a file, return null otherwise.
     * @throws Exception any exceptions raised by the macro, might be a coded exception
     */
    public byte[] run() throws Exception;
    
    public void abort();

}
