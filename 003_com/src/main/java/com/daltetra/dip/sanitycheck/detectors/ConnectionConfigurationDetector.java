/*
 * Inspects every stored connection together with the general settings and reports up to five kinds
 * of configuration warning, each tied to a Codes constant that callers can exclude. runAnalysis
 * reads all connections and the settings inside one read transaction. It then computes two global
 * facts: whether any cloud storage connection exists, and whether any connection could serve
 * Databricks fast-write. Each connection is dispatched by its type string to collector methods
 * that append its name to per-warning lists. After the loop, each list that is non-empty and not
 * excluded becomes one warning whose extra info is an escaped, newline-separated list of names.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.connections.AbstractCloudStorageConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectionConfigurationDetector implements SanityCheckDetectorBase {
    /**
     * All four collaborators are injected by Spring; listUnsafe and getUnsafe on the DAOs are
     * called only inside a read transaction opened from transactionService.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Consulted only by the HDFS check: the subdirectory ACL warning is raised only when
     * impersonation is enabled.
     */
    @Autowired private IImpersonationResolverService impersonationService;

    /**
     * Each constant's name doubles as its string code, which is what exclusion lists hold; the
     * title is a short human label and fixability tags where the fix is made.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_CONNECTION_NO_HADOOP_INTERFACE("Cloud Storage - No Hadoop interface set", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
        WARN_CONNECTION_DATABRICKS_NO_AUTOFASTWRITE("Databricks - Automatic fast-write disabled", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
        WARN_CONNECTION_SNOWFLAKE_NO_AUTOFASTWRITE("Snowflake - Automatic fast-write disabled", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
        WARN_CONNECTION_SPARK_NO_GROUP_WITH_DETAILS_READ_ACCESS("Spark - No groups allowed to read connection details", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
        WARN_CONNECTION_HDFS_ACL_SUBDIRECTORY("HDFS - ACL synchronization mode", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // Returning name() ties the code to the constant identifier, so renaming a constant
            // changes which exclusion entries match it.
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // Short-circuits only when all five codes are excluded; if even one remains, the whole
        // scan runs and each collector checks its own code.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            return messages;
        }

        try {
            // Declared outside the try-with-resources so the snapshot stays usable after the
            // transaction closes.
            Map<String, DSSConnection> allConnections = null;
            GeneralSettingsDAO.GeneralSettings generalSettings;
            // Both reads share one read transaction, giving a consistent snapshot of connections
            // and settings; the transaction is closed before any analysis runs.
            try (Transaction t = transactionService.beginRead()) {
                allConnections = connectionsDAO.listUnsafe();
                generalSettings = generalSettingsDAO.getUnsafe();
            }

            // Computed once up front because the Snowflake check depends on every connection, not
            // just the one being examined; an empty connection map gives false.
            boolean hasCloudStorageConnection = allConnections.values().stream().anyMatch(c -> c instanceof AbstractCloudStorageConnection);
            // Also global: a Databricks connection is flagged only if some connection anywhere
            // could act as fast-write storage.
            boolean hasUsableDatabricksFastWriteConnection = hasUsableDatabricksFastWriteConnection(allConnections);
            // LinkedHashMap keeps connection types in first-seen order, which is the order the
            // grouped warning text lists them.
            Map<String, List<String>> noHadoopInterfaceConnectionsByType = new LinkedHashMap<>();
            List<String> sparkNoReadDetailsConnections = new ArrayList<>();
            List<String> snowflakeNoAutofastwriteConnections = new ArrayList<>();
            List<String> databricksNoAutofastwriteConnections = new ArrayList<>();
            List<String> hdfsAclSubdirectoryConnections = new ArrayList<>();

            // Dispatch is on the type string and each cast relies on that string matching the
            // concrete class; types not listed fall through and are ignored. Every listed type
            // except Databricks also feeds the Spark read-details check.
            allConnections.values().forEach(conn -> {
                String type = conn.getType();
                switch(type) {
                    case "GCS":
                        collectNoHadoopInterfaceConnection(exclusionList, (GCSConnection) conn, noHadoopInterfaceConnectionsByType);
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                    case "Azure":
                        collectNoHadoopInterfaceConnection(exclusionList, (AzureConnection) conn, noHadoopInterfaceConnectionsByType);
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                    case "EC2":
                        collectNoHadoopInterfaceConnection(exclusionList, (EC2Connection) conn, noHadoopInterfaceConnectionsByType);
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                    case "Snowflake":
                        collectSnowflakeConnection(exclusionList, (SnowflakeConnection) conn, hasCloudStorageConnection, snowflakeNoAutofastwriteConnections);
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                    case "HDFS":
                        collectHDFSConnection(exclusionList, (HDFSConnection) conn, hdfsAclSubdirectoryConnections);
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                    case "Databricks":
                        collectDatabricksConnection(exclusionList, (DatabricksConnection) conn, hasUsableDatabricksFastWriteConnection, databricksNoAutofastwriteConnections);
                        break;
                    case "iceberg":
                        collectConnectionReadDetailsPermission(exclusionList, conn, generalSettings, sparkNoReadDetailsConnections);
                        break;
                }
            });

            // Warnings are added in a fixed order: Hadoop interface, Spark, Snowflake, Databricks,
            // HDFS. Each add method re-checks exclusion and emptiness, so an excluded or empty
            // list produces nothing.
            addNoHadoopInterfaceWarning(messages, exclusionList, noHadoopInterfaceConnectionsByType);
            addConnectionListWarning(messages, exclusionList, Codes.WARN_CONNECTION_SPARK_NO_GROUP_WITH_DETAILS_READ_ACCESS,
                    "<p>Spark is enabled but some connections have no groups allowed to read their details. Spark interaction may be slow.</p>",
                    "Connections with no groups allowed to read details", sparkNoReadDetailsConnections);
            addConnectionListWarning(messages, exclusionList, Codes.WARN_CONNECTION_SNOWFLAKE_NO_AUTOFASTWRITE,
                    "<p>Some Snowflake connections could leverage automatic fast-write given cloud storage connections are available.</p>",
                    "Snowflake connections with automatic fast-write disabled", snowflakeNoAutofastwriteConnections);
            addConnectionListWarning(messages, exclusionList, Codes.WARN_CONNECTION_DATABRICKS_NO_AUTOFASTWRITE,
                    "<p>Some Databricks connections could leverage automatic fast-write given that compatible storage connections are available.</p>",
                    "Databricks connections with automatic fast-write disabled", databricksNoAutofastwriteConnections);
            addConnectionListWarning(messages, exclusionList, Codes.WARN_CONNECTION_HDFS_ACL_SUBDIRECTORY,
                    "<p>ACL synchronization mode is set to <code>subdirectory</code> on some HDFS connections. It is recommended to use Sentry or Ranger instead. See <a target='_blank' href='https://doc.daltetra.com/dss/latest/hadoop/hive.html#sentry-dss-user-isolation-enabled'>the documentation</a> for more details.</p>",
                    "HDFS connections using subdirectory ACL synchronization", hdfsAclSubdirectoryConnections);
        } catch (IOException e) {
            // An IOException is logged and turned into one fatal message; any messages already
            // added remain in the result.
            logger.warn("Sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    /**
     * Flags a connection when Spark is enabled and nobody can read its details: readability is
     * NONE, or it is ALLOWED with an empty group list. Example: ALLOWED with groups [] is flagged,
     * ALLOWED with one group is not, and any other readableBy value is never flagged.
     */
    private void collectConnectionReadDetailsPermission(Set<String> exclusionList, DSSConnection conn, GeneralSettingsDAO.GeneralSettings generalSettings, List<String> sparkNoReadDetailsConnections) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_SPARK_NO_GROUP_WITH_DETAILS_READ_ACCESS.getCode())) {
            return;
        }
        if (!generalSettings.sparkSettings.sparkEnabled) {
            return;
        }
        if (conn.detailsReadability.readableBy == DSSConnection.DetailsReadableBy.NONE ||
                (conn.detailsReadability.readableBy == DSSConnection.DetailsReadableBy.ALLOWED && conn.detailsReadability.allowedGroups.size() == 0)) {
            sparkNoReadDetailsConnections.add(conn.name);
        }
    }

    private void collectHDFSConnection(Set<String> exclusionList, HDFSConnection hdfs, List<String> hdfsAclSubdirectoryConnections) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_HDFS_ACL_SUBDIRECTORY.getCode())) {
            return;
        }
        // Both conditions must hold; with impersonation off, the ACL synchronization mode is not
        // examined at all.
        if (this.impersonationService.isEnabled() && hdfs.params.aclSynchronizationMode == HDFSConnection.ACLSynchronizationMode.SUBDIRECTORY) {
            hdfsAclSubdirectoryConnections.add(hdfs.name);
        }
    }

    /**
     * A Snowflake connection with automatic fast path off is flagged only if at least one cloud
     * storage connection exists, matching the condition stated in the warning text.
     */
    private void collectSnowflakeConnection(Set<String> exclusionList, SnowflakeConnection conn, boolean hasCloudStorageConnection, List<String> snowflakeNoAutofastwriteConnections) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_SNOWFLAKE_NO_AUTOFASTWRITE.getCode())) {
            return;
        }
        if (!conn.params.useAutoFastPath && hasCloudStorageConnection) {
            snowflakeNoAutofastwriteConnections.add(conn.name);
        }
    }

    /**
     * Same shape as the Snowflake check, but the global condition comes from
     * hasUsableDatabricksFastWriteConnection.
     */
    private void collectDatabricksConnection(Set<String> exclusionList, DatabricksConnection conn, boolean hasUsableDatabricksFastWriteConnection, List<String> databricksNoAutofastwriteConnections) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_DATABRICKS_NO_AUTOFASTWRITE.getCode())) {
            return;
        }
        if (!conn.params.useAutoFastPath && hasUsableDatabricksFastWriteConnection) {
            databricksNoAutofastwriteConnections.add(conn.name);
        }
    }

    /**
     * Three overloads, one per cloud storage class, differ only in which HDFSInterface enum
     * supplies NONE; a null interface counts the same as NONE, and nothing is collected when
     * Hadoop is not enabled.
     */
    private void collectNoHadoopInterfaceConnection(Set<String> exclusionList, GCSConnection gcs, Map<String, List<String>> noHadoopInterfaceConnectionsByType) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_NO_HADOOP_INTERFACE.getCode())) {
            return;
        }
        if (HadoopLoader.hadoopEnabled() && (gcs.params.hdfsInterface == null || gcs.params.hdfsInterface == GCSConnection.HDFSInterface.NONE)) {
            // Groups names by connection type, creating the list on first use, so GCS connections
            // a and b give {GCS: [a, b]}.
            noHadoopInterfaceConnectionsByType.computeIfAbsent(gcs.getType(), ignored -> new ArrayList<>()).add(gcs.name);
        }
    }

    private void collectNoHadoopInterfaceConnection(Set<String> exclusionList, AzureConnection azure, Map<String, List<String>> noHadoopInterfaceConnectionsByType) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_NO_HADOOP_INTERFACE.getCode())) {
            return;
        }
        if (HadoopLoader.hadoopEnabled() && (azure.params.hdfsInterface == null || azure.params.hdfsInterface == AzureBlobDatasetHandler.HDFSInterface.NONE)) {
            noHadoopInterfaceConnectionsByType.computeIfAbsent(azure.getType(), ignored -> new ArrayList<>()).add(azure.name);
        }
    }

    private void collectNoHadoopInterfaceConnection(Set<String> exclusionList, EC2Connection ec2, Map<String, List<String>> noHadoopInterfaceConnectionsByType) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_NO_HADOOP_INTERFACE.getCode())) {
            return;
        }
        if (HadoopLoader.hadoopEnabled() && (ec2.params.hdfsInterface == null || ec2.params.hdfsInterface == S3DatasetHandler.HDFSInterface.NONE)) {
            noHadoopInterfaceConnectionsByType.computeIfAbsent(ec2.getType(), ignored -> new ArrayList<>()).add(ec2.name);
        }
    }

    /**
     * Returns on the first qualifying connection: any Azure or EC2 connection, any Databricks
     * volume connection, or a Databricks connection that allows writes and managed folders and has
     * a non-blank chvolume. An empty map returns false.
     */
    private boolean hasUsableDatabricksFastWriteConnection(Map<String, DSSConnection> allConnections) {
        for (DSSConnection c : allConnections.values()) {
            if ((c instanceof AzureConnection) || (c instanceof EC2Connection)) {
                return true;
            }
            if (c instanceof DatabricksVolumeConnection) {
                return true;
            }
            if (c instanceof DatabricksConnection) {
                var d = (DatabricksConnection)c;
                if (d.allowWrite && d.allowManagedFolders && StringUtils.isNotBlank(d.params.chvolume)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addNoHadoopInterfaceWarning(SanityCheckInfoMessages messages, Set<String> exclusionList, Map<String, List<String>> noHadoopInterfaceConnectionsByType) {
        if (exclusionList.contains(Codes.WARN_CONNECTION_NO_HADOOP_INTERFACE.getCode()) || noHadoopInterfaceConnectionsByType.isEmpty()) {
            return;
        }
        // Renders each type as a header followed by indented dash lines, e.g. {GCS: [a, b]}
        // becomes "GCS:\n  - a\n  - b"; the type blocks are then joined by newlines.
        List<String> formattedOutput = new ArrayList<>(noHadoopInterfaceConnectionsByType.entrySet().stream().map(entry -> entry.getKey() + ":\n  - " + String.join("\n  - ", entry.getValue())).collect(Collectors.toList()));
        // Only the name list is HTML-escaped before being wrapped in pre, so characters in
        // connection names show literally; the fixed description stays raw HTML.
        messages.withHTMLAndExtraInfo(
                InfoMessage.Severity.WARNING,
                Codes.WARN_CONNECTION_NO_HADOOP_INTERFACE,
                "<p>Some cloud storage connections have no Hadoop interface set.</p>",
                "Connections with no Hadoop interface",
                String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", formattedOutput)))
        );
    }

    /**
     * Shared emitter for the four list-based warnings; each is a WARNING with LOW warning severity
     * listing one escaped name per line inside pre.
     */
    private void addConnectionListWarning(SanityCheckInfoMessages messages, Set<String> exclusionList, Codes code, String details, String extraInfoSummary, List<String> connectionNames) {
        if (exclusionList.contains(code.getCode()) || connectionNames.isEmpty()) {
            return;
        }
        messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, code, InfoMessage.InfoMessageWarningSeverity.LOW, details, extraInfoSummary, String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", connectionNames))));
    }

    /**
     * Used only on the failure path in runAnalysis.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.connectionconfigdetector");
}
