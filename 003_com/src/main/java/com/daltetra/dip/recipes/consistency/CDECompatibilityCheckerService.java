/*
 * Decides whether a recipe can run in a container or must fall back to local execution. It first
 * asks a ContainerExecConfigSelector for the project's container config. When one is found, it
 * resolves each flat input and output of the recipe to a dataset, managed folder or other flow
 * item, and from there to its connection. It then records a reason for each incompatibility it
 * finds: internal or Hive datasets, localhost hosts, Kerberos, some auth modes, and Python steps
 * in a shaker payload. Reasons go to a WarningCollector. One collector keeps them for the recipe
 * engine status. The other forwards them to a WarningsContext at run time, and any reason there
 * turns the returned config into null.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.KerberizableConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.RedshiftConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.udf.PythonUDF;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CDECompatibilityCheckerService {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    /**
     * Turns a recipe input or output ref, within the recipe's project, into the FlowComputable
     * whose type drives the checks below.
     */
    @Autowired private ComputableFromRefService cfrService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private VariablesService variablesService;

    /**
     * Includes the colon because guessScheme returns schemes with their colon. guessScheme also
     * returns this value when no scheme is found, so an HDFS connection with no explicit scheme
     * counts as HDFS.
     */
    private static final String DEFAULT_HDFS_SCHEME = "hdfs:";

    /**
     * Only WarningsContextCollector adds this prefix; BasicWarningCollector stores the bare
     * reason, which then follows the description's own prefix.
     */
    private static final String WARNING_PREFIX = "Cannot run in containers: ";
    private static final String ENGINE_LABEL_LOCAL_SUFFIX = " (local)";
    private static final String ENGINE_LABEL_CONTAINERIZED_SUFFIX = " (containerized)";

    /**
     * Sink for incompatibility reasons; nok is called once per failed check, and hasWarnings
     * reports whether nok was called at least once. Most checks keep going after a reason, so
     * several reasons can pile up for one recipe.
     */
    public interface WarningCollector {
        void nok(String reason);
        boolean hasWarnings();
    }

    /**
     * Keeps reasons in call order so checkRecipeEngineStatus can read the first one straight from
     * the list.
     */
    private class BasicWarningCollector implements WarningCollector {
        private final List<String> warnings = new ArrayList<>();

        public void nok(String reason) {
            warnings.add(reason);
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }
    }

    /**
     * Forwards each reason at once instead of storing it, so it only counts them to answer
     * hasWarnings. A null warningsContext is allowed, and the reason is then only logged.
     */
    private class WarningsContextCollector implements WarningCollector {
        private final WarningsContext warningsContext;
        private int warningCount = 0;

        public WarningsContextCollector(WarningsContext warningsContext) {
            this.warningsContext = warningsContext;
        }

        public void nok(String reason) {
            warningCount++;
            if (warningsContext != null) {
                warningsContext.addWarning(WarningsContext.WarningType.CONTAINERIZED_ENGINE_INCOMPATIBILITY, WARNING_PREFIX + reason, logger);
            } else {
                logger.warn(WARNING_PREFIX + reason);
            }
        }

        public boolean hasWarnings() {
            return warningCount > 0;
        }
    }

    /**
     * Appends the local suffix to the label, puts the reason in the description and sets the
     * downgrade flag. If the status is already at WARN or ERROR nothing changes, and
     * isCDEDowngradedToLocal keeps whatever value it had.
     */
    private void downgradeRecipeEngineStatus(RecipeEngineStatus status, String reason) {
        if (status.statusWarnLevel == RecipeEngineStatus.WarningLevel.WARN || status.statusWarnLevel == RecipeEngineStatus.WarningLevel.ERROR) {
            // do not show local fallback if there is already a warning
        } else {
            status.label += ENGINE_LABEL_LOCAL_SUFFIX;
            status.description = "Computation cannot run in container: " + reason;

            status.isCDEDowngradedToLocal = true;
        }
    }

    /**
     * Called only when a config was found and no reason was collected; the false flag records that
     * the check ran and passed.
     */
    private void setContainerizedRecipeEngineStatus(RecipeEngineStatus status) {
        status.label += ENGINE_LABEL_CONTAINERIZED_SUFFIX;
        status.isCDEDowngradedToLocal = false;
    }

    /**
     * Status path. status.isCDEDowngradedToLocal must still be null, since the label suffixes are
     * appended, not set, and a second pass would stack them. There are three outcomes. Any reason
     * downgrades the status to local with the first reason. A config with no reasons marks it
     * containerized. A null config with no reasons, where the selector returned null without
     * throwing, leaves the status untouched.
     */
    public void checkRecipeEngineStatus(AuthCtx authCtx, SerializedRecipe sr, @Nullable String payload, RecipeEngineStatus status, ContainerExecSelection containerExecSelection)
        throws IOException, DKUSecurityException {
        BasicWarningCollector collector = new BasicWarningCollector();

        if (status.isCDEDowngradedToLocal != null) { // check if it was already set, that's a bug
            logger.warn("status was already checked for cde, cannot be done multiple times");
            return;
        }

        // Compatibility checks run only when a config exists; when the lookup failed, a reason was
        // already collected and there is nothing to run in.
        ContainerExecRuntimeConfig containerConfig = getContainerConfig(authCtx, sr, containerExecSelection, collector);
        if (containerConfig != null) {
            check(authCtx, sr, payload, collector);
        }

        if (collector.hasWarnings()) {
            // Only the first reason is shown. For example, with ["Cannot use Hive datasets in
            // containers", …] the description becomes "Computation cannot run in container: Cannot
            // use Hive datasets in containers".
            downgradeRecipeEngineStatus(status, collector.warnings.get(0));
        } else if (containerConfig != null) {
            setContainerizedRecipeEngineStatus(status);
        }
    }

    /**
     * Run-time path: returns the config to run with, or null to run locally. It returns null
     * straight away when already running inside a container, so nothing is checked or warned about
     * there. Reasons are reported through warningsContext with the warning prefix.
     */
    @Nullable
    public ContainerExecRuntimeConfig getContainerConfig(boolean isRunningInContainer, AuthCtx authCtx, WarningsContext warningsContext, ContainerExecSelection containerSelection, SerializedRecipe sr, @Nullable String payload)
        throws IOException, DKUSecurityException {

        if (isRunningInContainer) {
            return null;
        }

        WarningsContextCollector collector = new WarningsContextCollector(warningsContext);
        ContainerExecRuntimeConfig containerConfig = getContainerConfig(authCtx, sr, containerSelection, collector);
        if (containerConfig == null) {
            return null;
        }

        check(authCtx, sr, payload, collector);

        // A single reason is enough to drop the whole computation back to local, even though the
        // config lookup succeeded.
        if (collector.hasWarnings()) {
            logger.warn("Reverting to local execution");
            return null;
        }

        return containerConfig;
    }

    /**
     * Turns selector failures into reasons instead of letting them propagate. The workload-type
     * exception gets its own reason, and any other exception a generic one. Both cases return
     * null; a null from the selector itself adds no reason.
     */
    @Nullable
    private ContainerExecRuntimeConfig getContainerConfig(AuthCtx authCtx, SerializedRecipe sr, ContainerExecSelection containerExecSelection, WarningCollector collector) {
        ContainerExecRuntimeConfig containerConfig = null;
        try {
            ContainerExecConfigSelector selector = new ContainerExecConfigSelector();
            containerConfig = selector.select_autoTXN_visualRecipesWorkloads(authCtx, sr.getProjectKey(), containerExecSelection);
        } catch (ContainerExecConfigSelector.ContainerConfigurationWorkloadTypeException e) {
            collector.nok("Container config workload incompatibility");
        } catch (Exception e) {
            collector.nok("Unable to get container config");
        }
        return containerConfig;
    }

    /**
     * Inputs are checked before outputs, and the payload last; the order of reasons follows, and
     * it matters because the engine status shows only the first.
     */
    private void check(AuthCtx authCtx, SerializedRecipe sr, @Nullable String payload, WarningCollector collector) throws IOException, DKUSecurityException {
        for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
            FlowComputable source = cfrService.get(sr.projectKey, input.ref);
            check(authCtx, sr, collector, source);
        }
        for (SerializedRecipe.RecipeOutput output : sr.getFlatOutputs()) {
            FlowComputable source = cfrService.get(sr.projectKey, output.ref);
            check(authCtx, sr, collector, source);
        }

        if (sr.getType().equals(ShakerRecipeMeta.META.getType())) {
            checkShakerPayload(sr, payload, collector);
        }
    }

    /**
     * A null payload means no script was passed, so no step check is made. Project variables are
     * applied through expandedDeepCopy before the steps are flattened. The loop reports only once,
     * at the first enabled PythonUDF step.
     */
    private void checkShakerPayload(SerializedRecipe sr, @Nullable String payload, WarningCollector collector) {
        if (payload == null) {
            return;
        }
        SerializedShakerScript rawSss = JSON.parse(payload, SerializedShakerScript.class);
        VariablesContext vc = variablesService.getForProject(sr.getProjectKey());
        SerializedShakerScript sss = rawSss.expandedDeepCopy(vc);
        List<ProcessorScriptStep> processors = AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(sss);
        for (ProcessorScriptStep pss : processors) {
            // The per-step disabled flag is still tested here on the flattened list.
            if (!pss.disabled && pss.type.equals(PythonUDF.META.getName())) {
                collector.nok("Script contains Python steps");
                break;
            }
        }
    }

    /**
     * Dispatches on the flow item's type. Datasets and managed folders are checked through their
     * connection, a streaming endpoint is always a reason, and any other type gives a reason that
     * names it. A managed folder with a blank connection name or an unknown connection adds no
     * reason.
     */
    private void check(AuthCtx authCtx, SerializedRecipe sr, WarningCollector collector, FlowComputable computable) throws IOException, DKUSecurityException {
        switch (computable.getType()) {
            case DATASET:
                Dataset dataset = ((FlowDataset) computable).getMandatoryUnsafe(datasetsDAO);
                check(authCtx, sr, collector, dataset);
                break;
            case STREAMING_ENDPOINT:
                collector.nok("Cannot use streaming endpoints in containers");
                break;
            case MANAGED_FOLDER:
                ManagedFolder managedFolder = ((FlowManagedFolder) computable).getManagedFolder();
                String conn = managedFolder.getParams().getConnection();
                if (StringUtils.isNotBlank(conn)) {
                    DSSConnection folderConnection = connectionsDAO.getConnection(authCtx, conn);
                    // An unknown connection is only logged, so it does not block container
                    // execution.
                    if (folderConnection == null) {
                        logger.info("Cannot find connection " + conn + " of managed folder, not checking");
                    } else {
                        check(authCtx, sr, collector, folderConnection);
                    }
                }
                break;
            default:
                // Catches every type not handled above, so any new flow item type is refused until
                // it gets its own case.
                collector.nok("Cannot run in containers with " + computable.getType().toTaggableType().toHumanReadableString() + " input/output");
                break;
        }
    }

    /**
     * The three rejected dataset types return at once, so they add exactly one reason and their
     * connection is never read. For other datasets, a blank connection name or an unknown
     * connection is only logged and adds nothing.
     */
    private void check(AuthCtx authCtx, SerializedRecipe sr, WarningCollector collector, Dataset dataset) throws IOException, DKUSecurityException {
        if ("JobsDB".equals(dataset.getType())) {
            collector.nok("Cannot use internal metrics datasets in containers");
            return;
        }
        if ("StatsDB".equals(dataset.getType())) {
            collector.nok("Cannot use internal stats datasets in containers");
            return;
        }
        if ("hiveserver2".equals(dataset.getType())) {
            collector.nok("Cannot use Hive datasets in containers");
            return;
        }

        String connectionName = dataset.getParams().getConnection();
        if (StringUtils.isNotBlank(connectionName)) {
            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (connection == null) {
                logger.info("Cannot find connection " + connectionName + " of dataset " + dataset.getFullName() + ", not checking");
            } else  {
                check(authCtx, sr, collector, connection);
            }
        } else {
            logger.info("Dataset " + dataset.getFullName() + " has no connection, not checking");
        }
    }

    /**
     * Generic checks run first, then type-specific ones, and none of them stops the others. A
     * connection flagged incompatible that also has Kerberos login enabled therefore adds two
     * reasons.
     */
    private void check(AuthCtx authCtx, SerializedRecipe sr, WarningCollector collector, DSSConnection connection) throws IOException {
        // Generic checks : global flag
        String flagCdeCompatible = ConnectionUtils.geDkuPropertyOrNull(authCtx, connection, "cde.compatible");
        // Only the literal "false", in any case, blocks; a missing property or any other value is
        // ignored.
        if ("false".equalsIgnoreCase(flagCdeCompatible)) {
            collector.nok("Connection explicitely flagged as not compatible with CDE");
        }

        // Generic checks : host is not localhost
        if (connection instanceof AbstractSQLConnection) {
            AbstractSQLConnection sqlConnection = (AbstractSQLConnection) connection;
            AbstractSQLConnection.AbstractSQLParams params = sqlConnection.getParams();
            // Only SQL params with standard fields expose a host to test; other SQL params skip
            // this check.
            if (params instanceof AbstractSQLConnection.AbstractSQLParamsWithStdFields) {
                AbstractSQLConnection.AbstractSQLParamsWithStdFields paramsWithStdFields = (AbstractSQLConnection.AbstractSQLParamsWithStdFields) params;
                // Takes the host from the URL or from the host field, depending on useURL; an
                // empty result never counts as localhost.
                String host = guessJdbcHost(paramsWithStdFields.host, paramsWithStdFields.useURL, paramsWithStdFields.url);
                if (isLocalhost(host)) {
                    collector.nok("Cannot use connections to localhost in containers");
                }
            }
        }

        // Generic checks : kerberos
        if (connection instanceof KerberizableConnection) {
            KerberizableConnection kerberizableConnection = (KerberizableConnection) connection;
            if (kerberizableConnection.isKerberosLoginEnabled()) {
                collector.nok("Cannot use Kerberos authentication in containers for " + connection.getType());
            }
        }
        // Specific checks
        switch (connection.getType()) {
            case "Cassandra":
            case "SSH":
                collector.nok("Cannot use " + connection.getType() + " connections in containers");
                break;
            case "HDFS":
                GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.getUnsafeAutoTXN();
                if (settings.hadoopSettings.kerberosLoginEnabled) {
                    HDFSConnection hdfsConnection = (HDFSConnection) connection;
                    HDFSConnection.RootAndExtraConf rootAndExtraConf = hdfsConnection.getUnresolvedRootAndExtraConf(authCtx, sr.projectKey);
                    String scheme = guessScheme(rootAndExtraConf.root, rootAndExtraConf.extraConf);
                    if (StringUtils.defaultIfBlank(scheme, "").startsWith(DEFAULT_HDFS_SCHEME)) {
                        collector.nok("Cannot use Kerberos authentication in containers for HDFS");
                    }
                }
                break;
            case "BigQuery":
                BigQueryConnection bigqueryConnection = (BigQueryConnection) connection;
                // Both conditions must hold; environment auth with any other driver mode passes.
                if (bigqueryConnection.params.authType == ConnectionWithGoogleAuthCredentials.AuthType.ENVIRONMENT && bigqueryConnection.params.driverMode == BigQueryConnection.BigQueryDriverMode.CUSTOM) {
                    collector.nok("Cannot use authentication from environment with the Simba driver in containers for BigQuery");
                }
                break;
            case "Redshift":
                RedshiftConnection redshiftConnection = (RedshiftConnection) connection;
                // Either of the two IAM modes is refused; any other authentication mode passes.
                if (redshiftConnection.getParams().redshiftAuthenticationMode
                    == RedshiftConnection.RedshiftDriverAuthenticationMode.IAM_WITH_HOST
                    || redshiftConnection.getParams().redshiftAuthenticationMode
                           == RedshiftConnection.RedshiftDriverAuthenticationMode.IAM_WITH_CLUSTER_ID) {
                    collector.nok("Cannot use IAM authentication in containers for Redshift");
                }
                break;
            case "DynamoDB":
                DynamoDBConnection dynamodbConnection = (DynamoDBConnection) connection;
                if (dynamodbConnection.params.useDefaultCredentials) {
                    collector.nok("Cannot use default credentials in containers for DynamoDB");
                }
                break;
            case "FTP":
                FTPConnection ftpConnection = (FTPConnection) connection;
                String host = ftpConnection.params.host;
                if (isLocalhost(host)) {
                    collector.nok("Cannot use connections to localhost in containers");
                }
                break;
            case "MongoDB":
                MongoDBConnection mongoConnection = (MongoDBConnection) connection;
                // Reuses the host variable declared in the FTP case, since a switch block shares
                // one scope; it has to be assigned again here because the FTP assignment does not
                // reach this case.
                host = mongoConnection.params.host;
                if (isLocalhost(host)) {
                    collector.nok("Cannot use connections to localhost in containers");
                }
                break;
            case "ElasticSearch":
                ElasticSearchConnection esConnection = (ElasticSearchConnection) connection;
                host = esConnection.params.host;
                if (isLocalhost(host)) {
                    collector.nok("Cannot use connections to localhost in containers");
                }
                break;
        }
    }

    private static final Pattern JDBC_HOST_PATTERN = Pattern.compile("^jdbc:.*://([^:/]+)(:.*)?(/.*)?$");

    /**
     * Returns an empty string when the URL is null or does not match, or when the host field is
     * blank; callers treat that as not local.
     */
    private String guessJdbcHost(String host, boolean useURL, String url) {
        if (useURL) {
            if (url == null) {
                return "";
            }
            Matcher urlMatcher = JDBC_HOST_PATTERN.matcher(url);
            if (urlMatcher.matches()) {
                return urlMatcher.group(1);
            } else {
                return "";
            }
        } else {
            return StringUtils.defaultIfBlank(host, "");
        }
    }

    /**
     * A blank host is never local. The literal names match without any lookup. Any other name is
     * resolved through InetAddress, which may need a DNS lookup, and counts as local if it is a
     * loopback or link-local address. A failed resolution is logged and treated as not local, so
     * an unresolvable host does not block containers.
     */
    private boolean isLocalhost(String host) {
        if (StringUtils.isBlank(host)) {
            return false;
        }
        // Pattern.matches is case-sensitive, so "LOCALHOST" is not caught here and goes through
        // name resolution instead.
        if (Pattern.matches("^(localhost|127\\.0\\.0\\.1)$", host)) {
            return true;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isLinkLocalAddress();
        } catch(Exception e) {
            logger.warn("Could not check if " + host + " is local", e);
            return false;
        }
    }

    private static final Pattern SCHEME_PATTERN = Pattern.compile("^([^:]+:).*$");

    /**
     * The root wins when it has a scheme. Otherwise the first fs.defaultFS entry whose value has a
     * scheme is used, and otherwise the HDFS default. extraConf is iterated directly, so it must
     * not be null.
     */
    private String guessScheme(String root, List<AbstractSQLConnection.CustomDatabaseProperty> extraConf) {
        Matcher rootMatcher = SCHEME_PATTERN.matcher(StringUtils.defaultIfBlank(root, ""));
        if (rootMatcher.matches()) {
            return rootMatcher.group(1);
        }
        for(AbstractSQLConnection.CustomDatabaseProperty kv : extraConf) {
            if ("fs.defaultFS".equals(kv.name)) {
                Matcher valueMatcher = SCHEME_PATTERN.matcher(StringUtils.defaultIfBlank(kv.value, ""));
                if (valueMatcher.matches()) {
                    return valueMatcher.group(1);
                }
            }
        }
        return DEFAULT_HDFS_SCHEME;
    }

    /**
     * Static, so the inner collector classes can use it too; WarningsContextCollector passes it to
     * addWarning.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.cde.check");
}
