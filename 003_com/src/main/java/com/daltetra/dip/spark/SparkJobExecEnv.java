/*
 * Collects on the backend what a Spark driver needs to behave like the backend: user-readable
 * connection copies, the dip.properties content, user-defined meanings, global and per-project
 * variables, impersonation and Hadoop settings, plus driver jar paths for SQL and JDBC Iceberg
 * connections. fillInBackendOrJEK must run first to populate the fields. Then loadInDriver
 * installs that state into process-wide driver beans, or loadInDriverMultithread installs it into
 * thread-local beans for the calling thread. Both also force the dip.properties values, applying
 * "dku.spark.override." keys when running without config.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.dao.impl.ManualConnectionsDAO;
import com.daltetra.dip.dao.impl.ThreadLocalManualConnectionsDAO;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.security.impersonation.ThreadLocalManualImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.ManualVariablesService;
import com.daltetra.dip.variables.ThreadLocalManualVariablesService;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SparkJobExecEnv {
	/**
	 * Example: with "dku.spark.override.foo=bar" in dip.properties, setForcedDipProperties forces
	 * "foo" to "bar", but only when running without config.
	 */
	public static final String SPARK_OVERRIDE_PREFIX = "dku.spark.override.";
	/**
	 * Keyed by connection name. Filesystem connections hold the DAO's own object; every other kept
	 * type holds a deep copy.
	 */
	public Map<String, DSSConnection> connections = new HashMap<>();
	/**
	 * Null until fillInBackendOrJEK runs. When running without config, setForcedDipProperties
	 * copies it with new HashMap, which throws NullPointerException if it was never filled.
	 */
	Map<String, String> dipProperties;
    HierarchicalVariablesContext global;
    /**
     * Project key to variables context. The "__DKU_ANY_PROJECT__" entry is never stored.
     */
    Map<String, HierarchicalVariablesContext> perProject = new HashMap<>();
    /**
     * Stays empty unless the auth context's source is something other than NONE.
     */
    private String dssUserLogin = "";
    public MeaningsDAO.MeaningsList meaningsList = new MeaningsDAO.MeaningsList();
    public List<AbstractSQLConnection.CustomDatabaseProperty> additionalSparkConf = new ArrayList<>();
    public ConnectionWithAWSAuthCredentials.SerializableAWSCredential awsCredential;
    /**
     * Driver jar paths gathered by addJDBCJars; as a Set, a path listed by several connections is
     * kept once. Being transient, it is not part of this object's serialized state.
     */
    public transient Set<String> additionalLocalJars = Sets.newHashSet();

    /**
     * These three are written only by fillInBackendOrJEK. The impersonation pair changes only when
     * the resolver is enabled, so otherwise it stays false and null.
     */
    boolean impersonationEnabled;
	UserImpersonationTarget impersonatedUser;
	HadoopSettings hadoopSettings;
	/**
	 * Returns true only when impersonation is disabled and
	 * security.hideConnectionsInSingleUserSecurity is not "true" (case-insensitive). Example:
	 * impersonation off and property unset gives default "false", so the result is true and every
	 * connection is considered regardless of detailsReadableBy.
	 */
	public static boolean allowInsecureAccessToConnection() {
		boolean secureConnectionsEvenInSUSecurity = false;

		IImpersonationResolverService resolver = SpringUtils.getBean(IImpersonationResolverService.class);
		if(resolver.isEnabled()) {
			return false;
		} else {
			secureConnectionsEvenInSUSecurity = (ApplicationConfigurator.getProperty("security.hideConnectionsInSingleUserSecurity", "false").equalsIgnoreCase("true"));
		}
		return !secureConnectionsEvenInSUSecurity;
	}

	/**
	 * Reads meanings, then dip.properties, then connections, then variables. An unreadable
	 * dip.properties throws IOException before any connection is resolved, while a failing
	 * connection only logs and is skipped. canAddAdditionalJar decides whether connections needing
	 * driver jars may contribute them.
	 */
	public void fillInBackendOrJEK(Iterable<String> relevantProjects, AuthCtx authCtx, UserImpersonationTarget impersonatedUser, HadoopSettings hadoopSettings, boolean canAddAdditionalJar) throws IOException {
		this.hadoopSettings = hadoopSettings;

		if(!AuthCtx.AuthSource.NONE.equals(authCtx.getAuthSource()) ) {
			this.dssUserLogin = authCtx.getDSSUserForImpersonation();
		}
		// addAll appends, so calling this method twice on one instance repeats the meanings.
		this.meaningsList.meanings.addAll(getMeanings_autoTxn());

		// try-with-resources closes the stream even when load fails. The Properties are copied
		// into a mutable HashMap so setForcedDipProperties can copy from it later.
		try (FileInputStream fis  = new FileInputStream(ApplicationConfigurator.getFile("config", "dip.properties"))) {
			Properties config = new Properties();
			config.load(fis);
			dipProperties = new HashMap<>(Maps.<String,String>fromProperties(config));
		}

		ConnectionsDAO dao = SpringUtils.getBean(ConnectionsDAO.class);

		IImpersonationResolverService resolver = SpringUtils.getBean(IImpersonationResolverService.class);
		logger.infoV("Building Spark exec env impersonationEnabled=%s user=%s auth=%s", resolver.isEnabled(), impersonatedUser, authCtx.getAuthSource().name());
		// Only enabling is recorded here. With the resolver disabled the fields keep their current
		// values and the impersonatedUser argument is ignored.
		if(resolver.isEnabled()) {
			this.impersonationEnabled = true;
			this.impersonatedUser = impersonatedUser;

		}

		// Computed once for the whole loop. When true, the per-connection readability check below
		// is bypassed.
		boolean insecureAccessToConnection = allowInsecureAccessToConnection();

		for (Map.Entry<String,DSSConnection> conn : dao.list().entrySet()) {
			if(!insecureAccessToConnection && !conn.getValue().detailsReadableBy(authCtx)) {
				continue;
			}
			// Types are tested in order, with the instanceof AbstractSQLConnection test last, so a
			// connection whose type string matches an earlier branch takes that branch. A
			// connection matching none is dropped without a log line.
			try {
				    if (conn.getValue().getType().equals("HDFS")) {
				        logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
				        // The map receives the deep copy, not the object held by the DAO.
				        HDFSConnection decryptedConn = JSON.deepCopy((HDFSConnection) conn.getValue());
				        connections.put(conn.getKey(), decryptedConn);
				    }
				    else if (conn.getValue().getType().equals("EC2")) {
				        logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
				        EC2Connection decryptedConn = JSON.deepCopy((EC2Connection) conn.getValue());
				        // continue here skips to the next connection from inside the try, so a
				        // proxied connection is left out entirely.
				        if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
				            logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
				            continue;
				        } else {
				            connections.put(conn.getKey(), decryptedConn);
				        }
				    }
					else if (conn.getValue().getType().equals("Azure")) {
						logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
						AzureConnection decryptedConn = JSON.deepCopy((AzureConnection) conn.getValue());
						if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
							logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
							continue;
						} else {
							connections.put(conn.getKey(), decryptedConn);
						}
					}
					else if (conn.getValue().getType().equals("GCS")) {
				        logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
				        GCSConnection decryptedConn = JSON.deepCopy((GCSConnection) conn.getValue());
				        if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
				            logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
				            continue;
				        } else {
				            connections.put(conn.getKey(), decryptedConn);
						}
					}
					else if ("Snowflake".equals(conn.getValue().getType())) {
						logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
						SnowflakeConnection decryptedConn = JSON.deepCopy((SnowflakeConnection) conn.getValue());
						if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
							logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
							continue;
						} else {
							connections.put(conn.getKey(), decryptedConn);
						}
					}
					else if ("iceberg".equals(conn.getValue().getType())) {
                                            logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
                                            IcebergConnection decryptedConn = JSON.deepCopy((IcebergConnection) conn.getValue());
                                            if(decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
                                                logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
                                                continue;
                                            } else {
                                                // Only JDBC-catalog Iceberg connections contribute
                                                // driver jars. Other catalog types are stored
                                                // without touching additionalLocalJars.
                                                if(decryptedConn.params.icebergCatalogType == IcebergConnection.IcebergCatalogType.JDBC) {
                                                    List<String> jarsToAdd = Lists.newArrayList();
                                                    // A failure while listing driver jars is logged and
                                                    // treated as an empty list, so the connection is
                                                    // still stored below.
                                                    try {
                                                        List<String> driverJars = decryptedConn.getKnownDriverJars();
                                                        if (driverJars.size() > 0) {
                                                            logger.info("Got " + driverJars.size() + " jars to add for the driver of " + conn.getKey());
                                                        }
                                                        jarsToAdd.addAll(driverJars);

                                                    } catch (Exception e) {
                                                        logger.warn("Unable to list jars to use for drivers in spark", e);
                                                    }
                                                    // Whatever addJDBCJars decides about the jars, the
                                                    // connection is stored on the next step.
                                                    addJDBCJars(canAddAdditionalJar, jarsToAdd);
                                                }

                                                connections.put(conn.getKey(), decryptedConn);
                                            }
                                    }
					else if (conn.getValue().getType().equals("Kafka")) {
						logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
						KafkaConnection decryptedConn = JSON.deepCopy((KafkaConnection) conn.getValue());
						connections.put(conn.getKey(), decryptedConn);
					}
					else if (conn.getValue().getType().equals("SQS")) {
				        logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
				        SQSConnection decryptedConn = JSON.deepCopy((SQSConnection) conn.getValue());
				        if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
				            logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
				            continue;
				        } else {
				            connections.put(conn.getKey(), decryptedConn);
				        }
				    }
				    else if (conn.getValue().getType().equals("Filesystem")) {
						logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
						// Stored without a copy, so the map shares the DAO's instance.
						connections.put(conn.getKey(), conn.getValue());
					}
					else if (conn.getValue() instanceof AbstractSQLConnection) {
				        logger.infoV("Possibly adding details for connection type=%s name=%s", conn.getValue().getType(), conn.getKey());
                        AbstractSQLConnection decryptedConn = JSON.deepCopy((AbstractSQLConnection) conn.getValue());
                        // Only proceed if we don't have any proxy.
                        if (decryptedConn.getProxySettings() != null && decryptedConn.getProxySettings().hasProxy()) {
                            logger.info("Proxy access not supported in the Spark driver -> don't put the connection");
                            continue;
                        } else {
                            List<String> jarsToAdd = Lists.newArrayList();
                            try {
                                // Same jar handling as the JDBC Iceberg branch: listing errors are
                                // logged, and addJDBCJars never prevents the put below.
                                List<String> driverJars = decryptedConn.getKnownDriverJars();
                                if (driverJars.size() > 0) {
                                    logger.info("Got " + driverJars.size() + " jars to add for the driver of " + conn.getKey());
                                }
                                jarsToAdd.addAll(driverJars);

                            } catch (Exception e) {
                                logger.warn("Unable to list jars to use for drivers in spark", e);
                            }
                            addJDBCJars(canAddAdditionalJar, jarsToAdd);

                            connections.put(conn.getKey(), decryptedConn);
                        }
                    }
			} catch (IllegalArgumentException e ) {
				if (ExceptionUtils.hasCauseWithMessage(e, "Failed to decrypt") ) {
					logger.warn("Could not resolve connection details for connection " + conn.getKey() + ", it won't be available for fast access, because of a wrongfully encrypted password: " + ExceptionUtils.getMessageWithCauses(e));
				} else {
					logger.warn("Could not resolve connection details for connection " + conn.getKey() + ", it won't be available for fast access", e);
				}
			} catch (UnsupportedOperationException e) {
				logger.warn("Could not resolve connection details for connection " + conn.getKey() + ", it won't be available for fast access: " + ExceptionUtils.getMessageWithCauses(e));
			} catch (SecurityException e) {
				logger.warn("Could not resolve connection details for connection " + conn.getKey() + ", it won't be available for fast access: " + ExceptionUtils.getMessageWithCauses(e));
			} catch (Exception e) {
				logger.warn("Could not resolve connection details for connection " + conn.getKey() + ", it won't be available for fast access", e);
			}
		}
		logger.debug("End of connections resolution");


		VariablesService vs = SpringUtils.getBean(VariablesService.class);
		// The cast assumes the variables service returns a HierarchicalVariablesContext; any other
		// implementation fails with ClassCastException after the connections are filled.
		this.global = (HierarchicalVariablesContext) vs.getForGlobal();

		for (String project : relevantProjects) {
			// Placeholder entry with no variables of its own, so no context is looked up for it.
			if ("__DKU_ANY_PROJECT__".equals(project)) {
				continue;
			}
			this.perProject.put(project, (HierarchicalVariablesContext) vs.getForProject(project));
		}
	}

	/**
	 * Adds nothing when jars are present but not allowed. An empty list with the flag false goes
	 * to the else branch and adds nothing either. A list with at most one PostgreSQL driver
	 * overall is added whole.
	 */
	private void addJDBCJars(boolean canAddAdditionalJar, List<String> jarsToAdd) {
		if(!jarsToAdd.isEmpty() && ! canAddAdditionalJar) {
			logger.debug("Connection wants to pass jars for drivers but isn't allowed to -> don't put the connection");
		} else {
			// A not-very elegant hack to test if a postgres driver is supposed to be added by name.
			// If this pattern is found, only one of the matching jars can be added without potential class loader problems.
			Pattern postgresJarName = Pattern.compile(".*/postgresql\\-([0-9]+\\.[0-9]+)[\\.\\-].*.jar");
			if(jarsToAdd.stream().anyMatch(f -> postgresJarName.matcher(f).matches())) {
				// Combines jars already collected with the new ones. Identical paths collapse in
				// the Set, so re-adding the same postgres jar counts once.
				Set<String> postgresJars =
						Stream.concat(
							this.additionalLocalJars.stream(),
							jarsToAdd.stream())
							.filter(f -> postgresJarName.matcher(f).matches())
							.collect(Collectors.toSet());
				// Example: with "/lib/postgresql-42.6.0.jar" already collected and
				// "/opt/x/postgresql-42.2.5.jar" requested, the set has two entries and the whole
				// list is skipped, including any non-postgres jars in it.
				if(postgresJars.size() > 1) {
					logger.debug("Connection would add potentially incompatible postgresql drivers, skipping. Jars: " + Joiner.on(", ").join(postgresJars));
					return;
				}
			}
			this.additionalLocalJars.addAll(jarsToAdd);
		}
	}

	/**
	 * Reuses a transaction already attached to the thread. Otherwise it opens a read transaction
	 * that try-with-resources closes once the list is returned.
	 */
	private List<UserDefinedMeaning> getMeanings_autoTxn() throws IOException {
		if (TransactionContext.hasAttachedTransaction()) {
			return getMeanings_T();
		} else {
			TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
			try (Transaction t = transactionService.beginRead()) {
				return getMeanings_T();
			}
		}
	}

	/**
	 * Relies on the caller for the transaction. Here it is reached only through
	 * getMeanings_autoTxn.
	 */
	private List<UserDefinedMeaning> getMeanings_T() throws IOException {
		MeaningsDAO meaningsDAO = SpringUtils.getBean(MeaningsDAO.class);
		return meaningsDAO.listUnsafe();
	}


	/**
	 * When running without config, forces the values of certain keys to the values given by "dku.spark.override.<nameOfTheKey>"
	 */
	private void setForcedDipProperties() {

		// replace strips every occurrence of the prefix, not only the leading one. Overrides are
		// put after the copy, so they win over the original key, and the prefixed keys stay in the
		// forced params. Example: "a=1" plus "dku.spark.override.a=2" yields a=2 and
		// dku.spark.override.a=2.
		if(ApplicationConfigurator.getRunsWithoutConfig()){
			Map<String, String> properties = new HashMap<>(dipProperties);
			
			Map<String,String> overridenProperties = new HashMap<>();
			for(Map.Entry<String, String> entry: dipProperties.entrySet()) {
				if(entry.getKey().startsWith(SPARK_OVERRIDE_PREFIX)){
					String keyToOverride = entry.getKey().replace(SPARK_OVERRIDE_PREFIX, "");
					logger.info(String.format("Will override dip.properties '%s' with '%s'", keyToOverride, entry.getValue()));
					overridenProperties.put(keyToOverride, entry.getValue());
				}
			}
			properties.putAll(overridenProperties);

			ApplicationConfigurator.setForcedParams(new Params(properties));
		}
	}

	/**
	 * Expects an env filled by fillInBackendOrJEK and installs it process-wide. Connections are
	 * added into the DAO's map without clearing it, so entries from earlier loads stay unless
	 * overwritten by name.
	 */
	public void loadInDriver() {
		setForcedDipProperties();

		ManualConnectionsDAO driverDAO = (ManualConnectionsDAO) SpringUtils.getBean(ManualConnectionsDAO.class);
		for (Map.Entry<String, DSSConnection> conn : this.connections.entrySet()) {
			driverDAO.map.put(conn.getKey(), conn.getValue());
		}

		ManualVariablesService mvs = SpringUtils.getBean(ManualVariablesService.class);
		// The service receives this env's own variable maps, so later changes to perProject here
		// are visible there.
		mvs.global = this.global;
		mvs.perProject = this.perProject;
		mvs.dssUserLogin = this.dssUserLogin;

		logger.infoV("Loading exec env with impersonation enabled=%s user=%s login=%s", this.impersonationEnabled, this.impersonatedUser, this.dssUserLogin);
		NoopImpersonationResolverService resolver = SpringUtils.getBean(NoopImpersonationResolverService.class);
		resolver.setSettings(this.impersonationEnabled, this.impersonatedUser);

		// Replaces the cluster settings for the whole process with ones derived from the Hadoop
		// settings captured at fill time.
		ClusterSelector.forceSettings(ClusterSettings.makeFromHadoopSettings(this.hadoopSettings));
	}

	/**
	 * Thread-local counterpart of loadInDriver: connections, variables, impersonation and cluster
	 * settings apply only to the calling thread, so it must run on the thread that will execute
	 * the job.
	 */
	public void loadInDriverMultithread() {
		logger.infoV("Loading exec env with impersonation enabled=%s user=%s login=%s", this.impersonationEnabled, this.impersonatedUser, this.dssUserLogin);

		setForcedDipProperties();

		ThreadLocalManualConnectionsDAO driverDAO = (ThreadLocalManualConnectionsDAO) SpringUtils.getBean(ThreadLocalManualConnectionsDAO.class);
		// Hands over this env's connections map itself.
		driverDAO.set(this.connections);

		ThreadLocalManualVariablesService mvs = SpringUtils.getBean(ThreadLocalManualVariablesService.class);
		mvs.setGlobalContext(this.global);
		mvs.setProjectContexts(this.perProject);
		mvs.setDSSUserLogin(this.dssUserLogin);

		ThreadLocalManualImpersonationResolverService resolver = SpringUtils.getBean(ThreadLocalManualImpersonationResolverService.class);
		resolver.setSettings(this.impersonationEnabled, this.impersonatedUser);

		ClusterSelector.forceSettingsOnCurrentThread(ClusterSettings.makeFromHadoopSettings(this.hadoopSettings));
	}

	/**
	 * Shared by every instance and by the static allowInsecureAccessToConnection.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.spark.exec");

}
