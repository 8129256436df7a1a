/*
 * Describes a named group of endpoints on one external model-serving platform, reached through a
 * stored connection, and turns what that platform reports into MonitoredExternalApiEndpoint
 * objects. The PolyJSON mapping picks the concrete subclass from a type string. Each subclass
 * holds its platform's location fields, lists endpoints for a user in listEndpoints, checks its
 * own fields in validate and hands out a matching scope manager for activity metrics. Each listed
 * endpoint is built from the platform's name, resource link and health data plus a
 * platform-specific identifier, and keeps the scope itself as its owner. Equality starts from
 * name, and AzureML and Snowpark also compare their location fields.
 */
package com.daltetra.dip.unifiedmonitoring.externalendpoint;

import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.savedmodels.externalmodelidentifier.AzureMLEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.DatabricksEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.SagemakerEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.SnowparkEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.VertexAIEndpointIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.checkerframework.common.aliasing.qual.Unique;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Each type string here is the same as the TYPE constant that the mapped subclass returns from
 * getType, so a scope's stored type and its reported type agree; renaming one side means renaming
 * the other.
 */
@PolyJSON(
        value = {
                @Mapping(
                        type = "SageMaker",
                        value = UnifiedMonitoringExternalEndpointsScope.Sagemaker.class),
                @Mapping(
                        type = "Snowflake",
                        value = UnifiedMonitoringExternalEndpointsScope.Snowpark.class
                ),
                @Mapping(
                        type = "AzureML",
                        value = UnifiedMonitoringExternalEndpointsScope.AzureML.class
                ),
                @Mapping(
                        type = "VertexAIModelDeployment",
                        value = UnifiedMonitoringExternalEndpointsScope.VertexAI.class
                ),
                @Mapping(
                        type = "DatabricksModelDeployment",
                        value = UnifiedMonitoringExternalEndpointsScope.Databricks.class
                )
        })
@UIModel
abstract public class UnifiedMonitoringExternalEndpointsScope {
    // Shared by every subclass; each listEndpoints logs the scope's toString before contacting the
    // platform.
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.externalendpointscope");

    // The only field the base equals and hashCode look at, so two scopes of the same class with
    // the same name count as one, for example in a set.
    public @Unique @NonNull String name;
    // Name of the stored connection that every subclass uses to log in or look up credentials
    // before listing endpoints.
    public @NonNull String connectionName;
    // Printed by every toString; no other code here reads it.
    public @NonNull String stage;

    // Fields are public and are set after construction, so a fresh instance holds nulls until
    // filled and validate is meant to catch that.
    public UnifiedMonitoringExternalEndpointsScope() {}

    // Equal only when both objects have exactly the same runtime class and equal names: a
    // Sagemaker scope and an AzureML scope both named "prod" differ, while two Sagemaker scopes
    // named "prod" with different regions are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnifiedMonitoringExternalEndpointsScope that = (UnifiedMonitoringExternalEndpointsScope) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    // Queries the platform as the given user and returns one entry per endpoint found, each
    // pointing back to this scope; failures from login or listing propagate to the caller.
    abstract public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx u) throws Exception;

    // Each subclass returns a new manager whose type parameter is its own class, so the manager's
    // metrics call takes only that kind of scope.
    abstract public UnifiedMonitoringExternalEndpointsScopeManager<?> getScopeManager();

    // Subclasses signal a bad field by throwing IllegalArgumentException whose message carries the
    // scope's toString and whose cause is the original error.
    abstract public void validate();

    abstract public String getType();

    // Defaults to true; of the subclasses here only Snowpark overrides it, returning false.
    public boolean isActivityMonitoringSupported() {return true;}

    public static class Sagemaker extends UnifiedMonitoringExternalEndpointsScope {
        public static final String TYPE = "SageMaker";
        /**
         * Used both for login and for listing, and checked by the SageMaker region validator in
         * validate.
         */
        public @NonNull String region;

        public Sagemaker() {
            super();
        }

        /**
         * Login runs inside a progress state opened by try-with-resources, so the "Login on
         * SageMaker..." message covers only the login and is closed even if login throws; the
         * resulting client is then used outside that block to list endpoints in the same region.
         */
        @Override
        public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx user) throws Exception {
            logger.infoV("Starting to monitor third party endpoints on Sagemaker connection scope %s", this.toString());

            SageMakerClient sageMakerClient;
            try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Login on SageMaker...")) {
                sageMakerClient = SageMakerUtils.checkAndLoginSageMaker_NT(
                        user, connectionName, region, DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                        DeployerUtils.getUnifiedMonitoringSocketTimeout());
            }

            List<ExternalInfraEndpoint> externalInfraEndpoints = SageMakerUtils.listSageMakerEndpoints_NT(sageMakerClient, null, true, region);

            // The identifier is built from the endpoint's fullId, so it does not depend on this
            // scope's fields.
            return externalInfraEndpoints.stream().map(externalEndpoint -> new MonitoredExternalApiEndpoint(
                    externalEndpoint.name,
                    externalEndpoint.resourceLink,
                    externalEndpoint.deploymentHealth,
                    externalEndpoint.deploymentHealthInfoMessages,
                    new SagemakerEndpointIdentifier(externalEndpoint.fullId),
                    this
            )).collect(Collectors.toList());
        }

        @Override
        public UnifiedMonitoringExternalEndpointsScopeManager.SageMaker getScopeManager() {
            return new UnifiedMonitoringExternalEndpointsScopeManager.SageMaker();
        }

        /**
         * A failure from the null check or from the region validator is caught and rethrown as one
         * IllegalArgumentException naming the scope, keeping the original as cause.
         */
        @Override
        public void validate() {
            try {
                NullChecker.checkObject(this);
                SageMakerInputValidator.validateRegionName(this.region);
            } catch (NullChecker.UnexpectedNullValue | IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Invalid SageMaker external endpoints scope: %s", this), e);
            }
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "Sagemaker{" +
                    "name='" + name + '\'' +
                    ", stage='" + stage + '\'' +
                    ", region='" + region + '\'' +
                    ", connectionName='" + connectionName + '\'' +
                    '}';
        }
    }

    public static class VertexAI extends UnifiedMonitoringExternalEndpointsScope {
        public static final String TYPE = "VertexAIModelDeployment";
        /**
         * Region and project id are both passed to the Vertex AI client and reused in every
         * endpoint identifier.
         */
        public @NonNull String gcpRegion;
        public @NonNull String gcpProjectId;

        public VertexAI() {
            super();
        }

        /**
         * Looks up the connection by name and casts it to a Vertex AI connection, which throws
         * ClassCastException if the name refers to another connection type; credentials come from
         * the user and that connection, and one client built from region, project, credentials and
         * connection retrieves the endpoints.
         */
        @Override
        public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx user) throws IOException, URISyntaxException, DKUSecurityException {
            logger.infoV("Starting to monitor third party endpoints on Vertex AI connection scope %s", this.toString());

            VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(user, this.connectionName);
            GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(user, connection);
            List<ExternalInfraEndpoint> externalInfraEndpoints = VertexAIUtils
                    .from(gcpRegion, gcpProjectId, credentials, connection)
                    .retrieveEndpoints_NT();

            return externalInfraEndpoints.stream().map(externalEndpoint -> new MonitoredExternalApiEndpoint(
                    externalEndpoint.name,
                    externalEndpoint.resourceLink,
                    externalEndpoint.deploymentHealth,
                    externalEndpoint.deploymentHealthInfoMessages,
                    new VertexAIEndpointIdentifier(gcpProjectId, gcpRegion, externalEndpoint.id),
                    this
            )).collect(Collectors.toList());

        }

        @Override
        public UnifiedMonitoringExternalEndpointsScopeManager.VertexAI getScopeManager() {
            return new UnifiedMonitoringExternalEndpointsScopeManager.VertexAI();
        }

        @Override
        public void validate() {
            // Project id is checked before region, so when both are bad the wrapped cause is the
            // project id error.
            try {
                NullChecker.checkObject(this);
                VertexAIInputValidator.validateProjectId(gcpProjectId);
                VertexAIInputValidator.validateRegionName(gcpRegion);
            } catch (NullChecker.UnexpectedNullValue | IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Invalid VertexAI external endpoints scope: %s", this), e);
            }
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "VertexAI{" +
                    "name='" + name + '\'' +
                    ", stage='" + stage + '\'' +
                    ", gcpRegion='" + gcpRegion + '\'' +
                    ", gcpProjectId='" + gcpProjectId + '\'' +
                    ", connectionName='" + connectionName + '\'' +
                    '}';
        }
    }

    public static class AzureML extends UnifiedMonitoringExternalEndpointsScope {
        public static final String TYPE = "AzureML";

        /**
         * Subscription, resource group and workspace together locate the online endpoints to list,
         * and all three are also stored in every endpoint identifier.
         */
        public @NonNull String azSubscription;
        public @NonNull String azResourceGroup;
        public @NonNull String azWorkspace;

        public AzureML() {
            super();
        }

        /**
         * One call both connects and lists, using the unified monitoring connect and socket
         * timeouts.
         */
        @Override
        public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx user) throws Exception {
            logger.infoV("Starting to monitor third party endpoints on AzureML connection scope %s", this.toString());
            List<ExternalInfraEndpoint> externalInfraEndpoints = AzureMLUtils.listOnlineEndpoints_NT(user,
                    this.connectionName, this.azWorkspace, this.azResourceGroup, this.azSubscription,
                    DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());

            return externalInfraEndpoints.stream().map(externalEndpoint -> new MonitoredExternalApiEndpoint(
                    externalEndpoint.name,
                    externalEndpoint.resourceLink,
                    externalEndpoint.deploymentHealth,
                    externalEndpoint.deploymentHealthInfoMessages,
                    new AzureMLEndpointIdentifier(
                            externalEndpoint.name, this.azWorkspace, this.azResourceGroup, this.azSubscription),
                    this
            )).collect(Collectors.toList());
        }

        @Override
        public UnifiedMonitoringExternalEndpointsScopeManager.AzureML getScopeManager() {
            return new UnifiedMonitoringExternalEndpointsScopeManager.AzureML();
        }

        @Override
        public void validate() {
            try {
                // Checks run in the order subscription, resource group, workspace, and the first
                // failure is the one wrapped.
                NullChecker.checkObject(this);
                AzureMLInputValidator.validateSubscriptionId(this.azSubscription);
                AzureMLInputValidator.validateResourceGroup(this.azResourceGroup);
                AzureMLInputValidator.validateWorkspace(this.azWorkspace);
            } catch (NullChecker.UnexpectedNullValue | IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Invalid AzureML external endpoints scope: %s", this), e);
            }
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "AzureML{" +
                    "name='" + name + '\'' +
                    ", stage='" + stage + '\'' +
                    ", azSubscription='" + azSubscription + '\'' +
                    ", azResourceGroup='" + azResourceGroup + '\'' +
                    ", azWorkspace='" + azWorkspace + '\'' +
                    ", connectionName='" + connectionName + '\'' +
                    '}';
        }

        /**
         * Adds the three Azure fields on top of the base check: two AzureML scopes named "prod"
         * that differ only in workspace are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            AzureML azureML = (AzureML) o;
            return Objects.equals(azSubscription, azureML.azSubscription) && Objects.equals(azResourceGroup, azureML.azResourceGroup) && Objects.equals(azWorkspace, azureML.azWorkspace);
        }

        /**
         * Folds the base hash of name together with the three Azure fields, matching the fields
         * equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), azSubscription, azResourceGroup, azWorkspace);
        }
    }

    // Has no location fields of its own, so the listing covers whatever the connection reaches.
    public static class Databricks extends UnifiedMonitoringExternalEndpointsScope {
        public static final String TYPE = "DatabricksModelDeployment";

        public Databricks() {
            super();
        }

        /**
         * Lists the endpoints first, then checks that the connection name is not blank and fetches
         * the Databricks connection to read its host; that one host goes into every endpoint
         * identifier, along with each endpoint's id and name.
         */
        @Override
        public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx user) throws Exception {
            logger.infoV("Starting to monitor third party endpoints on Databricks connection scope %s", this.toString());
            List<ExternalInfraEndpoint> externalInfraEndpoints = DatabricksUtils.listExternalEndpoints(
                    user, this.connectionName, DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                    DeployerUtils.getUnifiedMonitoringSocketTimeout());
            Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
            DatabricksModelDeploymentConnection connection = DatabricksUtils.retrieveMandatoryDatabricksConnection(user, connectionName);

            return externalInfraEndpoints.stream().map(externalEndpoint -> new MonitoredExternalApiEndpoint(
                    externalEndpoint.name,
                    externalEndpoint.resourceLink,
                    externalEndpoint.deploymentHealth,
                    externalEndpoint.deploymentHealthInfoMessages,
                    new DatabricksEndpointIdentifier(externalEndpoint.id,
                            connection.params.host, externalEndpoint.name),
                    this
            )).collect(Collectors.toList());
        }
        @Override
        public UnifiedMonitoringExternalEndpointsScopeManager.Databricks getScopeManager() {
            return new UnifiedMonitoringExternalEndpointsScopeManager.Databricks();
        }

        /**
         * Only the null check applies, since this scope has no platform-specific fields to
         * validate.
         */
        @Override
        public void validate() {
            try {
                NullChecker.checkObject(this);
            } catch (NullChecker.UnexpectedNullValue | IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Invalid Databricks external endpoints scope: %s", this), e);
            }
        }

        /**
         * Behaves exactly like the base equality on class and name; hashCode below follows the
         * same rule.
         */
        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return "Databricks{" +
                    "name='" + name + '\'' +
                    ", connectionName='" + connectionName + '\'' +
                    ", stage='" + stage + '\'' +
                    '}';
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }

    public static class Snowpark extends UnifiedMonitoringExternalEndpointsScope {
        public static final String TYPE = "Snowflake";

        /**
         * Database and schema set the SQL session context used for listing and are part of this
         * scope's equality.
         */
        public @NonNull String snowflakeDatabase;
        public @NonNull String snowflakeSchema;

        public Snowpark() {
            super();
        }

        /**
         * Fetches the connection by name and casts it to a Snowflake connection, throwing an error
         * that names the connection if the lookup returns null. The SQL wrapper uses the infra
         * connect and socket timeouts, not the unified monitoring ones used by the other scopes.
         * The list is collected inside the try-with-resources block, so all endpoints are read
         * before the wrapper is closed.
         */
        @Override
        public List<MonitoredExternalApiEndpoint> listEndpoints(AuthCtx user) throws Exception {
            logger.infoV("Starting to monitor third party endpoints on Snowpark connection scope %s", this.toString());
            SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(user, this.connectionName);
            if (connection == null) {
                throw ErrorContext.icef("Connection '%s' not found.", this.connectionName);
            }
            try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(
                    connection, user, null, null,
                    snowflakeDatabase, snowflakeSchema,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                List<ExternalInfraEndpoint> externalInfraEndpoints = SnowparkUtils.listEndpoints_NT(sqlConnectionWrapper);
                return externalInfraEndpoints.stream().map(externalEndpoint -> new MonitoredExternalApiEndpoint(
                        externalEndpoint.name,
                        externalEndpoint.resourceLink,
                        externalEndpoint.deploymentHealth,
                        externalEndpoint.deploymentHealthInfoMessages,
                        SnowparkEndpointIdentifier.from(externalEndpoint.fullId),
                        this
                )).collect(Collectors.toList());
            }
        }

        @Override
        public UnifiedMonitoringExternalEndpointsScopeManager.Snowpark getScopeManager() {
            return new UnifiedMonitoringExternalEndpointsScopeManager.Snowpark();
        }

        /**
         * Reports no activity monitoring, in line with the Snowpark manager, which returns an
         * empty result.
         */
        @Override
        public boolean isActivityMonitoringSupported() {
            return false;
        }

        @Override
        public void validate() {
            try {
                NullChecker.checkObject(this);
            } catch (NullChecker.UnexpectedNullValue | IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Invalid Snowflake external endpoints scope: %s", this), e);
            }
        }

        /**
         * The instanceof test lets the cast below succeed, while super.equals still requires the
         * same runtime class and equal names before database and schema are compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Snowpark)) return false;
            if (!super.equals(o)) return false;
            Snowpark snowpark = (Snowpark) o;
            return Objects.equals(snowflakeDatabase, snowpark.snowflakeDatabase) && Objects.equals(snowflakeSchema, snowpark.snowflakeSchema);
        }

        /**
         * Combines the base hash of name with database and schema, the same fields equals
         * compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), snowflakeDatabase, snowflakeSchema);
        }

        @Override
        public String toString() {
            return "Snowpark{" +
                    "snowflakeDatabase='" + snowflakeDatabase + '\'' +
                    ", snowflakeSchema='" + snowflakeSchema + '\'' +
                    ", name='" + name + '\'' +
                    ", connectionName='" + connectionName + '\'' +
                    ", stage='" + stage + '\'' +
                    '}';
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }

}
