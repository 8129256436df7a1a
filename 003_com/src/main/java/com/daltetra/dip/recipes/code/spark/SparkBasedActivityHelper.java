/*
 * Builds the process environment and Spark execution settings for a Spark-based run. Every
 * `configure` overload ends in the three-argument one. That method picks cluster settings, merges
 * the cluster's environment variables into `extraExtraEnv`, and fills `baseDef`. When
 * impersonation is on, it also locks down the run directory and may write a Hadoop delegation
 * token file or MapR ticket. `getProcessExtraEnv`, `addProcessExtraEnv` and
 * `getDelegationTokenFileLocation` read the state that `configure` leaves behind, so they give
 * complete results only after it has run. `setCloudCredentialsConfKeys` appends cloud-connection
 * Spark settings to the same `baseDef` instance that `configure` and `getJobExecEnv` return.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.HadoopDelegationTokensGenerator;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.MapRTicketGenerator;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helper for generating job environment for sparkbased activity
 */
public class SparkBasedActivityHelper implements AutoCloseable {
	/**
	 * Keys in this set are copied unchanged into the configuration used for token generation. This
	 * happens in addition to the `spark.hadoop.*` keys, which are copied with that prefix removed.
	 */
	private static Set<String> SPARK_CONF_KEY_TO_PICK = Sets.newHashSet("spark.yarn.access.hadoopFileSystems", "spark.yarn.access.namenodes");

	private final String projectKey;
	private final AuthCtx authCtx;
	/**
	 * This single environment object is mutated by `configure` and `setCloudCredentialsConfKeys`.
	 * Every getter and `configure` return this same instance.
	 */
	private SparkJobExecEnv baseDef = new SparkJobExecEnv();
	/**
	 * When null, the impersonation target is looked up from the impersonation service on each call
	 * to `getImpersonationTarget`.
	 */
	private final UserImpersonationTarget initialImpersonationTarget; 
	
    @Autowired
    private IImpersonationResolverService impersonationService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    
    /**
     * The `ContinuousActivity` overload of `configure` replaces this with a fresh temporary
     * folder.
     */
    private File processRunDir;
    /**
     * Stays null until `configure` generates tokens. Its presence decides which Hadoop variables
     * `getProcessExtraEnv` emits.
     */
    private File hadoopDelegationTokensFile;
    
    public SparkBasedActivityHelper(String projectKey, AuthCtx authCtx, File processRunDir, UserImpersonationTarget impersonationTarget) {
    	this.initialImpersonationTarget = impersonationTarget;
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.processRunDir = processRunDir;
    }
    
    /**
     * Holds caller-added entries and the cluster's Spark environment variables.
     * `getProcessExtraEnv` applies it last, so its values override computed variables that have
     * the same key.
     */
    private Map<String, String> extraExtraEnv = new HashMap<>();
    public void addExtraExtraEnv(String key, String value) {
    	extraExtraEnv.put(key, value);
    }
    
    public File getProcessRunDir() {
        return processRunDir;
    }
    
    public String getDelegationTokenFileLocation() {
        // Returns null when impersonation is off or no token file was produced, for example when
        // `configure` was not called yet.
        if(impersonationService.isEnabled() && this.hadoopDelegationTokensFile != null) {
            return this.hadoopDelegationTokensFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * With impersonation on and a token file present, MapR gets `MAPR_TICKETFILE_LOCATION`. Other
     * distributions get `HADOOP_TOKEN_FILE_LOCATION`, plus `HADOOP_USER_NAME` if the
     * `forceUserName` parameter (default false) is set. With impersonation on but no file, no
     * Hadoop variable is added. Without impersonation, only a Kerberos login adds the ticket cache
     * variable.
     */
    public Map<String, String> getProcessExtraEnv() throws DKUSecurityException {
    	Map<String, String> ret = new HashMap<>();
        if (impersonationService.isEnabled()) {
            if (hadoopDelegationTokensFile != null) {
                if (MapRTicketGenerator.isMapR()) {
                    ret.put("MAPR_TICKETFILE_LOCATION", hadoopDelegationTokensFile.getAbsolutePath());
                } else {
                    ret.put("HADOOP_TOKEN_FILE_LOCATION", hadoopDelegationTokensFile.getAbsolutePath());
                    if (ApplicationConfigurator.getParams().getBoolParam("dku.hadoop.impersonation.forceUserName", false)) {
                    	ret.put("HADOOP_USER_NAME", getImpersonationTarget().hadoopUser);
                    }
                }

            }
        } else if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(ret);
        }
        ret.putAll(extraExtraEnv);
        
        return ret;
    }
    /**
     * The constructor's target takes precedence. Otherwise the service resolves it from this
     * helper's `projectKey` and `authCtx`, again on every call.
     */
    private UserImpersonationTarget getImpersonationTarget() throws DKUSecurityException {
    	if(initialImpersonationTarget != null) {
        	return initialImpersonationTarget;
    	} else {
    		return impersonationService.getTargetUser(projectKey, authCtx);
    	}
	}
	/**
	 * Copies every computed variable into the builder's environment, replacing existing values
	 * with the same key.
	 */
	public void addProcessExtraEnv(ProcessBuilder pb) throws DKUSecurityException {
    	for(Map.Entry<String, String> e : getProcessExtraEnv().entrySet()) {
    		pb.environment().put(e.getKey(), e.getValue());
    	}
    }
    
    /**
     * configure for multiple projects
     * **/
     public SparkJobExecEnv configure(String activityProjectKey, JobActivity activity, List<SimpleKeyValue> sparkConf) throws IOException, DKUSecurityException, InterruptedException {
         // The relevant projects are the activity's own project plus the project of each subgraph
         // source. For example, an activity in P1 reading a dataset from P2 gives {P1, P2}, so the
         // environment also covers cross-project inputs.
         logger.infoV("configure activity helper activityProjectKey=%s activity=%s type=%s", activityProjectKey, JSON.pretty(activity.getSerialized()), activity.getClass());
         Set<String> relevantProjects = new HashSet<>();
         relevantProjects.add(activityProjectKey);
         if(activity.getSubgraph()!=null) {
             for(FlowComputable fc : activity.getSubgraph().getSources()){
                 relevantProjects.add(AnyLoc.resolveFull(fc.getFullId()).getProjectKey());
             }
         } else {
             logger.info("No subgraph for activity!");
         }
         logger.infoV("Resulting relevant projects: %s", JSON.json(relevantProjects));
         return configure(relevantProjects, sparkConf);
     }

	 public SparkJobExecEnv configure(Set<String> relevantProjects, List<SimpleKeyValue> sparkConf) throws IOException, DKUSecurityException, InterruptedException {
	    // A null cluster settings value makes the three-argument `configure` select the cluster
	    // from this helper's `projectKey`.
	    return configure(relevantProjects, sparkConf, null);
	 }
      
     /**
      * Only the activity's own project is relevant here. The returned environment is discarded, so
      * callers retrieve it with `getJobExecEnv`.
      */
     public void configure(String activityProjectKey, ContinuousActivity activity, List<SimpleKeyValue> sparkConf) throws IOException, DKUSecurityException, InterruptedException {
         Set<String> relevantProjects = new HashSet<>();
         relevantProjects.add(activityProjectKey);

         // This must precede `configure`, which sets ACLs on `processRunDir` and places the token
         // file inside it.
         this.processRunDir = FlowJobUtils.getTmpFolder("sparkbased-recipe", "out").getCanonicalFile();
         Logger.getLogger("dku").info("Setting process run dir " + this.processRunDir);

         configure(relevantProjects, sparkConf);
     }

    public SparkJobExecEnv configure(Set<String> relevantProjects, List<SimpleKeyValue> sparkConf, ClusterSettings clusterSettings) throws IOException, DKUSecurityException, InterruptedException {
        // Cluster selection uses the helper's `projectKey`, not the `relevantProjects` set.
        if (clusterSettings == null) {
        	clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
        }
        // These entries overwrite earlier `addExtraExtraEnv` values with the same key.
        for (SimpleKeyValue variable : clusterSettings.getSparkSettings().environmentVariables) {
            extraExtraEnv.put(variable.key, variable.value);
        }

        if (impersonationService.isEnabled()) {
            UserImpersonationTarget impersonated = getImpersonationTarget();
            FilesystemACLHandler aclHandler = new FilesystemACLHandler();
            // Restricts the run directory to the impersonated Unix user plus studio access before
            // any credentials are written there.
            aclHandler.setExclusiveAndStudioFullAccessOnDirectory(this.processRunDir, impersonated.unixUser);

            // Tokens are produced only when Hadoop is enabled, the token generator is not disabled
            // and the service uses delegation tokens. In every other case
            // `hadoopDelegationTokensFile` stays null.
            if (HadoopLoader.hadoopEnabled() && !HadoopDelegationTokensGenerator.isDisabled()) {
                if (impersonationService.usesHadoopDelegationTokens()) {
                    // Use hadoop token
                    this.hadoopDelegationTokensFile = new File(this.processRunDir, "dt-" + DKUDateUtils.isoFormatFileFriendlyLocalNow() + ".creds");

                    // The token file name inside the run directory carries a file-friendly local
                    // timestamp.
                    HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
                    // Token-generation configuration combines the cluster's Hadoop extra conf, the
                    // generic Hive overrides, and selected Spark keys. For example,
                    // `spark.hadoop.fs.s3a.endpoint=x` becomes `fs.s3a.endpoint=x`, while
                    // `spark.yarn.access.namenodes` is kept as is.
                    List<SimpleKeyValue> extraConf = hadoopSettings.extraConf.getAsSimpleKeyValueList();
                    extraConf.addAll(clusterSettings.getHiveSettings().executionConfigsGenericOverrides.getAsSimpleKeyValueList()); // Only the generic Hive overrides are taken
                    for(SimpleKeyValue kv : sparkConf) {
                        if(kv.key.startsWith("spark.hadoop.")) {
                            extraConf.add(new SimpleKeyValue(kv.key.substring("spark.hadoop.".length()), kv.value));
                        }
                        if (SPARK_CONF_KEY_TO_PICK.contains(kv.key)) {
                            extraConf.add(kv);
                        }
                    }
                    if (MapRTicketGenerator.isMapR()) {
                        MapRTicketGenerator.generateTicketForUser(impersonated.hadoopUser, this.hadoopDelegationTokensFile.getAbsolutePath());
                    } else {
                        HadoopDelegationTokensGenerator.generateSparkTokenFile(impersonated.hadoopUser, "file://" + this.hadoopDelegationTokensFile.getAbsolutePath(), extraConf);
                    }
                    // The directory access rules are applied again after the credentials file has
                    // been written inside it.
                    aclHandler.setExclusiveAndStudioFullAccessOnDirectory(this.processRunDir, impersonated.unixUser);
                }
            }
            // The impersonated user is passed so the environment is built for that user.
            baseDef.fillInBackendOrJEK(relevantProjects, authCtx, impersonated, clusterSettings.getHadoopSettings(), true);
        } else {
            // Without impersonation no target user is passed.
            baseDef.fillInBackendOrJEK(relevantProjects, authCtx, null, clusterSettings.getHadoopSettings(), true);
        }
        return baseDef;      
    }
    
    /**
     * Does nothing unless cloud credentials are enabled. Connections readable by `authCtx` that
     * expose an HDFS interface are grouped per cloud, in listing order. For each cloud,
     * `ANY_MATCH` takes the first candidate and `FIRST_MATCH` takes the first configured name that
     * is a candidate. Any other mode selects nothing.
     */
    public void setCloudCredentialsConfKeys(SparkExecRuntimeConfig sec) throws IOException, DKUSecurityException {
        PasswordEncryptionService cryptoService = (PasswordEncryptionService) SpringUtils.getBean(PasswordEncryptionService.class);
    	if (sec.cloudCredentialsSettings.enabled) {
            logger.info("Enabling cloud credentials");
            Map<String, EC2Connection> candidateEC2Connections = new LinkedHashMap<>();
            Map<String, AzureConnection> candidateAzureConnections = new LinkedHashMap<>();
            Map<String, GCSConnection> candidateGCPConnections = new LinkedHashMap<>();
            // Each connection matches at most one branch, so it lands in at most one candidate
            // map. Insertion order is preserved, which `ANY_MATCH` relies on.
            for (Map.Entry<String,DSSConnection> e : ConnectionsDAO.get().listUnsafe().entrySet()) {
                if (e.getValue().detailsReadableBy(authCtx)) {
                	if (e.getValue() instanceof EC2Connection && (((EC2Connection)e.getValue()).params.hdfsInterface != S3DatasetHandler.HDFSInterface.NONE)) { 
                		candidateEC2Connections.put(e.getKey(), (EC2Connection)e.getValue());
                	} else if (e.getValue() instanceof AzureConnection && (((AzureConnection)e.getValue()).params.hdfsInterface != AzureBlobDatasetHandler.HDFSInterface.NONE)) {
                		candidateAzureConnections.put(e.getKey(), (AzureConnection)e.getValue());
                	} else if (e.getValue() instanceof GCSConnection && (((GCSConnection)e.getValue()).params.hdfsInterface != GCSConnection.HDFSInterface.NONE)) {
                		candidateGCPConnections.put(e.getKey(), (GCSConnection)e.getValue());
                	}
                }
            }
            EC2Connection providingEC2Connection = null;
            switch (sec.cloudCredentialsSettings.aws.mode) {
                case ANY_MATCH:
                    logger.info("any match, have " + candidateEC2Connections.size() + " connections");
                    if (candidateEC2Connections.size() > 0) {
                        // Picks the first candidate in the order `listUnsafe` produced them.
                        providingEC2Connection = candidateEC2Connections.values().iterator().next();
                    }
                    break;
                case FIRST_MATCH:
                    // The configured order decides, and names that are not candidates are skipped.
                    // For example, with the list [a, b] and only b readable with HDFS access, b is
                    // chosen.
                    for(String connectionName : sec.cloudCredentialsSettings.aws.connections) {
                        if (candidateEC2Connections.containsKey(connectionName)) {
                            providingEC2Connection = candidateEC2Connections.get(connectionName);
                            break;
                        }
                    }
                    break;
                default: break;
            }
            // The warning is logged only when credentials were requested, that is, when the mode
            // is not `NONE`.
            if((sec.cloudCredentialsSettings.aws.mode != SparkExecRuntimeConfig.SparkCloudCredentialsSettings.CloudCredentialsProvidingMode.NONE) && (providingEC2Connection == null)) {
            	logger.warn("Requested credentials for EC2, but no connection was suitable, no credentials will be available");
            }
            if (providingEC2Connection != null) {
            	// Decryption and credential resolution run on the object returned by
            	// `JSON.deepCopy`, not on the listed connection.
            	EC2Connection decryptedConn = JSON.deepCopy(providingEC2Connection);
            	decryptedConn.decryptFields(cryptoService);
            	decryptedConn.fullyResolve(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null));
            	// Only the AWS branch sets a direct credential on the environment. The other
            	// clouds contribute Spark settings only.
            	baseDef.awsCredential = decryptedConn.getResolvedCredential(authCtx);
                
                baseDef.additionalSparkConf.addAll(decryptedConn.getSparkConfigForS3Access(authCtx));

                if (sec.cloudCredentialsSettings.aws.provideGlueClientCredential) {
                	// Points the Glue catalog client at a credentials provider factory class.
                	baseDef.additionalSparkConf.add(new AbstractSQLConnection.CustomDatabaseProperty("spark.hadoop.aws.catalog.credentials.provider.factory.class", "com.daltetra.dip.spark.aws.RemoteRunEnvGlueCredentialsProviderFactory", false));
                }
            } else {
            	logger.warn("No providing ec2 connection");
            }

            AzureConnection providingAzureConnection = null;
            // Azure uses the same selection rules as AWS.
            switch(sec.cloudCredentialsSettings.azure.mode) {
                case ANY_MATCH:
                    logger.info("any match, have " + candidateAzureConnections.size() + " connections");
                    if (candidateAzureConnections.size() > 0) {
                    	providingAzureConnection = candidateAzureConnections.values().iterator().next();
                    }
                    break;
                case FIRST_MATCH:
                    for(String connectionName : sec.cloudCredentialsSettings.azure.connections) {
                        if (candidateAzureConnections.containsKey(connectionName)) {
                        	providingAzureConnection = candidateAzureConnections.get(connectionName);
                            break;
                        }
                    }
                    break;
                default: break;
            }
            if(sec.cloudCredentialsSettings.azure.mode != SparkExecRuntimeConfig.SparkCloudCredentialsSettings.CloudCredentialsProvidingMode.NONE &&
            		providingAzureConnection == null) {
            	logger.warn("Requested credentials Azure EC2, but no connection was suitable, no credentials will be available");
            }
            if (providingAzureConnection != null) {
            	AzureConnection decryptedConn = JSON.deepCopy(providingAzureConnection);
            	decryptedConn.decryptFields(cryptoService);
            	decryptedConn.fullyResolve(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null));
            	// Adds the Spark settings needed for Azure access derived from the resolved
            	// connection.
            	baseDef.additionalSparkConf.addAll(decryptedConn.getSparkConfigForAzureAccess(authCtx));
            } else {
            	logger.warn("No providing Azure connection");
            }
            
            GCSConnection providingGCSConnection = null;
            // GCS uses the same selection rules as AWS and Azure.
            switch(sec.cloudCredentialsSettings.gcp.mode) {
                case ANY_MATCH:
                    logger.info("any match, have " + candidateGCPConnections.size() + " connections");
                    if (candidateGCPConnections.size() > 0) {
                    	providingGCSConnection = candidateGCPConnections.values().iterator().next();
                    }
                    break;
                case FIRST_MATCH:
                    for(String connectionName : sec.cloudCredentialsSettings.gcp.connections) {
                        if (candidateGCPConnections.containsKey(connectionName)) {
                        	providingGCSConnection = candidateGCPConnections.get(connectionName);
                            break;
                        }
                    }
                    break;
                default: break;
            }
            if(sec.cloudCredentialsSettings.gcp.mode != SparkExecRuntimeConfig.SparkCloudCredentialsSettings.CloudCredentialsProvidingMode.NONE &&
            		providingGCSConnection == null) {
            	logger.warn("Requested credentials for GCS, but no connection was suitable, no credentials will be available");
            }
            if (providingGCSConnection != null) {
            	GCSConnection decryptedConn = JSON.deepCopy(providingGCSConnection);
            	decryptedConn.fullyResolve(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null));
            	// Adds the Spark settings needed for GCS access derived from the resolved
            	// connection.
            	baseDef.additionalSparkConf.addAll(decryptedConn.getSparkConfigForGCSAccess(authCtx));
            } else {
            	logger.warn("No providing GCS connection");
            }
            
        } else {
        	logger.info("cloud credentials not enabled");
        }
    }
    
    @Override
    public void close() {
    }

    /**
     * Returns the same instance filled by `configure` and `setCloudCredentialsConfKeys`.
     */
    public SparkJobExecEnv getJobExecEnv() {
        return baseDef;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.spark.activity");
}
