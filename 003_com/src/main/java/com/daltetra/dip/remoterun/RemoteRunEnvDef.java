/*
 * Describes the environment for a run: whether it runs remotely, environment variables, zipped
 * folders, Python and R resources, flow and custom variables, and a box for exchanging files.
 * RemoteRunEnvHelper loads one instance from remote-run-env-def.json or builds a default from the
 * process environment, and its env map backs every getEnv lookup.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class RemoteRunEnvDef {

    public boolean runsRemotely = false;

    /**
     * If TRUE, call context stop after execution
     */
    public boolean callContextStop = false;
    
    public ExchangeBox exchange;

    /**
     * Keys looked up by RemoteRunEnvHelper.getEnv; an absent key gives null.
     */
    public Map<String, String> env = Maps.newHashMap();

    public Map<String, String> zippedFolders = Maps.newHashMap();

    public String jobId;

    public String plugins;

    public String cwd;

    public RemoteRunEnvDef.PythonEnvResource python;
    
    public RemoteRunEnvDef.REnvResource r;

    public SparkJobExecEnv jobExecEnv;
    
    public AbstractCodeBasedActivityRunner.FlowSpec flowSpec;
    
    public Map<String, String> flowVariables;
    
    public Map<String, Object> customVariables;

    public DKUApp.DSSVersion dssVersion;
    
    // Used to transfer files
    public static class ExchangeBox {
        public DSSConnection connection;
        public String providerType;
        public String location;
    }

    /**
     * The package and path-chunk lists start empty rather than null.
     */
    public static class PythonEnvResource {
        public List<SimpleKeyValue> packages = Lists.newArrayList();

        public List<String> pythonPathChunks = Lists.newArrayList();
    }
    
    public static class REnvResource {
        public List<SimpleKeyValue> packages = Lists.newArrayList();

        public List<String> rPathChunks = Lists.newArrayList();
    }

}
