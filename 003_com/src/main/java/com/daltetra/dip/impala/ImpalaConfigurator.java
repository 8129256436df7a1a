/*
 * Builds read-only Impala JDBC connections and decides whether Impala can be used. A connection is
 * first created for one database, then its parameters are filled from cluster settings, or from
 * environment variables when none are given. That step resolves the auth mode, cleans the host
 * list and rotates it so the host in the shared lastUsedHost comes first. Availability is a global
 * check, cached under the class lock, followed per project by the selected cluster's Impala
 * settings.
 */
package com.daltetra.dip.impala;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImpalaConfigurator {
	/**
	 * Read once when the class loads; only the exact value "true" enables it, so later changes to
	 * the environment have no effect.
	 */
	private static boolean hiveEnabled = "true".equals(System.getenv("DKU_HIVE_ENABLED"));

    /**
     * Null until the first availability check, then keeps that result for the life of the process;
     * read and written only inside synchronized (ImpalaConfigurator.class).
     */
    private static Boolean impalaAvailabilityBaseCache;

    /**
     * Shared by every connection setup: each setup moves this host to the front of its list, then
     * records its own first host here.
     */
    private static HighAvailabilityHost lastUsedHost;
    
    public static void setLastUsedHost(HighAvailabilityHost host) {
        lastUsedHost = host;
    }
    
    public static ImpalaConnection configureConnectionForDatabase(AuthCtx authCtx, String databaseName) throws IOException, DKUSecurityException {
        
        String virtualName = "@virtual(impala-jdbc):" + databaseName;
        
        ImpalaConnection conn = new ImpalaConnection();
        SpringUtils.getInstance().autowire(conn);
        
        conn.name = virtualName;
        conn.allowWrite = false;
        conn.allowManagedDatasets = false;
        conn.params.db = databaseName;
        
        return conn;
    }

	public static void setupConnectionFromSettings(ImpalaConnection conn, ImpalaSettings impalaSettings) {
		
		
		// With no settings, falls back to no authentication and a host and port from the
		// environment; a non-numeric port makes Integer.valueOf throw NumberFormatException.
		if (impalaSettings == null) {
			impalaSettings = new ImpalaSettings();
			impalaSettings.authBehavior = ImpalaSettings.AuthBehavior.NOAUTH;
			String server = System.getenv("DKU_IMPALA_SERVER_HOSTNAME");
			String port = System.getenv("DKU_IMPALA_SERVER_PORT");
            if (StringUtils.isNotBlank(server)) {
                impalaSettings.datanodes.add(new HighAvailabilityHost(server));
            }
            if (StringUtils.isNotBlank(port)) {
            	impalaSettings.port = Integer.valueOf(port);
            }
		}
		
        conn.credentialsMode = impalaSettings.credentialsMode;
		
		setupParamsFromSettings(conn.params, impalaSettings);
	}

	private static void setupParamsFromSettings(ImpalaConnection.Params params, ImpalaSettings impalaSettings) {
		params.useUrl = impalaSettings.useURL;
		params.customUrl = impalaSettings.url;
		params.customDisplayedUrl = impalaSettings.displayedUrl;
		params.customDriver = impalaSettings.driver;
		params.properties = impalaSettings.connectionProperties.getAsConnectionProperties();
	    params.useSsl = impalaSettings.useSsl;
	    params.isSelfSigned = impalaSettings.isSelfSigned;
	    params.trustStorePassword = impalaSettings.trustStorePassword;
	    params.trustStorePath = impalaSettings.trustStorePath;
	    params.useSimbaDriver = impalaSettings.useSimbaDriver;
	    
	    // The fallback mode is resolved at setup time: Kerberos only if a principal is set and
	    // Hadoop security is on, otherwise no authentication.
	    if (impalaSettings.authBehavior == ImpalaSettings.AuthBehavior.KERBEROS_FALLBACK_NOAUTH) {
            params.authBehavior = StringUtils.isNotBlank(impalaSettings.principal) && HadoopLoader.isSecurityEnabled() 
                ? ImpalaSettings.AuthBehavior.KERBEROS : ImpalaSettings.AuthBehavior.NOAUTH;
        } else {
            params.authBehavior = impalaSettings.authBehavior;
        }
        
        if (params.authBehavior == ImpalaSettings.AuthBehavior.KERBEROS) {
            params.principal = StringUtils.defaultIfBlank(impalaSettings.principal, "");
        } else if (params.authBehavior == ImpalaSettings.AuthBehavior.LDAP) {
            params.user = impalaSettings.user;
            params.password = impalaSettings.password;
        } else if (params.authBehavior == ImpalaSettings.AuthBehavior.NOAUTH){
        	// Nothing to set
        } else {
            // Any other behavior, including null, is rejected, so LDAP, Kerberos and none are the
            // only modes a connection can carry.
            throw new IllegalArgumentException("Impala cannot authenticate with " + params.authBehavior);
        }
        
        // Hosts with a blank name are dropped; if the settings list is null or empty,
        // params.datanodes is left as it was.
        if (impalaSettings.datanodes != null && impalaSettings.datanodes.size() > 0) {
            List<HighAvailabilityHost> datanodes = Lists.newArrayList();
            for (HighAvailabilityHost datanode : impalaSettings.datanodes) {
                if (StringUtils.isNotBlank(datanode.fqn)) {
                    datanodes.add(datanode);
                }
            }
            params.datanodes = datanodes;
        }

        // Ensures at least one host, so the get(0) at the end has an element.
        if (params.datanodes.size() == 0) {
            params.datanodes.add(new HighAvailabilityHost("127.0.0.1"));
        }

        // Hosts without their own port take the settings port; hosts taken from the settings are
        // the same objects, so their port is set there too.
        for (HighAvailabilityHost datanode : params.datanodes) {
            if (datanode.port == 0) {
                datanode.port = impalaSettings.port;
            }
        }
        
        // Rotates the list left so the last used host leads while keeping the relative order: with
        // [A, B, C] and B last used, index 1 gives one rotation and [B, C, A]. If no host matches,
        // nothing moves; the match is made after ports are filled in.
        int lastUsedHostIdx = -1;
        for (int i = 0; i < params.datanodes.size(); i++) {
            HighAvailabilityHost datanode = params.datanodes.get(i);
            if (datanode.equals(lastUsedHost)) {
                lastUsedHostIdx = i;
            }
        }
        for (int i = 0; i < lastUsedHostIdx; i++) {
            HighAvailabilityHost pushAtEnd = params.datanodes.get(0);
            params.datanodes.remove(0);
            params.datanodes.add(pushAtEnd);
        }
        // Recorded so the next setup starts from this host.
        setLastUsedHost(params.datanodes.get(0));
	}

	
    /**
     * Checks in order that Hadoop is enabled, the Hive flag is set and the Hive JDBC driver class
     * can be loaded; the first failing check returns false.
     */
    private static boolean checkImpalaAvailabilityBase() {
    	if (!HadoopLoader.hadoopEnabled()) {
            logger.trace("Impala support is disabled (no hadoop)");
            return false;
        }
    	
        if (!hiveEnabled) {
            logger.trace("Impala support is disabled (no hive installation)");
            return false;
        }
        try {
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            logger.trace("Impala JDBC driver loaded");
        } catch (ClassNotFoundException e) {
            logger.warn("Missing Impala JDBC driver");
            return false;
        }
        return true;
    }
    
    /**
     * The check runs at most once; later calls, including those from impalaAvailable, return the
     * cached result.
     */
    public static boolean impalaAvailableBase() throws IOException {
        synchronized (ImpalaConfigurator.class) {
            if (impalaAvailabilityBaseCache == null) {
                impalaAvailabilityBaseCache = checkImpalaAvailabilityBase();
            }
            return impalaAvailabilityBaseCache;
        }
    }
    
    /**
     * The global check runs under the lock but the project's cluster selection runs outside it;
     * Impala counts as available only if the project's cluster has Impala settings with enabled
     * set.
     */
    public static boolean impalaAvailable(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        synchronized (ImpalaConfigurator.class) {
            if (impalaAvailabilityBaseCache == null) {
                impalaAvailabilityBaseCache = checkImpalaAvailabilityBase();
            }
            if (!impalaAvailabilityBaseCache) {
                return false;
            }
        }
        ImpalaSettings impalaSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getImpalaSettings();
        if (impalaSettings != null && impalaSettings.enabled) {     
            return true;
        }
        logger.info("Impala support is disabled");
        return false;
    }
    
    private static Logger logger = Logger.getLogger(ImpalaConfigurator.class);

}
