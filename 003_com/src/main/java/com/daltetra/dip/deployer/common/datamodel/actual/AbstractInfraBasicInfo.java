/*
 * Builds read-only summaries of deployment infrastructures from their full configuration objects,
 * with one summary class per infra kind and a shared base holding id, stage and govern check
 * policy. The PolyJSON mappings tie each type string to a concrete summary class, and each
 * concrete class keeps a private no-argument constructor for that path. On the config path,
 * constructors chain from the concrete class down to the base, and each level copies its own slice
 * of the config. API infras are split into a static node list, Docker-based Kubernetes infras and
 * fully managed cloud endpoints, while project infras cover a single automation node or several.
 * canListHeavyStatus is fixed at construction: it is true for Azure ML, Databricks, SageMaker and
 * Vertex AI and false for every other kind, on both constructor paths.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra.InfraType;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@PolyJSON({
	@Mapping(type = "STATIC", value = AbstractInfraBasicInfo.StaticAPIDeploymentInfraBasicInfo.class), 
	@Mapping(type = "K8S", value = AbstractInfraBasicInfo.K8SAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "AZURE_ML", value = AbstractInfraBasicInfo.AzureMLAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "DATABRICKS", value = AbstractInfraBasicInfo.DatabricksAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "SAGEMAKER", value = AbstractInfraBasicInfo.SageMakerAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "SNOWPARK", value = AbstractInfraBasicInfo.SnowparkAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "VERTEX_AI", value = AbstractInfraBasicInfo.VertexAIAPIDeploymentInfraBasicInfo.class),
	@Mapping(type = "AUTOMATION_NODE", value = AbstractInfraBasicInfo.SingleAutomationNodeInfraBasicInfo.class),
	@Mapping(type = "MULTI_AUTOMATION_NODE", value = AbstractInfraBasicInfo.MultiAutomationNodeInfraBasicInfo.class)
})
public abstract class AbstractInfraBasicInfo {
	// id, stage and governCheckPolicy are copied from the config by the three-argument base
	// constructor and stay null on the no-argument paths.
	public String id;
	public String stage;
	public AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy;
	
	// Because this field is final, every constructor chain must set it exactly once; the
	// no-argument base constructor sets it to false.
	public final boolean canListHeavyStatus;
	
	protected AbstractInfraBasicInfo() {
		this.canListHeavyStatus = false;
	}
	
	protected AbstractInfraBasicInfo(boolean canListHeavyStatus) {
		this.canListHeavyStatus = canListHeavyStatus;
	}
	
	// Reads the infra directly, so a null infra throws NullPointerException before any field is
	// set.
	protected AbstractInfraBasicInfo(AbstractDeploymentInfra infra, boolean canListHeavyStatus) {
		this.id = infra.id;
		this.stage = infra.stage;
		
		this.governCheckPolicy = infra.governCheckPolicy;
		this.canListHeavyStatus = canListHeavyStatus;
	}
	
	// Each concrete summary returns the enum constant whose name matches the type string its class
	// has in the PolyJSON mapping.
	public abstract InfraType getInfraType();
	
	public static abstract class AbstractAPIDeploymentInfraBasicInfo extends  AbstractInfraBasicInfo {
		public boolean carbonAPIEnabled;
		public boolean activityMonitoringEnabled;
		
		AbstractAPIDeploymentInfraBasicInfo() {
		}

		AbstractAPIDeploymentInfraBasicInfo(boolean canListHeavyStatus) {
			super(canListHeavyStatus);
		}
		
		AbstractAPIDeploymentInfraBasicInfo(AbstractAPIDeploymentInfra infra, boolean canListHeavyStatus) {
			super(infra, canListHeavyStatus);
			// The value is true only when the carbon API URL has non-whitespace text, so null, ""
			// and "  " all give false; the carbonAPISettings object itself must be non-null.
			carbonAPIEnabled = StringUtils.isNotBlank(infra.carbonAPISettings.carbonAPIURL);
			// Any mode other than DISABLED counts as enabled, and activityMonitoringSettings must
			// be non-null.
			activityMonitoringEnabled = infra.activityMonitoringSettings.mode != ActivityMonitoringSettings.Mode.DISABLED;
		}
		
		/**
		 * Returns true for every API infra kind except Snowpark, which overrides it to false.
		 */
		public boolean isActivityMonitoringSupported() {
			return true;
		}
	}
	
	public static abstract class AbstractAPIDockerDeploymentInfraBasicInfo extends AbstractAPIDeploymentInfraBasicInfo {
		public String baseImageTag;
		/**
		 * Defaults to NONE so the no-argument path still has a mode; the config constructor
		 * overwrites it with the infra's prepush mode.
		 */
		public ImagePushConfig.ImagePrepushHookMode prePushMode = ImagePushConfig.ImagePrepushHookMode.NONE;
		public String prePushScript;
		boolean buildIntermediateImageWithCodeEnvs;
		
		private AbstractAPIDockerDeploymentInfraBasicInfo() {
		}

		private AbstractAPIDockerDeploymentInfraBasicInfo(boolean canListHeavyStatus) {
			super(canListHeavyStatus);
		}
		
		/**
		 * Reads imageBuildConfig for the base image and the intermediate-image flag, so the infra
		 * must have a non-null imageBuildConfig.
		 */
		protected AbstractAPIDockerDeploymentInfraBasicInfo(AbstractAPIDockerDeploymentInfra<?> infra, boolean canListHeavyStatus) {
			super(infra, canListHeavyStatus);
			baseImageTag = infra.imageBuildConfig.baseImage;
			prePushMode = infra.getPrepushMode();
			prePushScript = infra.getPushScript();
			buildIntermediateImageWithCodeEnvs = infra.imageBuildConfig.buildIntermediateImageWithCodeEnvs;
		}

		/**
		 * K8S is the default kind for Docker-based API infras; every fully managed subclass below
		 * overrides it with its own kind, and the K8S summary inherits this value unchanged.
		 */
		@Override
		public InfraType getInfraType() {
			return InfraType.K8S;
		}
	}
	
	public static class K8SAPIDeploymentInfraBasicInfo extends AbstractAPIDockerDeploymentInfraBasicInfo {
		public String k8sContext;
		/**
		 * Defaults to "default" for the no-argument path; the config constructor replaces it with
		 * the value from infra.getK8sNamespace().
		 */
		public String k8sNamespace = "default";
		public String k8sConfigPath;
		public List<SimpleKeyValue> k8sProperties = new ArrayList<SimpleKeyValue>();
		
		public boolean allowAdditionalEnvVarsInDeployments;
		public boolean allowAdditionalLabelsInDeployments;
		public boolean allowAdditionalAnnotationsInDeployments;
		public boolean allowOverridingServiceAccountNameInDeployments;
		
		private K8SAPIDeploymentInfraBasicInfo() {} // for polyjson
		
		public K8SAPIDeploymentInfraBasicInfo(K8SAPIDeploymentInfra infra) {
			super(infra, false);
			this.k8sContext = infra.k8sContext;
			this.k8sNamespace = infra.getK8sNamespace();
			this.k8sConfigPath = infra.k8sConfigPath;
			// Assigns the infra's property list itself rather than a copy, so a change made
			// through either reference is visible through the other.
			this.k8sProperties = infra.k8sProperties;
			this.allowAdditionalEnvVarsInDeployments = infra.allowAdditionalEnvVarsInDeployments;
			this.allowAdditionalLabelsInDeployments = infra.allowAdditionalLabelsInDeployments;
			this.allowAdditionalAnnotationsInDeployments = infra.allowAdditionalAnnotationsInDeployments;
			this.allowOverridingServiceAccountNameInDeployments = infra.allowOverridingServiceAccountNameInDeployments;
		}
	}
	
	public static class APINodeBasicInfo {
		public String url;
		public String externalUrl;

		/**
		 * A null externalUrl is stored as given, unlike the automation-node summaries, which fall
		 * back to the internal URL.
		 */
		public APINodeBasicInfo(String url, @Nullable String externalUrl) {
			this.url = url;
			this.externalUrl = externalUrl;
		}
	}
	
	public static class StaticAPIDeploymentInfraBasicInfo extends AbstractAPIDeploymentInfraBasicInfo {
		List<APINodeBasicInfo> apiNodeUrls = new ArrayList<APINodeBasicInfo>();
		
		private StaticAPIDeploymentInfraBasicInfo() {} // for polyjson
		
		public StaticAPIDeploymentInfraBasicInfo(StaticAPIDeploymentInfra infra) {
			super(infra, false);
			// Adds one entry per configured API node, in the infra's list order; an empty node
			// list leaves apiNodeUrls empty, and a null list throws NullPointerException.
			for (StaticAPIDeploymentInfra.APINodeRef refs : infra.apiNodes) {
				apiNodeUrls.add(new APINodeBasicInfo(refs.url, refs.externalUrl));
			}
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.STATIC;
		}
	}
	
	public static abstract class FullyManagedAPIDeploymentInfraBasicInfo extends AbstractAPIDockerDeploymentInfraBasicInfo {
		boolean allowOverrideSizeAndScaling;
		boolean allowOverrideTags;
		/**
		 * Copied from the infra's authConnection and may be null.
		 */
		@Nullable String connectionName;

		/**
		 * Used only by the subclasses' no-argument constructors, each of which passes the same
		 * canListHeavyStatus value that its config constructor uses.
		 */
		FullyManagedAPIDeploymentInfraBasicInfo(boolean canListHeavyStatus) {
			super(canListHeavyStatus);
		}
		
		FullyManagedAPIDeploymentInfraBasicInfo(AbstractFullyManagedAPIDeploymentInfra infra, boolean canListHeavyStatus) {
			super(infra, canListHeavyStatus);
			allowOverrideSizeAndScaling = infra.allowOverrideSizeAndScaling;
			allowOverrideTags = infra.allowOverrideTags;
			connectionName = infra.authConnection;
		}
	}
	
	public static class AzureMLAPIDeploymentInfraBasicInfo extends FullyManagedAPIDeploymentInfraBasicInfo {
		boolean allowOverrideEndpointName;

		/**
		 * Passes true to match the config constructor, so a summary built on either path reports
		 * the same heavy-status capability.
		 */
		private AzureMLAPIDeploymentInfraBasicInfo() {
			super(true);
		} // for polyjson

		public AzureMLAPIDeploymentInfraBasicInfo(AzureMLAPIDeploymentInfra infra) {
			super(infra, true);
			allowOverrideEndpointName = infra.allowOverrideEndpointName;
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.AZURE_ML;
		}
	}

	public static class DatabricksAPIDeploymentInfraBasicInfo extends FullyManagedAPIDeploymentInfraBasicInfo {
		boolean allowOverrideEndpointName;
		boolean allowOverrideUnityCatalogSettings;
		boolean usesUnityCatalog;
		@Nullable String defaultExperimentLocation;
		@Nullable String defaultCatalogName;
		@Nullable String defaultSchemaName;

		private DatabricksAPIDeploymentInfraBasicInfo() {
			super(true);
		} // for polyjson

		public DatabricksAPIDeploymentInfraBasicInfo(DatabricksAPIDeploymentInfra infra) {
			super(infra, true);
			allowOverrideEndpointName = infra.allowOverrideEndpointName;
			allowOverrideUnityCatalogSettings = infra.allowOverrideUnityCatalogSettings;
			usesUnityCatalog = infra.usesUnityCatalog;
			defaultExperimentLocation = infra.defaultExperimentLocation;
			defaultCatalogName = infra.defaultCatalogName;
			defaultSchemaName = infra.defaultSchemaName;
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.DATABRICKS;
		}
	}

	public static class SageMakerAPIDeploymentInfraBasicInfo extends FullyManagedAPIDeploymentInfraBasicInfo {
		boolean allowOverrideEndpointName;
		AbstractFullyManagedAPIDeploymentInfra.EndpointType endpointType;

		private SageMakerAPIDeploymentInfraBasicInfo() {
			super(true);
		} // for polyjson

		public SageMakerAPIDeploymentInfraBasicInfo(SageMakerAPIDeploymentInfra infra) {
			super(infra, true);
			allowOverrideEndpointName = infra.allowOverrideEndpointName;
			endpointType = infra.endpointType;
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.SAGEMAKER;
		}
	}
	
	public static class SnowparkAPIDeploymentInfraBasicInfo extends FullyManagedAPIDeploymentInfraBasicInfo {
		boolean allowOverrideResourcesNames;
		
		/**
		 * Passes false, as the config constructor does, unlike the other fully managed kinds.
		 */
		private SnowparkAPIDeploymentInfraBasicInfo() {
			super(false);
		} // for polyjson

		public SnowparkAPIDeploymentInfraBasicInfo(SnowparkAPIDeploymentInfra infra) {
			super(infra, false);
			this.allowOverrideResourcesNames = infra.allowOverrideResourcesNames;
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.SNOWPARK;
		}
		
		/**
		 * Snowpark is the only API summary that reports no activity monitoring support, yet
		 * activityMonitoringEnabled is still computed from its settings by the base constructor.
		 */
		@Override
		public boolean isActivityMonitoringSupported() {
			return false;
		}
	}
		
	public static class VertexAIAPIDeploymentInfraBasicInfo extends FullyManagedAPIDeploymentInfraBasicInfo {
		boolean allowOverrideEndpointId;

		private VertexAIAPIDeploymentInfraBasicInfo() {
			super(true);
		} // for polyjson

		public VertexAIAPIDeploymentInfraBasicInfo(VertexAIAPIDeploymentInfra infra) {
			super(infra, true);
			allowOverrideEndpointId = infra.allowOverrideEndpointId;
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.VERTEX_AI;
		}
	}
	
	public static abstract class AbstractProjectDeploymentInfraBasicInfo extends AbstractInfraBasicInfo {
		List<ProjectRemappingSettings.ConnectionRemapping> defaultConnectionRemapping;
		List<ProjectRemappingSettings.ContainerExecRemapping> defaultContainerExecRemapping;
		public boolean enableContainerExecRemapping;
		public boolean setDeployAsUser;
		public boolean mandatoryDeployAsUser;
		public boolean overrideRunAsUser;
		public AbstractProjectDeploymentInfra.ProjectStandardsPolicy projectStandardsPolicy;


		/**
		 * On this path, the remapping lists stay null and canListHeavyStatus is false.
		 */
		protected AbstractProjectDeploymentInfraBasicInfo() {} // for polyjson
		
		protected AbstractProjectDeploymentInfraBasicInfo(AbstractProjectDeploymentInfra infra) {
			super(infra, false);
			// A null remapping list becomes an empty immutable list and a non-null list is copied,
			// so this path never stores null and later edits to the infra's list do not reach the
			// summary; ImmutableList.copyOf throws NullPointerException on null elements.
			if (infra.defaultConnectionRemapping == null) {
				defaultConnectionRemapping = ImmutableList.of();
			} else {
				defaultConnectionRemapping = ImmutableList.copyOf(infra.defaultConnectionRemapping);
			}
			if (infra.defaultContainerExecRemapping == null) {
				defaultContainerExecRemapping = ImmutableList.of();
			} else {
				defaultContainerExecRemapping = ImmutableList.copyOf(infra.defaultContainerExecRemapping);
			}
			// The user and policy settings are copied as plain values after the remapping lists.
			this.enableContainerExecRemapping = infra.enableContainerExecRemapping;
			this.setDeployAsUser = infra.setDeployAsUser;
			this.mandatoryDeployAsUser = infra.mandatoryDeployAsUser;
			this.overrideRunAsUser = infra.overrideRunAsUser;
			this.projectStandardsPolicy = infra.projectStandardsPolicy;
		}		
	}
	
	public static class SingleAutomationNodeInfraBasicInfo extends AbstractProjectDeploymentInfraBasicInfo {
		String automationNodeUrl;
		String automationNodeExternalUrl;

		private SingleAutomationNodeInfraBasicInfo() {} // for polyjson
		
		public SingleAutomationNodeInfraBasicInfo(SingleAutomationNodeInfra infra) {
			super(infra);
			// The constructor has three outcomes: a connection supplies the URL and the external
			// URL; a null connection gives empty strings for both; and an IllegalArgumentException
			// from reading the connection is logged instead of thrown, also leaving empty strings,
			// so a bad node config still yields a summary.
			try {
			    NodeConnection nodeConnection = infra.getConnectionInfo();
				if(nodeConnection != null) {
					this.automationNodeUrl = nodeConnection.url;
					String extUrl = nodeConnection.externalUrl;
					// When the connection has no external URL, the internal URL is used for both
					// fields, so neither field is null once a connection exists.
					this.automationNodeExternalUrl = (extUrl == null) ? this.automationNodeUrl : extUrl;
				} else {
					this.automationNodeUrl = "";
					this.automationNodeExternalUrl = "";
				}
			} catch(IllegalArgumentException e) {
				this.automationNodeUrl = "";
				this.automationNodeExternalUrl = "";
				DKULogger.getLogger("dku.apideployer.infra").warn("Invalid node configuration", e);
			}
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.AUTOMATION_NODE;
		}
	}

	public static class AutomationNodeBasicInfo {
		final String automationNodeId;
		final String automationNodeUrl;
		final String automationNodeExternalUrl;
		/**
		 * Null for nodes whose connection is missing, as built in the multi-node constructor.
		 */
		final NodesDirectory.NodeStatus status; // might be null

		public AutomationNodeBasicInfo(String automationNodeId, String automationNodeUrl, String automationNodeExternalUrl, NodesDirectory.NodeStatus status) {
			this.automationNodeId = automationNodeId;
			this.automationNodeUrl = automationNodeUrl;
			this.automationNodeExternalUrl = automationNodeExternalUrl;
			this.status = status;
		}
	}
	
	public static class MultiAutomationNodeInfraBasicInfo extends AbstractProjectDeploymentInfraBasicInfo {
		List<AutomationNodeBasicInfo> automationNodes = new ArrayList<>();
		String loadBalancerResourceUrl;
		
		private MultiAutomationNodeInfraBasicInfo() {} // for polyjson
		
		public MultiAutomationNodeInfraBasicInfo(MultiAutomationNodeInfra infra) {
			super(infra);
			// The load balancer URL is kept only when the infra autoconfigures from the nodes
			// directory; otherwise it stays null.
			if (infra.autoconfigureFromNodesDirectory) {
				this.loadBalancerResourceUrl = infra.loadBalancerResourceUrl;
			}
			// Adds one entry for each node id in the infra's map, whether or not its connection is
			// present, in the order the map yields them. A missing connection gives an entry with
			// empty URLs and null status plus a warning, so callers still see every configured
			// node id.
			infra.getOptionalNodeConnections().forEach((automationNodeId, nodeConnectionOptional) -> {
				if(nodeConnectionOptional.isPresent()) {
					NodeConnection nodeConnection = nodeConnectionOptional.get();
					// When the external URL is null, the internal URL is reused as the external
					// URL, as in the single-node summary.
					String extUrl = (nodeConnection.externalUrl == null) ? nodeConnection.url : nodeConnection.externalUrl;
					automationNodes.add(new AutomationNodeBasicInfo(automationNodeId, nodeConnection.url, extUrl, nodeConnection.nodeDirectoryStatus));
				} else {
					automationNodes.add(new AutomationNodeBasicInfo(automationNodeId, "", "", null));
					DKULogger.getLogger("dku.apideployer.infra").warn("Invalid node configuration for automation node "+automationNodeId);
				}
			});
		}

		@Override
		public InfraType getInfraType() {
			return InfraType.MULTI_AUTOMATION_NODE;
		}
	}


	// Wraps a list that may mix summary kinds, typed only by the abstract base.
	@UIModel
	public static class DeploymentInfraBasicInfoList{
		public List<? extends AbstractInfraBasicInfo>  infras;
	}

	// The getters return the base fields as stored, which are null on the no-argument construction
	// path.
	public String getId() {
		return id;
	}

	public String getStage() {
		return stage;
	}
}
