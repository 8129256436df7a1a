package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

/**
 * Supplies what a code-based probe computer needs: the probe's code, resource and lib folders,
 * resolved plugin settings for a user and code env, and the env name given a default.
 */
public interface CodeProbeComputer {
    /**
     * Returns the corresponding code
     */
    public String getCode(Probe probe) throws IOException;
    
    /**
     * Returns the resource folder
     */
    public String getResourceFolder();
    
    /**
     * Returns the lib folder
     */
    public String getLibFolder();
    
    /**
     * Returns the config for the computer
     */
    public PluginSettingsResolver.ResolvedSettings getPluginConfig(Probe probe, AuthCtx authCtx, String codeEnvName) throws IOException, DKUSecurityException;
    
    /**
     * Returns the code env name to be used by the computer
     */
    public String getEnvName(Probe probe, String defaultCodeEnvName) throws IOException;
}
