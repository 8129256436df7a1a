/*
 * Keeps a keyed pool of interactive SparkSQL connections, each backed by a spark-submit process
 * that connects back to a local socket. take() works out the caller's impersonation target and the
 * current settings and cluster change versions, builds a SparkSQLConnectionKey and borrows from
 * the commons-pool pool, whose factory creates, validates and destroys the wrapped connections.
 * The caller gets a SparkSQLConnection whose close() hands the wrapper to give(), which drops it
 * if either change version has moved since it was taken and otherwise returns it to the pool. An
 * API ticket is acquired when a connection is built and released when it is destroyed, directly or
 * through the backend when running in a FEK process. The change-version counters are shared
 * mutable state, guarded by the service's monitor.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.DSSJobKernelMain;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.DSSFutureKernelMain;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.logging.SparkLoggingConfigurator;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.sparksql.DkuSparkSQLConnection;
import com.daltetra.dip.spark.sparksql.SparkSubmitSparkSQLHandler;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.spark.yarnaware.YarnClusterCacheDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LoggableCommand;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Maps;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SparkSQLConnectionPoolService {

	/**
	 * Pool key; equality covers the auth context string, cluster ids, impersonation target,
	 * database and spark conf, but not the two change versions, so keys that differ only by
	 * version share one pool entry.
	 */
	public static class SparkSQLConnectionKey {
		private final AuthCtx authCtx;
		private final String database;
		private final String clusterId;
		private final String k8sClusterId;
		/**
		 * Cached at construction because hashCode and equals rely on it; this also means authCtx
		 * must be non-null.
		 */
		private final String authCtxStr;
		private final int changeVersion;
		private final int clusterChangeVersion;
		private final List<SimpleKeyValue> sparkconf;
		private final UserImpersonationTarget impersonationTarget;

		public SparkSQLConnectionKey(String clusterId, String k8sClusterId, AuthCtx authCtx, UserImpersonationTarget impersonationTarget, String database, List<SimpleKeyValue> sparkconf,
				int changeVersion, int clusterChangeVersion) {
			this.clusterId = clusterId;
			this.k8sClusterId = k8sClusterId;
			this.authCtx = authCtx;
			this.impersonationTarget = impersonationTarget;
			this.clusterChangeVersion = clusterChangeVersion;
			// A null conf becomes an empty list, so null and empty compare equal and
			// equals/hashCode need no null check on it.
			this.sparkconf = sparkconf != null ? sparkconf : new ArrayList<>();
			this.changeVersion = changeVersion;
			this.authCtxStr = authCtx.toString();
			this.database = database;
		}

		public int getChangeVersion() {
			return changeVersion;
		}

		public int getClusterChangeVersion() {
			return clusterChangeVersion;
		}

		public AuthCtx getAuthCtx() {
			return authCtx;
		}

		public UserImpersonationTarget getImpersonationTarget() {
			return impersonationTarget;
		}

		public String getDatabase() {
			return database;
		}

		public String getClusterId() {
			return clusterId;
		}

		public String getK8sClusterId() {
			return k8sClusterId;
		}

		public List<SimpleKeyValue> getSparkconf() {
			return sparkconf;
		}

		@Override
		public String toString() {
			return "<Key: authCtx=" + authCtxStr + " impersonationTarget="+impersonationTarget+" clusterId=" + StringUtils.defaultIfBlank(clusterId, "") + " k8sClusterId="+StringUtils.defaultIfBlank(k8sClusterId, "") + " db="
					+ database + " sparkConf=" + JSON.json(sparkconf) + "/>";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + authCtxStr.hashCode();
			// A blank cluster id hashes as 0, the same as null, while equals still tells "" and
			// null apart through StringUtils.equals.
			result = prime * result + (StringUtils.isBlank(clusterId) ? 0 : clusterId.hashCode());
			result = prime * result + (StringUtils.isBlank(k8sClusterId) ? 0 : k8sClusterId.hashCode());
			result = prime * result + (impersonationTarget == null ? 0 : impersonationTarget.hashCode());
			result = prime * result + (StringUtils.isBlank(database) ? 0 : database.hashCode());
			result = prime * result + sparkconf.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)		return true;
			if (obj == null)   		return false;
			if (getClass() != obj.getClass())	return false;
			SparkSQLConnectionKey other = (SparkSQLConnectionKey) obj;
			if (!authCtxStr.equals(other.authCtxStr))	return false;
			if (!StringUtils.equals(clusterId, other.clusterId))	return false;
			if (!StringUtils.equals(k8sClusterId, other.k8sClusterId))	return false;
			if (!Objects.equals(impersonationTarget, other.impersonationTarget))	return false;
			if (!StringUtils.equals(database, other.database))	return false;
			if (!sparkconf.equals(other.sparkconf))				return false;
			return true;
		}

	}

	/**
	 * Shared by every pool instance; the ids only label connections in log lines.
	 */
	private static final AtomicInteger nextConnectionId = new AtomicInteger();

	/**
	 * Pooled object: the SQL connection, its spark settings, the API ticket it runs with and its
	 * compute usage record, all of which destroyObject must release.
	 */
	static class SparkSQLConnectionWrapper {
		public final DkuSparkSQLConnection connection;
		public final int connectionId;
		public final APITicketService.Ticket ticket;
		private final SparkConnection sparkConnection;
		final ComputeResourceUsage cru;

		SparkSQLConnectionWrapper(SparkConnection sparkConnection, DkuSparkSQLConnection connection, int connectionId, APITicketService.Ticket ticket, ComputeResourceUsage cru) {
			this.connection = connection;
			this.connectionId = connectionId;
			this.ticket = ticket;
			this.sparkConnection = sparkConnection;
			this.cru = cru;
		}
	}

	/**
	 * In a FEK process the kernel's own ticket authenticates a privileged backend call that issues
	 * a new ticket, which is returned under the kernel's original user; elsewhere the ticket is
	 * created directly for the key's auth context, with the key as its payload.
	 */
	private APITicketService.Ticket acquireTicketForSpark(SparkSQLConnectionKey key) throws IOException {
		APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
		if (RemoteRunNetworkingUtils.getServerKind() == MainLoggingConfigurator.ProcessType.FEK) {
			APITicketService.Ticket kernelTicket = apiTicketService.getSingleTicket();
			try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
				String apiTicket = apiClient.postFormToJSON("/dip/api/pintercom/futures/acquire-api-ticket", String.class, new Object[] {
						// security
						"kernelAPITicket", kernelTicket.getSecret(),
						// parameters
						"kernelId", DSSFutureKernelMain.id,
						"description", "SparkSQL Livy notebook"
				});
				return new APITicketService.Ticket().withUser(kernelTicket.getOriginalUser()).withSecret(apiTicket);

			}
		} else {
			return apiTicketService.createTicket(key.authCtx, "SparkSQL Livy notebook", key);
		}
	}

	/**
	 * Must match how the ticket was acquired: FEK processes release it through the backend using
	 * the kernel ticket, other processes expire it locally.
	 */
	private void releaseTicket(APITicketService.Ticket ticket) throws IOException {
		APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
		if (RemoteRunNetworkingUtils.getServerKind() == MainLoggingConfigurator.ProcessType.FEK) {
			APITicketService.Ticket kernelTicket = apiTicketService.getSingleTicket();
			try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
				apiClient.postFormToJSON("/dip/api/pintercom/futures/release-api-ticket", Void.class, new Object[] {
						// security
						"kernelAPITicket", kernelTicket.getSecret(),
						// parameters
						"apiTicket", ticket.getSecret()
				});
			}
		} else {
			apiTicketService.expireTicket(ticket);
		}
	}

	/**
	 * Factory the pool calls for creating, checking and destroying connections; validation runs on
	 * borrow, return and idle scans as configured in startPool.
	 */
	private final KeyedPoolableObjectFactory<SparkSQLConnectionKey, SparkSQLConnectionWrapper> connectionFactory
		= new BaseKeyedPoolableObjectFactory<SparkSQLConnectionKey, SparkSQLConnectionWrapper>() {

		@Override
		public SparkSQLConnectionWrapper makeObject(SparkSQLConnectionKey key) throws Exception {
			logger.info("Creating a new SparkLivy connection (db="+key.getDatabase()+")");
			ClusterSelector clusterSelector = new ClusterSelector();
			// A non-blank cluster id selects that cluster, with the optional k8s cluster;
			// otherwise the global cluster settings apply.
			ClusterSettings clusterSettings = StringUtils.isNotBlank(key.getClusterId())
					? clusterSelector.selectForCluster(key.getAuthCtx(), key.getClusterId(), key.getK8sClusterId())
					: clusterSelector.selectGlobal(key.authCtx);

			SparkSettings sparkSettings = clusterSettings.getSparkSettings();
			HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();

			if (sparkSettings.interactiveExecutionEngine == null) {
				throw new IllegalStateException("Interactive SparkSQL is not activated");
			}

			// Falls back to the runtime config named "default" when no interactive config is set.
			SparkExecRuntimeConfig interactiveExecutionConfig = sparkSettings.getByName(StringUtils.defaultIfBlank(sparkSettings.configForInteractive, "default"));
			List<SimpleKeyValue> conf = SparkJobHelper.composeConf(key.getAuthCtx(), "__DKU_ANY_PROJECT__", sparkSettings, interactiveExecutionConfig, key.getSparkconf());

			UserImpersonationTarget impersonationTarget = key.getImpersonationTarget();
			// Only SPARK_SUBMIT is handled; any other engine raises an Error rather than an
			// Exception.
			switch (sparkSettings.interactiveExecutionEngine) {
			case SPARK_SUBMIT: {
				AutoDelete sparkSubmitRunDir = FlowJobUtils.getTmpFolder("spark-submit", "out");
				logger.info("Setup files for sparksql notebook in " + sparkSubmitRunDir.getAbsolutePath());
				// The helper is closed as soon as the connection is built or fails; it prepares
				// the run directory, cloud credential keys and metastore keys for the job
				// environment.
				try (SparkBasedActivityHelper helper = new SparkBasedActivityHelper("__DKU_ANY_PROJECT__", key.authCtx, sparkSubmitRunDir, impersonationTarget)) {
					helper.configure(new HashSet<>(), key.getSparkconf(), clusterSettings);
					helper.setCloudCredentialsConfKeys(interactiveExecutionConfig);
					new SparkConfigEnricher().setMetastoreConfKeysInAdditionalSparkConf(interactiveExecutionConfig, helper.getJobExecEnv());

					ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forPooledSparkSQLConnection(key.getAuthCtx());
					// The usage context is attached to the calling thread only for the build and
					// always cleared afterwards, so a pool thread does not keep it for later work.
					CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
					try {
						return createSparkSubmit(key, sparkSettings, hadoopSettings, conf, helper, interactiveExecutionConfig);
					} finally {
						CurrentComputeResourceUsageContext.clear();
					}
				}
			}
			default:
				throw new Error("Unsupported execution engine: " + sparkSettings.interactiveExecutionEngine);
			}
		}

		// Builds the spark-submit job, starts its callback socket and wraps it in a
		// DkuSparkSQLConnection; on any failure it releases the ticket, the socket and the run
		// context before rethrowing.
		private SparkSQLConnectionWrapper createSparkSubmit(SparkSQLConnectionKey key, SparkSettings sparkSettings, HadoopSettings hadoopSettings, List<SimpleKeyValue> conf,
				SparkBasedActivityHelper helper, SparkExecRuntimeConfig executionConfig) throws Exception {
			SparkConnection sparkConnection = SparkConfigurator.configureConnectionForDatabase(key.getDatabase(), conf, SparkSQLConnectionPoolService.this);

			// The connection settings come from the database, so the cluster id and cluster
			// settings are set on it here before setupFromSettings reads them.
			sparkConnection.params.clusterId = key.getClusterId();
			sparkConnection.hadoopSettings = hadoopSettings;
			sparkConnection.sparkSettings = sparkSettings;
			SparkConfigurator.setupFromSettings(sparkConnection.params, sparkSettings);

			// Acquire a ticket for our future
			APITicketService.Ticket ticket = acquireTicketForSpark(key);
			ResponderKernelLink serverSocket = null;
			SparkJobHelper.SparkJobContext context = null;
			try {

				// Create a server socket, which will be used to initiate with the future
				PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
				// Listens on a port from the configured range, keyed by the ticket secret; that
				// port is the single argument handed to the Spark entry point below so the process
				// can connect back.
				serverSocket = new ResponderKernelLink(ticket.getSecret(), dssPortRange);
				int socketPort = serverSocket.getPort();
				logger.info("Started a socket on port " + socketPort);

				// Generate the spark submit command
				EnvironmentStash stash = new EnvironmentStash();
				stash.fillDefault();

				stash.env.putAll(helper.getProcessExtraEnv());
				// The spawned process receives the ticket secret through its environment.
				stash.apiTicket = ticket.getSecret();

				// Inside a job kernel the process is pointed at the kernel's intercom and the
				// current activity; containerized jobs are refused outright.
				if (RemoteRunNetworkingUtils.getServerKind() == MainLoggingConfigurator.ProcessType.JEK) {
					AbstractCodeBasedActivityRunner.FlowSpec spec = new AbstractCodeBasedActivityRunner.FlowSpec();
					spec.tintercomAPIBase = "kernel/tintercom";
					spec.jekHost = DSSJobKernelMain.getKernelHost();
					spec.jekPort = DSSJobKernelMain.getKernelPort();
					spec.currentActivityId = JobContext.getCurrentActivity();
					stash.flowSpec = spec;
				} else if (ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CDE) {
					throw new UnsupportedOperationException("SparkSQL is not available from containerized jobs");
				}

				// Anonymous builder passing the fixed notebook entry class and the socket port to
				// makeClassJob; it is also handed to the cluster/client setup below.
				SparkJobBuilder jobBuilder = new SparkJobBuilder() {

					@Override
					public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
						return helper.makeClassJob("DSS notebook (SQL)", false, effectiveConf, mainClass(), Integer.toString(socketPort));
					}

					@Override
					public String mainClass() {
						return "com.daltetra.dip.spark.notebook.InteractiveSparkSQLEntryPoint";
					}

					@Override
					public boolean isMLLib() {
						return false;
					}

				};
				ComputeResourceUsage cru = new ComputeResourceUsage();
				SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build("__DKU_ANY_PROJECT__", key.getAuthCtx(), sparkSettings, hadoopSettings, key.getImpersonationTarget(), executionConfig);
				sparkSubmitHelper.setK8SClusterId(key.k8sClusterId);
				sparkSubmitHelper.setComputeResourceUsage(cru);
				SparkSubmitJob job = jobBuilder.buildSparkJob(sparkSubmitHelper, helper.getProcessRunDir(), sparkSettings, conf);

				// Add custom properties
				for (AbstractSQLConnection.CustomDatabaseProperty kv: sparkConnection.params.properties) {
					job.conf.add(new SimpleKeyValue(kv.name, kv.value));
				}

				// Logging configuration files are copied into the run dir and shipped with the job
				// as non-secret files.
				for (File file: SparkLoggingConfigurator.copyConfigurationFilesToRunDir(helper.getProcessRunDir())) {
					job.nonSecretGlobalFiles.add(file.getAbsolutePath());
				}

				// The run context depends on whether the job runs in cluster or client mode; it is
				// kept so the catch block can close it.
				if (sparkSubmitHelper.runsInClusterMode(job)) {
					context = sparkSubmitHelper.setupRunUsingCluster(SparkJobHelper.RunMode.SPARK, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), null);
				} else {
					context = sparkSubmitHelper.setupRunUsingClient(SparkJobHelper.RunMode.SPARK, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), null);
				}
				// Start is reported only once setup succeeded; the matching completion is reported
				// in destroyObject.
				cru.reportStartNoFail();

				LoggableCommand cmd = sparkSubmitHelper.toCommand(job);
				logger.info("Execute spark-submit:\n" + cmd.getLogString());
				ProcessBuilder builder = new ProcessBuilder();
				builder.directory(helper.getProcessRunDir());
				// The process environment is the stash's variables, including the ticket secret
				// and any job-kernel flow spec.
				builder.environment().putAll(stash.getAsEnvVariables(true, true, false));

				builder.command(cmd.getCommands());
				// Execute the process and connect to the server socket
				SparkSubmitSparkSQLHandler sparkSQLHandler = new SparkSubmitSparkSQLHandler(key.getAuthCtx(), builder, serverSocket, context,
						"__DKU_ANY_PROJECT__", key.getImpersonationTarget());
				// The process is started and joined to the socket through the handler, which the
				// connection then uses with the database's name and fetch size.
				DkuSparkSQLConnection conn = new DkuSparkSQLConnection(sparkSQLHandler, sparkConnection.params.db, sparkConnection.params.fetchSize);

				SparkSQLConnectionWrapper wrapper = new SparkSQLConnectionWrapper(sparkConnection, conn, nextConnectionId.getAndIncrement(), ticket, cru);
				logger.info("Created SparkLivy connection id=" + wrapper.connectionId);
				return wrapper;
			} catch (Exception e) {
				logger.error("Failed to create Livy batch", e);
				// Cleanup runs in order: ticket, socket, run context; socket and context errors
				// are only logged so the first exception is the one rethrown.
				releaseTicket(ticket);
				try {
					if (serverSocket != null) serverSocket.close();
				} catch (Exception e2) {
					logger.error("Failed to close socket", e2);
				}
				try {
					if (context != null) context.close();
				} catch (Exception e2) {
					logger.error("Failed to close yarn-cluster context", e2);
				}
				throw e;
			}
		}

		@Override
		public void activateObject(SparkSQLConnectionKey key, SparkSQLConnectionWrapper connection) throws Exception {
			if (logger.isTraceEnabled()) logger.trace("Activate SparkLivy connection id=" + connection.connectionId);
		}

		@Override
		public void destroyObject(SparkSQLConnectionKey key, SparkSQLConnectionWrapper connection) throws Exception {
			// Close errors are held back until the ticket is released and completion reported,
			// both of which run whether or not close succeeded.
			logger.debug("Destroy SparkLivy connection id=" + connection.connectionId);
			Exception caught = null;
			try {
				connection.connection.close();
			} catch (Exception e) {
				logger.error("Failed to close connection", e);
				caught = e;
			} finally {
				releaseTicket(connection.ticket);
				if (connection.cru != null) {
					connection.cru.reportCompleteNoFail();
				}
			}
			// If the close failed, re-raise the "close" exception to be handled according to the pool properties
			if (caught != null) {
				throw caught;
			}

		}

		@Override
		public void passivateObject(SparkSQLConnectionKey key, SparkSQLConnectionWrapper connection) throws Exception {
			if (logger.isTraceEnabled()) logger.trace("Passivate SparkLivy connection id=" + connection.connectionId);
		}

		// A connection whose health check throws SQLException is reported invalid so the pool
		// destroys it instead of handing it out or keeping it idle.
		@Override
		public boolean validateObject(SparkSQLConnectionKey key, SparkSQLConnectionWrapper connection) {
			if (logger.isTraceEnabled()) logger.trace("Validate SparkLivy connection id=" + connection.connectionId);
			try {
				connection.connection.checkHealth();
				return true;
			} catch (SQLException e) {
				logger.warn("SparkLivy connection id=" + connection.connectionId + " is not functional anymore, dropping it", e);
				return false;
			}
		}
	};

	/**
	 * Created in startPool after construction; take and give assume it is set.
	 */
	private GenericKeyedObjectPool<SparkSQLConnectionKey, SparkSQLConnectionWrapper> connectionsPool;

	@PostConstruct
	private void startPool() {
		Params p = ApplicationConfigurator.getParams();

		// Each tunable is read as prefix plus a suffix from the application params, with defaults
		// in milliseconds.
		final String prefix = "dku.spark.sparkSQLConnectionsPool";

		connectionsPool = new GenericKeyedObjectPool<SparkSQLConnectionKey, SparkSQLConnectionWrapper>(connectionFactory);

		// round-robin between the open connections rather than constantly using the same one
		connectionsPool.setLifo(false);

		connectionsPool.setTestOnBorrow(true);
		connectionsPool.setTestOnReturn(true); // to be sure not to return a broken connection and mess with other users
		connectionsPool.setTestWhileIdle(true);
		// Idle connections older than 10 minutes by default are destroyed by the evictor, which
		// runs every 2 minutes by default and releases their tickets through destroyObject.
		connectionsPool.setMinEvictableIdleTimeMillis(p.getIntParam(prefix + ".connectionEvictTimeMS", 10*60*1000)); // 10 min
		connectionsPool.setTimeBetweenEvictionRunsMillis(p.getIntParam(prefix +  ".connectionEvictRunIntervalMS", 120*1000)); // 2 min

		// when exhausted, create a new connection
		connectionsPool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
	}

	/**
	 * JDBC-style handle given to callers; closing it returns the pooled wrapper rather than
	 * closing the Spark connection.
	 */
	public static class SparkSQLConnection extends SQLConnectionProvider.SQLConnectionWrapper {
		public final SparkSQLConnectionKey key;

		private final SparkSQLConnectionPoolService service;
		private final SparkSQLConnectionWrapper wrapper;
		/**
		 * Makes close idempotent so the wrapper goes back to the pool at most once.
		 */
		private boolean isClosed = false;

		private SparkSQLConnection(SparkSQLConnectionWrapper wrapper, SparkSQLConnectionKey key, SparkSQLConnectionPoolService service, String debugId, boolean verboseRollback) {
			// Connection data is derived from the pooled spark connection for this key's auth
			// context.
			super(wrapper.sparkConnection.getConnectionData_NT(key.authCtx, null), wrapper.connection, debugId, verboseRollback);
			this.wrapper = wrapper;
			this.key = key;
			this.service = service;
		}

		public DkuSparkSQLConnection getLivyConnection() {
			return wrapper.connection;
		}

		public SparkConnection getSparkConnection() {
			return wrapper.sparkConnection;
		}

		@Override
		public ComputeResourceUsage getComputeResourceUsage() {
			return wrapper.cru;
		}

		@Override
		public void rollbackAndClose() {
			try {
				logger.info("Closing " + this);
				this.close();
				logger.info("Conn " + this + " is now " + isClosed());
			} catch (Exception e) {
				logger.warn("Could not safely close SQL connection " + this, e);
			}
		}

		@Override
		public void close() throws SQLException {
			if (!isClosed) {
				isClosed = true;
				service.give(wrapper, key);
				cru.reportCompleteNoFail();
			}
		}

		@Override
		public boolean isClosed() throws SQLException {
			return isClosed;
		}

	}

	/**
	 * Settings version bumped each time the general settings' modification time changes; guarded
	 * by the service monitor.
	 */
	private int changeVersion = 0;
	/**
	 * 0 means the settings have not been read yet, so the first read never counts as a change.
	 */
	private long generalSettingsLastModified = 0;
	/**
	 * Per-cluster version and last seen modification time, both guarded by the service monitor.
	 */
	private Map<String, Integer> clusterChangeVersion = Maps.newHashMap();
	private Map<String, Long> clusterLastModified = Maps.newHashMap();

	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;
	@Autowired
	private ClustersDAO clustersDAO;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private IImpersonationResolverService impersonationService;
	@Autowired
	private YarnClusterCacheDAO yarnClusterCacheDAO;

	/**
	 * Reads the settings' modification time inside the caller's transaction, or a short read
	 * transaction if none; when a time seen before changes, the version is bumped and the whole
	 * pool cleared. Example: first read 500 leaves version 0, a later read 600 makes it 1 and
	 * clears the pool.
	 */
	private int getConfigurationChangeVersion() throws IOException {
		final long lastModified;
		if (TransactionContext.hasAttachedTransaction()) {
			lastModified = generalSettingsDAO.getLastModified();
		} else {
			try (Transaction t = transactionService.beginRead()) {
				lastModified = generalSettingsDAO.getLastModified();
			}
		}

		// Only the comparison and update are synchronized, so the DAO read stays outside the lock.
		synchronized (this) {
			if (generalSettingsLastModified != 0 && generalSettingsLastModified != lastModified) {
				changeVersion++;
				logger.info("Configuration change, clearing the connections pool");
				connectionsPool.clear();
			}
			generalSettingsLastModified = lastModified;
			return changeVersion;
		}
	}

	/**
	 * Unlike the general settings version, a cluster change only bumps the counter and does not
	 * clear the pool; stale connections are dropped in give when their key holds an older version.
	 */
	private int getClusterConfigurationChangeVersion(String clusterId) throws IOException {
		final long lastModified;
		if (TransactionContext.hasAttachedTransaction()) {
			lastModified = clustersDAO.getLastModifiedOrZero(clusterId);
		} else {
			try (Transaction t = transactionService.beginRead()) {
				lastModified = clustersDAO.getLastModifiedOrZero(clusterId);
			}
		}

		synchronized (this) {
			Integer changeVersion = clusterChangeVersion.get(clusterId);
			if (changeVersion == null) {
				changeVersion = 0;
			}
			// Only a cluster already seen can change version. Example: first call at time 100
			// gives 0, another at 100 gives 0, then 150 gives 1.
			if (clusterLastModified.containsKey(clusterId) && clusterLastModified.get(clusterId) != lastModified) {
				changeVersion++;
			}
			clusterChangeVersion.put(clusterId, changeVersion);
			clusterLastModified.put(clusterId, lastModified);
			return changeVersion;
		}
	}

	/**
	 * Both change versions are read first, so a settings change clears the pool before borrowing
	 * and the key records the versions in force when it was taken.
	 */
	public SparkSQLConnection take(String clusterId, String k8sClusterId, AuthCtx authCtx, String database, List<SimpleKeyValue> sparkconf, String projectKey) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Acquire SparkLivy connection active=" + connectionsPool.getNumActive() + " idle=" + connectionsPool.getNumIdle() + " changeVersion=" + changeVersion);
		}
		try {
			SparkSQLConnectionWrapper wrapper;

			final int currentChangeVersion = getConfigurationChangeVersion();
			final int currentClusterChangeVersion = getClusterConfigurationChangeVersion(clusterId);
			UserImpersonationTarget impersonationTarget;
			if (impersonationService.isEnabled()) {
				try {
					impersonationTarget =  impersonationService.getTargetUser(projectKey, authCtx);
				} catch (DKUSecurityException e) {
					throw new SQLException("Impersonation denied", e);
				}
			} else {
				impersonationTarget = new UserImpersonationTarget(System.getProperty("user.name"), SparkJobHelper.safeGetLoginShortUserName());
			}
			
			SparkSQLConnectionKey key = new SparkSQLConnectionKey(clusterId, k8sClusterId, authCtx, impersonationTarget, database, sparkconf, currentChangeVersion, currentClusterChangeVersion);
			logger.info("take key " + key + " active=" + connectionsPool.getNumActive(key) + " idle=" + connectionsPool.getNumIdle(key));
			// May reuse an idle connection for an equal key or build a new one; either way it is
			// validated on borrow.
			wrapper = connectionsPool.borrowObject(key);

			// The random suffix tells apart handles that share the same key.
			String debugId = key.toString() + "-" + SecretKeyGenerator.generateSmall();
			return new SparkSQLConnection(wrapper, key, this, debugId, true);

		} catch(IllegalStateException e) {
			throw new Exception("Pool should not be closed", e);
		} catch(NoSuchElementException e) {
			throw new Exception("Pool should not be empty", e);
		} catch (InterruptedException e) {
			// that is from borrowObject
			throw e;
		} catch (Exception e) {
			throw new CodedSQLException(SparkCodes.ERR_SPARK_LIVY_CONNECTION_FAILED, "Could not create SparkLivy connection", e);
		}
	}

	/**
	 * Called from SparkSQLConnection.close; a mismatch in either change version destroys the
	 * wrapper, otherwise it goes back to the pool and is validated on return. Example: a key taken
	 * at settings version 0 after a settings edit meets version 1 and is invalidated.
	 */
	public void give(SparkSQLConnectionWrapper connection, SparkSQLConnectionKey key) {
		if (logger.isTraceEnabled()) {
			logger.trace("Return SparkLivy connection id=" + connection.connectionId);
		}
		logger.info("give key " + key);

		// Any failure is logged and swallowed, so closing a handle never throws from here.
		try {
			final int currentChangeVersion = getConfigurationChangeVersion();
			final int currentClusterChangeVersion = getClusterConfigurationChangeVersion(key.getClusterId());
			if (key.getChangeVersion() != currentChangeVersion) {
				logger.info("Configuration change happened, invalidating it");
				connectionsPool.invalidateObject(key, connection);
			} else if (key.getClusterChangeVersion() != currentClusterChangeVersion) {
				logger.info("Cluster configuration change happened, invalidating it");
				connectionsPool.invalidateObject(key, connection);
			} else {
				connectionsPool.returnObject(key, connection);
			}
		} catch (Exception e) {
			logger.error("Failed to return a connection", e);
		}
	}

	private final static Logger logger = Logger.getLogger("dku.spark.livy.pool");
}
