/*
 * Answers a request naming a dataset with a flat summary of its metadata and metrics status.
 * execute resolves the name against the context project and reads the dataset inside a read
 * transaction. It looks up a connection only if the dataset params name one, then maps the
 * serialized model and the metrics status into a Result. A missing dataset or a failure while
 * reading metrics becomes a CobuildToolValidationException, while a missing connection param just
 * leaves both connection fields null. The static META declares the tool's name, description,
 * request type, required privilege and profile capability, and creates a new handler each time
 * buildHandler is called.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that provides a short dataset overview: descriptions, tags,
 * steward, connection, last modification info and high-level metrics (rows/size).
 */
public class CobuildGetDatasetMetadataTool extends CobuildTool<CobuildGetDatasetMetadataTool.Request, CobuildGetDatasetMetadataTool.Result> {
	
	public static final String TOOL_NAME = "get_dataset_metadata";
	
	/**
	 * Used only in getMetricsOrThrow, to keep the full cause in the log before it is replaced by a
	 * message-only exception.
	 */
	private static final Logger logger = Logger.getLogger("dku.cobuild");

	/**
	 * transactionService only wraps the dataset read in loadDataset, and connectionsDAO is called
	 * only when the dataset names a non-blank connection.
	 */
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private DatasetMetricsStatusService datasetMetricsStatusService;
	@Autowired
	private DatasetAccessService datasetAccessService;
	@Autowired
	private ConnectionsDAO connectionsDAO;
	
	// =========================================================================
	//			 Internal data structures
	// =========================================================================
	
	public record Request(
			@JsonSchemaDoc("The name of the dataset to preview")
			@NotBlank String datasetName)
	{
		@NotBlank
		public String datasetName() {
			return datasetName;
		}
	}
	
	/**
	 * In this record a null field means the value is absent. The exceptions are description and
	 * shortDesc, which are "" when blank. The timestamps are strings from
	 * DKUDateUtils.isoFormatUTC.
	 */
	@ContainsCustomerData
	public record Result (
			String name,
			String type,
			String description,
			String shortDesc,
			List<String> tags,
			String dataSteward,
			String lastModifiedOn, // gmt time, human readable
			String lastModifiedBy,
			
			String connection,
			String connectionType,
			
			Long rowCount,
			String rowCountLastComputed,  // human-readable 
			Long totalSizeBytes,
			String totalSizeLastComputed,
			Integer partitionCount // set if partitioned
	) { }

	/**
	 * Carries getMetricsOrThrow's five values back to mapToResult. All five are null when the
	 * service returns no status.
	 */
	private record MetricsFields(Long rowCount, String rowCountLastComputed, Long totalSizeBytes, String totalSizeLastComputed, Integer partitionCount) {}

	// =========================================================================
	//			 Tool definition (static)
	// =========================================================================
	
	public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
		
		@Override
		public String toolName() {
			return TOOL_NAME;
		}
		
		@Override
		public String description() {
			return "Return common metadata for a dataset: long description, short description (Flow tooltip), tags, data steward, connection, last modified timestamp, and last computed metrics such as row count and total size. Use this tool when you need a quick overview of a dataset metadata.";
		}
		
		@Override
		public Class<Request> requestClass() {
			return Request.class;
		}
		
		// The caller must hold READ_CONF on the project.
		@Override
		public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}
		
	   // Besides the project privilege, the user's licensed profile must allow reading project
	   // content.
	   @Override
	   public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
			return List.of(profile -> profile.mayReadProjectContent);
	   }
	   
		@Override
		public CobuildTool<Request, Result> buildHandler() {
			return new CobuildGetDatasetMetadataTool();
		}
		
	};

	// =========================================================================
	//			 Tool implementation
	// =========================================================================
	
	@Override
	public String activityDescription(CobuildTool.ToolExecutionContext context, Request request) throws Exception {
		// Passes a translation key, an English fallback with the dataset name filled in, and a
		// "dataset" parameter for the localized text.
		return translate(context, "COBUILD.ACTIVITY.GET_DATASET_METADATA", "Reading metadata for dataset %s".formatted(request.datasetName), "dataset", request.datasetName);
	}
	
	@Override
	public CobuildWt1Event getWt1Event(CobuildTool.ToolExecutionContext context, Request request, Result result) {
		var params = new JsonObject();
		// The dataset name goes into the event only as a hash, under the key "dataseth".
		params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName));
		return new CobuildWt1Event("cobuild-dataset-metadata-read", params);
	}

	@Override
	public Result execute(CobuildTool.ToolExecutionContext context, Request request) throws Exception {
		String datasetName = request.datasetName();
		Dataset dataset = loadDataset(context, datasetName);
		// connection name and type
		String connectionName = getConnectionOrNull(dataset);
		DSSConnection connection = null;
		// getConnectionOrNull returns null for blank or unreadable connection params, so
		// connection stays null and Result gets null name and type.
		if (null != connectionName) {
			connection = this.connectionsDAO.getConnection(context.authCtx(), connectionName);
		}
	
		return mapToResult(datasetName, dataset, connection);
	}
	
	// =========================================================================
	//		 Private implementation
	// =========================================================================
	
	private Dataset loadDataset(ToolExecutionContext context, String datasetName) throws Exception {
		
		// Find the dataset to get its location, by default in the current project
		String projectKey = context.projectKey();
		// The name may resolve to a dataset outside the current project, so the lookup below uses
		// datasetLoc's project key rather than the context's.
		AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
		
		Dataset dataset;
		// try-with-resources closes the read transaction right after the lookup. The returned
		// Dataset is then used outside any transaction.
		try (Transaction t = transactionService.beginRead()) {
			dataset = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId());
		}
		if (dataset == null) {
			throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + context.projectKey());
		}
		
		return dataset;
	}
	
	private Result mapToResult(String datasetName, Dataset dataset, @Nullable DSSConnection connection) {
		SerializedDataset model = dataset.getModel();
		
		// build data fields
		List<String> tags = null;
		String dataSteward = null;
		String lastModifiedOn = null;
		String lastModifiedBy = null;
		
		// A blank or whitespace-only description becomes "" rather than null, unlike the tags and
		// data steward fields below.
		String description = !StringUtils.isBlank(model.description) ? model.description : "";
		String shortDesc = !StringUtils.isBlank(model.shortDesc) ? model.shortDesc : "";
		
		if (null != model.tags && !model.tags.isEmpty()) {
			// A null or empty tag list leaves tags null. Otherwise List.copyOf gives an
			// unmodifiable copy, so later changes to the model do not reach the Result.
			tags = List.copyOf(model.tags);
		}
		
		if (!StringUtils.isBlank(model.dataSteward)) {
			dataSteward = model.dataSteward;
		}
		
		// A timestamp of 0 or less counts as unset. In that case both lastModifiedOn and
		// lastModifiedBy stay null, even if an author is recorded.
		if (null != model.versionTag && model.versionTag.getLastModifiedOn() > 0) {
			lastModifiedOn = DKUDateUtils.isoFormatUTC(model.versionTag.getLastModifiedOn());
			String author = model.versionTag.getLastAuthor();
			if (! StringUtils.isBlank(author)) {
				lastModifiedBy = author;
			}
		}
		
		String connectionName = (connection != null ? connection.name : null);
		String connectionType = (connection != null ?connection.type : null);
		
		// Metrics are read last. If reading them fails, the whole call throws and none of the
		// fields built above are returned.
		MetricsFields metrics = getMetricsOrThrow(datasetName, dataset);
		return new Result(
				dataset.getName(),
				dataset.getType(),
				description,
				shortDesc,
				tags,
				dataSteward,
				lastModifiedOn,
				lastModifiedBy,
				connectionName,
				connectionType,
				metrics.rowCount(),
				metrics.rowCountLastComputed(),
				metrics.totalSizeBytes(),
				metrics.totalSizeLastComputed(),
				metrics.partitionCount()
				);
	}
	
	/**
	 * Any exception from getParams or getConnection is swallowed, and a blank name is normalized
	 * to null. So this method never throws.
	 */
	private String getConnectionOrNull(Dataset dataset) {
		try {
			String connection = dataset.getParams().getConnection();
			if (StringUtils.isBlank(connection)) {
				return null;
			}
		    return connection;
		} catch (Exception ignored) {
			// Some dataset types may not expose a connection param; fallback to null
		}
		return null;
	}
	
	private MetricsFields getMetricsOrThrow(String datasetName, Dataset dataset) {
		try {
			// A null status means there are no metrics to report, which yields a MetricsFields
			// with all five values null.
			DatasetMetricsStatusService.DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(dataset);
			if (status == null) {
				return new MetricsFields(null, null, null, null, null);
			}
			Long rowCount = null;
			String rowCountLastComputed = null;
			Long totalSizeBytes = null;
			String totalSizeLastComputed = null;
			Integer partitionCount = null;
			
			// Each metric and its timestamp are reported only when hasData is set. For example, if
			// records has data but size does not, rowCount is filled while totalSizeBytes and its
			// timestamp stay null.
			if (status.records != null && status.records.hasData) {
				rowCount = status.records.totalValue;
				rowCountLastComputed = DKUDateUtils.isoFormatUTC(status.records.lastComputed);
			}
			if (status.size != null && status.size.hasData) {
				totalSizeBytes = status.size.totalValue;
				totalSizeLastComputed = DKUDateUtils.isoFormatUTC(status.size.lastComputed);
			}
			// Zero partitions maps to null, so non-partitioned datasets report no count; a value
			// of 12 is passed through as 12.
			if (status.partitions > 0) {
				partitionCount = status.partitions;
			}
			return new MetricsFields(rowCount, rowCountLastComputed, totalSizeBytes, totalSizeLastComputed, partitionCount);
		} catch (Exception e) {
			logger.warn("Could not retrieve metrics for dataset " + datasetName, e);
			throw new CobuildToolValidationException("Could not retrieve metrics for dataset " + datasetName);
		}
	}
	
}
