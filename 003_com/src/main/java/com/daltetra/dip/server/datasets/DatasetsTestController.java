/*
 * Serves HTTP endpoints that test, preview and probe dataset definitions posted as JSON, and that
 * create or drop the storage behind them. Most endpoints follow one path: inside a read
 * transaction they resolve the logged-in user, check a license or project privilege, and turn the
 * posted JSON into a Dataset through parseDatasetWithFallbackName. After that transaction closes
 * they tag the thread's compute-resource usage, run a test handler or one of the future threads
 * defined here, write the result as JSON and emit an audit event. Handlers built by
 * DatasetHandlerFactory are closed in a finally block, or by the future thread that takes them
 * over. The static future threads register JSON adapters, so the future framework can write them
 * out and rebuild them together with their owner.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.cassandra.CassandraDatasetTestHandler;
import com.daltetra.dip.datasets.custompython.CustomDatasetTestHandler;
import com.daltetra.dip.datasets.dynamodb.DynamoDBDatasetHandler;
import com.daltetra.dip.datasets.dynamodb.DynamoDBDatasetTestHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetParams;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FileFormatDatasetTestHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetTestHandler;
import com.daltetra.dip.datasets.inline.InlineDatasetTestHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetTestHandler;
import com.daltetra.dip.datasets.labeling.LabelsDatasetTestHandler;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetTestHandler;
import com.daltetra.dip.datasets.sample.SampleDatasetHandler;
import com.daltetra.dip.datasets.sample.SampleDatasetTestHandler;
import com.daltetra.dip.datasets.sharepointonline.SharePointOnlineListDatasetTestHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetTestHandler;
import com.daltetra.dip.datasets.sql.DatasetStorageConflictDetector;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.datasets.sql.ManagedSQLTableDatasetTestHandler;
import com.daltetra.dip.datasets.sql.handler.test.CassandraTestFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.DynamoDBTestFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.ElasticSearchTestFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.ExternalSQLFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.ManagedSQLFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.MongoDBTestFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.PreviewExternalElasticSearchFutureThread;
import com.daltetra.dip.datasets.sql.handler.test.PreviewExternalSQLFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.sql.handler.test.SharepointOnlineListTestFutureDatasetHandlerThread;
import com.daltetra.dip.datasets.statsdb.StatsDBDatasetTestHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The controller keeps no per-request state in its fields, which are all injected services. Each
 * request's user, dataset and handler live in local variables or in the future thread built for
 * that request. Apart from reloadSchema, which loads a stored dataset, and checkNameSafety, which
 * parses creation settings, the dataset always comes from a JSON request parameter and is not read
 * from storage.
 */
@Controller
public class DatasetsTestController extends DIPInternalControllerBase {

	@Autowired
	private ProjectsService projectsService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private LicenseStatusService licenseService;

	@Autowired
	private TransactionService transactionService;

	/**
	 * Called only by the four partitioning endpoints below. They hand it the parsed dataset and
	 * the caller's AuthCtx, and write its return value straight back as JSON.
	 */
	@Autowired
	private PartitionsDetectionService partitionsDetectionService;

	@Autowired
	private DatasetsDAO datasetsDAO;

	/**
	 * Used only by the managed SQL drop-table endpoint, which writes the return value of
	 * clearDatasetData_NT back to the client.
	 */
	@Autowired
	private DatasetDeletionService deletionService;

	/**
	 * Used by checkNameSafety to turn posted creation settings into a Dataset for the
	 * storage-conflict and name checks.
	 */
	@Autowired
	private ManagedDatasetsCreationService mdcService;

	@Autowired
	private ConnectionsService connectionsService;

	@Autowired
	private AuditTrailService auditTrailService;

	/**
	 * Runs FutureThread instances. runAndWait returns once the thread has finished, while
	 * runFuture takes a number as its second argument and returns a FutureResponse that the caller
	 * writes back or returns directly.
	 */
	@Autowired
	private FutureService futureService;
	
	@Autowired
	private LicenseEnforcementService licenseEnforcementService;
	
	/**
	 * Used only by reloadSchema, inside its write transaction, to store the dataset once the
	 * schema has been replaced.
	 */
	@Autowired
	private DatasetSaveService datasetSaveService;

	/**
	 * Reached only from the inner PushColumnDescriptionsToTableFutureThread. That class is
	 * non-static, so it can read this injected field from its enclosing controller.
	 */
	@Autowired
	private SQLCommentService sqlCommentService;
	
	/**
	 * Parses the posted SerializedDataset JSON and builds a Dataset whose full name is projectKey
	 * + "." + name. A missing projectKey or name falls back to the defaults. With defaults "P1"
	 * and "fakeDataset", {"name":"orders"} becomes "P1.orders", and a body with neither field
	 * becomes "P1.fakeDataset". When the params name a connection, the current user must pass the
	 * connection check. When they name none, the call succeeds only if allowNoConnection is true,
	 * and otherwise throws IllegalArgumentException.
	 */
	private Dataset parseDatasetWithFallbackName(String data, String defaultProjectKey, String defaultName, HttpServletRequest req, boolean allowNoConnection) throws Exception  {
		SerializedDataset sds = JSON.parse(data, SerializedDataset.class);
		
		if (sds.getParams().getConnection() == null) {
			if (!allowNoConnection) {
				throw new IllegalArgumentException("A connection is required but was not found");
			}
		} else {
			// The user is fetched again from the request here rather than passed in, so callers
			// only need the request and must call this while their read transaction is still open.
			connectionsService.checkUserForConnection(authService.getMandatoryUser(req), sds.getParams().getConnection());
		}
		
		return Dataset.fromSerialized((sds.projectKey == null ? defaultProjectKey : sds.projectKey) + "." + (sds.name == null ? defaultName : sds.name), sds);
	}

	@AuditInline
	@RequestMapping("/api/datasets/test-general-partitioning")
	public void testGeneralPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		// Kept outside the try block so the user and dataset stay available after the read
		// transaction has closed.
		AuthCtx authCtx = null;
		Dataset dataset;

		// The transaction covers only authentication, the license check and parsing. The partition
		// detection below runs after it closes, so the transaction is not held while storage is
		// probed.
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			// Connection is optional here (true), and the name falls back to
			// "fakeProject.fakeDataset" when the JSON gives neither a project nor a name.
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		// Tags compute done later on this thread with the user, project and dataset name. When no
		// project or name was posted, the fallback values are the ones recorded.
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		writeJSON(resp, partitionsDetectionService.testGeneralPartitioning(authCtx, dataset));

		// The audit event is emitted only after the result has been written. If detection throws,
		// no event is emitted for this call.
		auditTrailService.generic("dataset-test-partitioning").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	@AuditInline
	@RequestMapping("/api/datasets/test-file-partitioning")
	public void testPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		// The false flag to testFilePartitioning is the only difference from the detect endpoint
		// below, which passes true under its own audit message type.
		writeJSON(resp, partitionsDetectionService.testFilePartitioning(authCtx, dataset, false));

		auditTrailService.generic("dataset-test-partitioning").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	@AuditInline
	@RequestMapping("/api/datasets/detect-file-partitioning")
	public void detectPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		// Same path as testPartitioning but with the flag set to true. It is audited as
		// "dataset-detect-partitioning" rather than "dataset-test-partitioning".
		writeJSON(resp, partitionsDetectionService.testFilePartitioning(authCtx, dataset, true));

		auditTrailService.generic("dataset-detect-partitioning").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	@AuditInline
	@RequestMapping("/api/datasets/detect-iceberg-partitioning")
	public void detectIcebergPartitioning(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));

		// The Iceberg variant always calls with true and uses its own audit message type.
		writeJSON(resp, partitionsDetectionService.testIcebergPartitioning(authCtx, dataset, true));

		auditTrailService.generic("dataset-detect-iceberg-partitioning").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}
	
	/**
	 * Runs FileFormatDatasetTestHandler.checkConsistencyOnAllFiles as a future. It is static, so
	 * it holds only the dataset plus the owner kept by SimpleFutureThread, and it looks up any
	 * service it needs through SpringUtils at run time.
	 */
	static class TestSchemaConsistencyOnAllFilesFutureThread extends SimpleFutureThread<FileFormatDatasetTestHandler.AllFilesSchemaConsistencyResult> {
		private final Dataset dataset;

		static {
			// The adapter is registered in a static initializer, so it exists once the class has
			// been loaded. It writes three properties: the dataset's full name, its serialized
			// form and the owner. The deserializer reads the same three and rebuilds the Dataset
			// through Dataset.fromSerialized, because the serialized form alone does not carry the
			// full name.
			JSON.registerAdapter(TestSchemaConsistencyOnAllFilesFutureThread.class, new JSON.Adapter<TestSchemaConsistencyOnAllFilesFutureThread>() {
				@Override
				public TestSchemaConsistencyOnAllFilesFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
					JsonObject jsonObj = jsonElement.getAsJsonObject();
					DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
					String datasetFullName = jsonObj.get("datasetFullName").getAsString();
					SerializedDataset serializedDataset = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
					Dataset inputDataset = Dataset.fromSerialized(datasetFullName, serializedDataset);
					return new TestSchemaConsistencyOnAllFilesFutureThread(owner, inputDataset);
				}

				@Override
				public JsonElement serialize(TestSchemaConsistencyOnAllFilesFutureThread ft, Type type, JsonSerializationContext ctx) {
					JsonObject ret = new JsonObject();
					ret.addProperty("datasetFullName", ft.dataset.getFullName());
					ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
					ret.add("owner", ctx.serialize(ft.owner));
					return ret;
				}
			});
		}

		public TestSchemaConsistencyOnAllFilesFutureThread(AuthCtx authCtx, Dataset dataset) {
			super(authCtx);
			this.dataset = dataset;
		}

		@Override
		protected FileFormatDatasetTestHandler.AllFilesSchemaConsistencyResult compute() throws Exception {
			// Fetched from Spring here because a static nested class cannot see the controller's
			// injected transactionService.
			TransactionService transactionService = SpringUtils.getBean(TransactionService.class);

			FileFormatDatasetTestHandler handler;
			// The handler is built inside a read transaction, which closes before the slow
			// all-files check starts. If building fails, the exception propagates and there is
			// nothing to close.
			try (Transaction t = transactionService.beginRead()) {
				handler = DatasetHandlerFactory.buildTestHandlerAs(owner, dataset, FileFormatDatasetTestHandler.class);
			}
			try {
				return handler.checkConsistencyOnAllFiles(owner);
			} finally {
				// Closes the handler whether the check returns or throws.
				handler.close();
			}
		}

		@Override
		public FuturePayload getPayload() {
			FuturePayload fp = new FuturePayload();
			// Action and display name that the future framework shows for this job.
			fp.action = "test-dataset-schema-consistency";
			fp.displayName = "Test dataset schema consistency";
			return fp;
		}

		@Override
		public double getDangerosity() {
			// Overrides the framework's dangerosity value with 1.0, as
			// TestAndDetectFormatFutureThread also does.
			return 1.0;
		}
	}

	@AuditInline
	@RequestMapping("/api/datasets/test-schema-consistency")
	public void testSchemaConsistency(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset = null;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		// runAndWait returns when the consistency check is done. The FutureResponse it yields is
		// written as JSON before the audit event.
		writeJSON(resp, futureService.runAndWait(
				new TestSchemaConsistencyFutureThread(authCtx, dataset),
				new TypeToken<FutureResponse<DatasetTestHandler.SchemaConsistencyResult>>(){}));

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	@AuditInline
	@RequestMapping("/api/datasets/test-schema-consistency-on-all-files")
	public void testSchemaConsistencyOnAllFiles(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset = null;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		// Unlike testSchemaConsistency, this starts the all-files thread through runFuture and
		// writes back whatever FutureResponse that returns.
		writeJSON(resp, futureService.runFuture(
				new TestSchemaConsistencyOnAllFilesFutureThread(authCtx, dataset),
				0,
				new TypeToken<FutureResponse<FileFormatDatasetTestHandler.AllFilesSchemaConsistencyResult>>(){}));

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	/**
	 * Pushes the description from each posted SchemaColumn to the underlying table through
	 * SQLCommentService. It needs a write-content license check rather than a read one, and a
	 * named connection, because allowNoConnection is false.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/push-column-descriptions-to-table")
	public void pushColumnDescriptionsToTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam String newSchema) throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkWriteProjectContentAllowed(authService.getMandatoryUser(req));
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, false);
		}
		// newSchema is a JSON array of SchemaColumn parsed through a TypeToken. The whole list is
		// handed to the future thread unchanged.
		List<SchemaColumn> schema = JSON.parse(newSchema, new TypeToken<List<SchemaColumn>>(){});
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));
		writeJSON(resp, futureService.runAndWait(
				new PushColumnDescriptionsToTableFutureThread(authCtx, dataset, schema),
				new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){}));

	}

	/**
	 * Non-static inner class so that compute can use the controller's sqlCommentService. The
	 * service adds its messages to a fresh InfoMessages, which becomes the future's result, so an
	 * empty list means the service reported nothing.
	 */
	public class PushColumnDescriptionsToTableFutureThread extends SimpleFutureThread<InfoMessage.InfoMessages> {
		private final Dataset dataset;
		private final AuthCtx authCtx;
		private final List<SchemaColumn> newSchema;

		public PushColumnDescriptionsToTableFutureThread(AuthCtx authCtx, Dataset dataset, List<SchemaColumn> schema) {
			super(authCtx);
			this.dataset = dataset;
			// The caller is also kept in a separate authCtx field, and compute passes that field
			// to the service.
			this.authCtx = authCtx;
			this.newSchema = schema;
		}

		@Override
		protected InfoMessage.InfoMessages compute() throws Exception {
			InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
			sqlCommentService.writeColumnsCommentsToTable(authCtx, dataset, newSchema, messages);
			return messages;
		}

		@Override
		public FuturePayload getPayload() {
			return FuturePayload.newSimple("push-column-descriptions-to-table", "Push column descriptions to table");
		}
	}

	/**
	 * Runs one of three file-format operations on a files-based dataset. detectOneFormat takes
	 * priority over detect, and when neither is set the configured format is tested. For example,
	 * detect=true with detectOneFormat=false calls detectFormats, while both set to true calls
	 * detectOneFormat with limitToFormat.
	 */
	public static class TestAndDetectFormatFutureThread extends SimpleFutureThread<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> {
		private final Dataset dataset;
		private final boolean detect;
		private final boolean detectOneFormat;
		private final String limitToFormat;
		private final boolean inferStorageTypes;

		static {
			// Writes the dataset full name, the serialized dataset, the three booleans,
			// limitToFormat and the owner. On reading, a missing limitToFormat property becomes
			// null. The three booleans are read unconditionally, so each must be present.
			JSON.registerAdapter(TestAndDetectFormatFutureThread.class, new JSON.Adapter<TestAndDetectFormatFutureThread>() {
				@Override
				public TestAndDetectFormatFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
					JsonObject jsonObj = jsonElement.getAsJsonObject();
					DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
					String datasetFullName = jsonObj.get("datasetFullName").getAsString();
					SerializedDataset dataset = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
					Dataset inputDataset = Dataset.fromSerialized(datasetFullName, dataset);
					boolean detect = jsonObj.get("detect").getAsBoolean();
					boolean detectOneFormat = jsonObj.get("detectOneFormat").getAsBoolean();
					String limitToFormat = jsonObj.has("limitToFormat") ? jsonObj.get("limitToFormat").getAsString() : null;
					boolean inferStorageTypes = jsonObj.get("inferStorageTypes").getAsBoolean();
					return new TestAndDetectFormatFutureThread(owner, inputDataset, detect, detectOneFormat, limitToFormat, inferStorageTypes);
				}

				@Override
				public JsonElement serialize(TestAndDetectFormatFutureThread ft, Type type, JsonSerializationContext ctx) {
					JsonObject ret = new JsonObject();
					ret.addProperty("datasetFullName", ft.dataset.getFullName());
					ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
					ret.add("detect", ctx.serialize(ft.detect));
					ret.add("detectOneFormat", ctx.serialize(ft.detectOneFormat));
					ret.add("limitToFormat", ctx.serialize(ft.limitToFormat));
					ret.add("inferStorageTypes", ctx.serialize(ft.inferStorageTypes));
					ret.add("owner", ctx.serialize(ft.owner));
					return ret;
				}
			});
		}

		public TestAndDetectFormatFutureThread(AuthCtx authCtx, Dataset dataset, boolean detect, boolean detectOneFormat, String limitToFormat, boolean inferStorageTypes) {
			super(authCtx);
			this.dataset = dataset;
			this.detect = detect;
			this.detectOneFormat = detectOneFormat;
			this.limitToFormat = limitToFormat;
			this.inferStorageTypes = inferStorageTypes;
		}

		@Override
		protected FSLikeDatasetTestHandler.FSLikeDatasetTestResult compute() throws Exception {
			TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
			FileFormatDatasetTestHandler testHandler = null;
			// Pushes a log4j nested diagnostic context "test-<dataset type>" for every log line of
			// this computation. The outer finally pops it on all exits, including the early return
			// from the catch below.
			NDC.push("test-" + dataset.getType());
			try {
				try (Transaction t = transactionService.beginRead()) {
					testHandler = DatasetHandlerFactory.buildTestHandlerAs(owner, dataset, FileFormatDatasetTestHandler.class);
				} catch (Exception e) {
					logger.error("Failed to create test handler", e);
					FSLikeDatasetTestHandler.FSLikeDatasetTestResult fakeResult = new FSLikeDatasetTestHandler.FSLikeDatasetTestResult();
					fakeResult.connectionError = new SerializedError(e, false);
					return fakeResult;
				}
				try {
					if (detectOneFormat) {
						return testHandler.detectOneFormat(owner, limitToFormat);
					} else if (detect) {
						return testHandler.detectFormats(owner);
					} else {
						return testHandler.testFormat(owner, false, inferStorageTypes);
					}
				} finally {
					// Closes the handler after whichever of the three operations ran, even if it
					// threw.
					testHandler.close();
				}
			} finally {
				NDC.pop();
			}
		}

		@Override
		public FuturePayload getPayload() {
			FuturePayload fp = new FuturePayload();
			fp.action = "test-fslike-dataset";
			fp.displayName = "Test files-based dataset";
			return fp;
		}

		@Override
		public double getDangerosity() {
			return 1.0;
		}
	}

	/**
	 * READ_CONF on projectKey is required, and the posted dataset falls back to that project
	 * rather than "fakeProject". detectPossibleFormats becomes the thread's detect flag.
	 * detectOneFormat is fixed to false, so with detectPossibleFormats=false the configured format
	 * is tested using inferStorageTypes.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/test-and-detect-format")
	public void detectFormat(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("data") String data,
			@RequestParam(value="testConfiguredFormat", defaultValue = "false", required=false) boolean testConfiguredFormat,
			@RequestParam(value="detectPossibleFormats", defaultValue = "false", required=false) boolean detectPossibleFormats,
			@RequestParam(value="inferStorageTypes", defaultValue = "false", required=false) boolean inferStorageTypes)
					throws Exception {
		AuthCtx authCtx = null;
		Dataset dataset = null;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));


		writeJSON(resp, futureService.runFuture(
				new TestAndDetectFormatFutureThread(authCtx, dataset, detectPossibleFormats, false, null, inferStorageTypes), 1000,
				new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {}));

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	
	@AuditedCall({
		"msgType", "dataset-schema-reload",
		"projectKey", "${projectKey}",
		"datasetName", "${datasetName}"
	})
	@ResponseBody
	@RequestMapping(value = "/api/datasets/reload-schema", method = {RequestMethod.POST})
	public void reloadSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String datasetName)
			throws Exception {
		AuthCtx authCtx;
		SerializedDataset sd;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			// getMandatory loads the saved definition, so unlike the test endpoints this works on
			// a dataset that already exists and does not take one from the request body.
			sd = datasetsDAO.getMandatory(projectKey, datasetName);
		}
		logger.infoV("Reloading schema from data for project=%s dataset=%s", projectKey, datasetName);
		logger.infoV("Schema before: %s", JSON.log(sd.getSchema()));

		// Runs outside any transaction, because for non-sample datasets it waits on a future that
		// reads the data.
		Schema newSchema = getSchemaForReload(authCtx, sd);

		// A null schema means nothing needs changing, and then neither a write transaction nor a
		// save happens.
		if (newSchema != null) {
			logger.info("A schema update is required");
			// The write transaction is opened as the logged-in user and only around the save. The
			// commit message names the dataset, for example "Update schema of orders from data".
			try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
				sd.setSchema(newSchema);

				datasetSaveService.save(projectKey, datasetName, sd, authCtx);
				rwTransaction.commit("Update schema of " + datasetName + " from data");
			}
		}
	}

	/**
	 * Returns the schema to store, or null when no update is needed. For a type starting with
	 * "Sample_", such as "Sample_orders", the sample handler's schema is always returned, without
	 * a future or a consistency check. Every other type runs the schema-consistency thread and
	 * returns the detected schema only when the response is not empty and carries a warning level.
	 */
	private Schema getSchemaForReload(AuthCtx authCtx, SerializedDataset sd) throws Exception {
		if(sd.type.startsWith("Sample_")){
			// Sample datasets: read the schema directly, without going through the futureService
			try (SampleDatasetHandler dh = (SampleDatasetHandler) DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sd))) {
				Schema schema = dh.getSchemaForSampleDataset();
				return schema;
			}
		}
		DatasetTestHandler.SchemaConsistencyResult response = futureService.runAndWait(
				new TestSchemaConsistencyFutureThread(authCtx, Dataset.fromSerialized(sd)),
				new TypeToken<FutureResponse<DatasetTestHandler.SchemaConsistencyResult>>(){});

		logger.infoV("Schema consistency result: %s", JSON.log(response));

		// A missing warning level is read as data consistent with the stored schema, so null is
		// returned and reloadSchema leaves the dataset untouched.
		if(!response.empty && response.result.warningLevel!=null){
			return response.result.detectedSchema;
		}
		return null;
	}

	/**
	 * Tests one named format only. The thread gets detect=false and detectOneFormat=true, with the
	 * requested format as limitToFormat and storage-type inference turned off.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/detect-one-format")
	public void detectOneFormat(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data, @RequestParam String format) throws Exception {
		AuthCtx authCtx = null;

		Dataset dataset = null;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));



		writeJSON(resp, futureService.runFuture(
				new TestAndDetectFormatFutureThread(authCtx, dataset, false, true, format, false), 1000,
				new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {}));

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	/**
	 * Tests a managed SQL dataset, or only its connection when connectionOnly is true. A
	 * connection is mandatory. The future thread is built before the resource-usage context is
	 * set, and the audit event is emitted before the test runs, so it is recorded even when the
	 * test later fails.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/managed-sql/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<ManagedSQLTableDatasetTestHandler.ManagedSQLDatasetTestResult> testManagedSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("data") String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly)
					throws Exception {

		AuthCtx liu;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset =  parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
		}
		
		ManagedSQLFutureDatasetHandlerThread futureThread = new ManagedSQLFutureDatasetHandlerThread(liu, dataset, connectionOnly);
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(liu, dataset.getProjectKey(), dataset.getName()));

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName())
		.emit();

		// The thread starts itself through futureService, and its FutureResponse becomes the
		// @ResponseBody.
		return futureThread.runFuture(futureService);
	}
	
	/**
	 * Checks whether the posted dataset's storage clashes with other datasets in its project.
	 * Parsing, auditing and conflict detection all run inside one read transaction, and the
	 * detector's result is returned as the response body.
	 */
	@ResponseBody
	@AuditInline
	@RequestMapping(value = "/api/datasets/test-dataset-storage-conflicts", method = { RequestMethod.POST })
	public DatasetStorageConflictDetector.DatasetConflictsCheckResult testDatasetStorageConflict(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
			@RequestParam("data") String data) throws Exception {

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// Fallback name "::fakeDataset" gives a full name like "P1.::fakeDataset" when the
			// JSON has no name.
			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "::fakeDataset", req, false);
			DatasetStorageConflictDetector duplicateFinder = new DatasetStorageConflictDetector(
					dataset.getProjectKey());
			
			auditTrailService.generic("dataset-test")
					.with("projectKey", dataset.getProjectKey())
					.with("datasetName", dataset.getName()).emit();

			return duplicateFinder.findConflictsFor(dataset.getModel());
		}
	}

	/**
	 * Creates the managed table behind a SQL dataset. It needs WRITE_CONF on projectKey and a
	 * connection. The handler is built inside the read transaction, while createManaged runs after
	 * it has closed.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/managed-sql/create-table", method = {RequestMethod.POST})
	public void createManagedSQLTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,String data) throws Exception {
		
		Dataset dataset;
		DatasetHandler dh;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
			dh = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			dh.createManaged();
		} finally {
			dh.close();
		}

		// Audited with the request's projectKey and op "create" only after createManaged returns,
		// so a failed creation leaves no audit entry.
		auditTrailService.generic("dataset-table-ddl")
				.with("projectKey", projectKey).with("datasetName", dataset.getName()).with("op", "create")
				.emit();
	}

	/**
	 * Reports problems with a proposed managed dataset name as InfoMessages. It fails early when
	 * the license is locked and requires WRITE_CONF. For an inline dataset it skips every check
	 * and returns an empty message list.
	 */
	@AuditNotNeeded
	@RequestMapping(value = "/api/datasets/check-name-safety", method = {RequestMethod.POST})
	public void checkNameSafety(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName, @RequestParam String data)
			throws Exception {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
		DatasetTestHandler dth = null;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseService.failIfLocked();
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings = JSON.parse(data, ManagedDatasetsCreationService.ManagedDatasetCreationSettings.class);

			if (!creationSettings.inlineDataset) {
				// The dataset is prepared from the creation settings, and the conflict messages
				// are merged while the read transaction is still open.
				Dataset newDataset = mdcService.prepare(authCtx, projectKey, datasetName, creationSettings);
				DatasetHandler dh = DatasetHandlerFactory.build(authCtx, newDataset);
				dth = dh.buildTestHandler();
				ret.mergeFrom(new DatasetStorageConflictDetector(projectKey)
						.findConflictsFor(newDataset.getModel()).toInfoMessages());
			}
		}
		// The name-safety check runs after the transaction and adds its messages after the
		// conflict messages. The test handler is closed even when the check throws.
		if (dth != null) {
			try {
				ret.mergeFrom(dth.checkManagedDatasetNameSafety(datasetName));
			} finally {
				dth.close();
			}
		}
		writeJSON(resp, ret);
	}

	/**
	 * Clears the managed SQL table behind the posted dataset through the deletion service, with
	 * both boolean options set to true. The service's return value is written back before the
	 * "drop" audit event.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/managed-sql/drop-table", method = {RequestMethod.POST})
	public void dropManagedSQLTest(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {

		AuthCtx authCtx = null;
		Dataset dataset = null;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
		}

		writeJSON(resp, deletionService.clearDatasetData_NT(authCtx, dataset, true, true));

		auditTrailService.generic("dataset-table-ddl")
				.with("projectKey", projectKey).with("datasetName", dataset.getName()).with("op", "drop")
				.emit();
	}

	/**
	 * Tests an external SQL dataset as a future. listTables and testTableOrQuery are required
	 * parameters, while getTableMetadata defaults to false. All three are passed to
	 * ExternalSQLFutureDatasetHandlerThread, and the audit event is emitted before the future
	 * starts.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/external-sql/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult> testExternalSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data,
			@RequestParam(value = "maxSamples", defaultValue = "15", required = false) int maxSamples, @RequestParam boolean listTables, @RequestParam boolean testTableOrQuery,
			@RequestParam(defaultValue = "false", required = false) boolean getTableMetadata)
					throws Exception {
		AuthCtx liu;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
		}

		ExternalSQLFutureDatasetHandlerThread externalSQLFutureDatasetHandlerThread = new ExternalSQLFutureDatasetHandlerThread(liu, dataset, listTables, testTableOrQuery,
				getTableMetadata);

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName())
		.emit();
		
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(liu, dataset.getProjectKey(), dataset.getName()));
		
		return externalSQLFutureDatasetHandlerThread.runFuture(futureService);
	}

	/**
	 * Previews an external SQL table without a project parameter. The dataset falls back to
	 * "fakeProject.fakeDataset", and a connection is mandatory, so the connection check in
	 * parseDatasetWithFallbackName applies.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/external-sql/preview")
	@ResponseBody
	public FutureResponse<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult> previewExternalSQL(HttpServletRequest req, String data)
			throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}
		// Reads the SQL params only to fill the audit event, which always records connection and
		// table.
		AbstractSQLDatasetHandler.AbstractSQLConfig params = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);

		AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("sql-dataset-preview")
				.with("connection", params.connection)
				.with("table", params.table);
		
		// Catalog and schema are added to the audit event only when non-blank, so null, empty and
		// whitespace-only values are left out.
		if(StringUtils.isNotBlank(params.catalog)){
			auditObj.with("catalog", params.catalog);
		}
		if(StringUtils.isNotBlank(params.schema)){
			auditObj.with("schema", params.schema);
		}
		
		auditObj.emit();

		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));
		
		SimpleFutureThread<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult> futureThread = new PreviewExternalSQLFutureDatasetHandlerThread(authCtx, dataset);
		// The preview thread's FutureResponse is returned as the response body.
		return futureService.runFuture(futureThread, 0,
				new TypeToken<FutureResponse<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult>>() {});
	}
	
	/**
	 * Lists partitions of an external SQL dataset synchronously on the request thread, using its
	 * test handler. The handler is built in the read transaction and closed after the list has
	 * been written.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/external-sql/list-partitions")
	public void listPartitionsExternalSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
		AuthCtx liu;
		Dataset dataset;
		ExternalSQLDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, ExternalSQLDatasetTestHandler.class);
		}

		// Uses the request's projectKey for the usage context, where most endpoints use the
		// dataset's own project key.
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(liu, projectKey, dataset.getName()));
		try {
			writeJSON(resp, testHandler.listPartitions());
		} finally {
			testHandler.close();
		}

		auditTrailService.generic("dataset-list-partitions").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
	}

	/**
	 * Lists indices with their document counts. The audit event is emitted inside the read
	 * transaction, before any index is listed, so it is recorded even if listing fails.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/elasticsearch/list-indices", method={RequestMethod.POST})
	public void listElasticSearchIndices(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data) throws Exception {
		AuthCtx authCtx = null;
		ElasticSearchDatasetTestHandler testHandler;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, ElasticSearchDatasetTestHandler.class);
			
			auditTrailService.generic("dataset-elastic-search-list-indices").with("projectKey", projectKey).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
		}
		
		try {
			writeJSON(resp, testHandler.listIndicesWithCount());
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Tests an ElasticSearch dataset, or only its connection. The request's projectKey is passed
	 * to the future thread separately from the dataset, which falls back to that project when the
	 * JSON has none.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/elasticsearch/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<ElasticSearchDatasetTestHandler.TestResult> testElasticSearch(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly)
					throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
		}
		ElasticSearchTestFutureDatasetHandlerThread futureDatasetHandlerThread = new ElasticSearchTestFutureDatasetHandlerThread(authCtx, dataset, projectKey, connectionOnly);

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
		
		return futureDatasetHandlerThread.runFuture(futureService);
	}

	@AuditInline
	@RequestMapping("/api/datasets/elasticsearch/preview")
	@ResponseBody
	public FutureResponse<ElasticSearchDatasetTestHandler.TestResult> previewExternalElasticSearch(HttpServletRequest req, String data)
			throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}
		// The index config is read only to build the audit event, which records connection and
		// index before the preview runs.
		ElasticSearchDatasetHandler.Config config = dataset.getParamsAs(ElasticSearchDatasetHandler.Config.class);

		AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("elasticsearch-dataset-preview")
				.with("connection", config.connection)
				.with("index", config.index);
		auditObj.emit();

		
		PreviewExternalElasticSearchFutureThread futureThread = new PreviewExternalElasticSearchFutureThread(authCtx, dataset);
		return futureThread.runFuture(futureService);
	}

	/**
	 * Tests a MongoDB dataset as a future. The dataset falls back to "fakeProject" while the
	 * request's projectKey is passed to the thread separately, together with connectionOnly and
	 * inferStorageTypes.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/mongodb/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<MongoDBDatasetTestHandler.TestResult> testMongoDB(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly,
			@RequestParam(value = "inferStorageTypes", defaultValue = "false", required = false) boolean inferStorageTypes)
					throws Exception {
		AuthCtx authCtx;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();

		MongoDBTestFutureDatasetHandlerThread futureDatasetHandlerThread = new MongoDBTestFutureDatasetHandlerThread(authCtx, dataset, projectKey, connectionOnly, inferStorageTypes);
		return futureDatasetHandlerThread.runFuture(futureService);
	}
	
	/**
	 * Creates the collection behind the posted dataset through the handler's createManaged, then
	 * emits a "create" audit event. The handler is closed even when creation throws.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/mongodb/create-collection")
	public void createMongoDBCollection(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.createManaged();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-mongodb-ddl")
				.with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "create")
				.emit();
	}
	
	/**
	 * Drops the collection through clearAllDataAndStructure and audits op "drop" once that
	 * returns.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/mongodb/delete-collection")
	public void dropMongoDBCollection(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.clearAllDataAndStructure();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-mongodb-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "drop").emit();
	} 


	/**
	 * Same pattern as testMongoDB, but through SharepointOnlineListTestFutureDatasetHandlerThread
	 * with the same connectionOnly and inferStorageTypes flags.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/sharepointonlinelist/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<SharePointOnlineListDatasetTestHandler.TestResult> testSharePointOnlineList(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly,
			@RequestParam(value = "inferStorageTypes", defaultValue = "false", required = false) boolean inferStorageTypes)
					throws Exception {
		AuthCtx authCtx;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}
		SharepointOnlineListTestFutureDatasetHandlerThread futureDatasetHandlerThread = new SharepointOnlineListTestFutureDatasetHandlerThread(authCtx, dataset, projectKey, connectionOnly, inferStorageTypes);


		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();

		return futureDatasetHandlerThread.runFuture(futureService);
	}

	/**
	 * Tests a DynamoDB dataset as a future. Beyond the flags the other store tests use, listTables
	 * is also passed to the thread, and defaults to false.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/dynamodb/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<DynamoDBDatasetTestHandler.TestResult> testDynamoDB(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly,
			@RequestParam(value = "inferStorageTypes", defaultValue = "false", required = false) boolean inferStorageTypes,
			@RequestParam(value = "listTables", defaultValue = "false", required = false) boolean listTables)
					throws Exception {
		AuthCtx authCtx;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}
		DynamoDBTestFutureDatasetHandlerThread futureDatasetHandlerThread = new DynamoDBTestFutureDatasetHandlerThread(authCtx, dataset, projectKey, connectionOnly, inferStorageTypes,
				listTables);

		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
		
		return futureDatasetHandlerThread.runFuture(futureService);
	}
	
	/**
	 * Creates the DynamoDB table through createManaged and audits op "create" afterwards.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/dynamodb/create-table")
	public void createDynamoDBCollection(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.createManaged();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-dynamodb-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "create").emit();
	}
	
	/**
	 * Deletes the DynamoDB table through clearAllDataAndStructure and audits op "drop" afterwards.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/dynamodb/delete-table")
	public void dropDynamoDBCollection(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.clearAllDataAndStructure();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-dynamodb-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "drop").emit();
	} 
	
	/**
	 * Updates the table's index through DynamoDBDatasetHandler.updateIndex and audits op
	 * "updateIndex".
	 */
	@AuditInline
	@RequestMapping("/api/datasets/dynamodb/update-index")
	public void updateDynamoDBIndex(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DynamoDBDatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			// The cast assumes the factory builds a DynamoDBDatasetHandler for this dataset. Any
			// other handler type throws ClassCastException while still inside the transaction.
			handler = (DynamoDBDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.updateIndex();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-dynamodb-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "updateIndex").emit();
	} 



	/**
	 * Tests an Iceberg dataset synchronously on the request thread. A connection is required. The
	 * handler receives testTable, listTables and maxSamples, which defaults to 15, and the audit
	 * event is emitted inside the read transaction before the test runs.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/iceberg/test")
	public void testIceberg(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "maxSamples", defaultValue = "15", required = false) int maxSamples,
			@RequestParam(defaultValue = "false", required = false) boolean listTables,
			@RequestParam(defaultValue = "false", required = false) boolean testTable)
					throws Exception {
		
		IcebergDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, IcebergDatasetTestHandler.class);

			auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
		}
		
		try {
			writeJSON(resp, testHandler.test(testTable, listTables, maxSamples));
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Previews an Iceberg table as a future. Its audit event records connection, namespace and
	 * table from the dataset params, and it is emitted before the preview starts.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/iceberg/preview")
	@ResponseBody
	public FutureResponse<IcebergDatasetTestHandler.TestResult> previewIceberg(HttpServletRequest req, String data)
			throws Exception {
		AuthCtx authCtx;
		Dataset dataset;

		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
		}
		IcebergDatasetParams params = dataset.getParamsAs(IcebergDatasetParams.class);

		AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("iceberg-dataset-preview")
				.with("connection", params.connection)
				.with("namespace", params.namespace)
				.with("table", params.table);
		auditObj.emit();

		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));

		SimpleFutureThread<IcebergDatasetTestHandler.TestResult> futureThread = new PreviewIcebergFutureThread(authCtx, dataset);
		return futureService.runFuture(futureThread, 0,
				new TypeToken<FutureResponse<IcebergDatasetTestHandler.TestResult>>() {});
	}

	/**
	 * Non-static inner class so that compute can use the controller's transactionService. It
	 * builds the Iceberg test handler in a read transaction, then runs test(true, false, 15): test
	 * the table, skip listing tables, and take 15 samples, the same as the test endpoint's
	 * maxSamples default.
	 */
	class PreviewIcebergFutureThread extends SimpleFutureThread<IcebergDatasetTestHandler.TestResult> {
		private final Dataset dataset;

		public PreviewIcebergFutureThread(AuthCtx owner, Dataset dataset) {
			super(owner);
			this.dataset = dataset;
		}

		@Override
		public FuturePayload getPayload() {
			return FuturePayload.newSimple("preview_dataset", "Preview dataset");
		}

		@Override
		public IcebergDatasetTestHandler.TestResult compute() throws Exception {
			IcebergDatasetTestHandler testHandler;
			try (Transaction t = transactionService.beginRead()) {
				testHandler = DatasetHandlerFactory.buildTestHandlerAs(owner, dataset,
						IcebergDatasetTestHandler.class);
			}

			try {
				return testHandler.test(true, false, 15);
			} finally {
				// Closes the handler whether the preview returns or throws.
				testHandler.close();
			}
		}
	}

	@AuditInline
	@RequestMapping("/api/datasets/iceberg/create-table")
	public void createIcebergTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.createManaged();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-iceberg-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "create").emit();
	}
	
	@AuditInline
	@RequestMapping("/api/datasets/iceberg/drop-table")
	public void dropIcebergTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.clearAllDataAndStructure();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-iceberg-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "drop").emit();
	}
	
	/**
	 * Tests a Cassandra dataset, or only its connection, as a future. READ_CONF on projectKey and
	 * a connection are required, and the audit event is emitted before the future runs.
	 */
	@AuditInline
	@RequestMapping(value="/api/datasets/cassandra/test", method={RequestMethod.POST})
	@ResponseBody
	public FutureResponse<CassandraDatasetTestHandler.TestResult> testCassandra(HttpServletRequest req, HttpServletResponse resp, String projectKey, String data,
			@RequestParam(value = "connectionOnly", defaultValue = "false", required = false) boolean connectionOnly)
					throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
		}
		CassandraTestFutureDatasetHandlerThread futureHandler = new CassandraTestFutureDatasetHandlerThread(authCtx, dataset, connectionOnly);
		auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();

		return futureHandler.runFuture(futureService);
	}


	/**
	 * Creates the Cassandra table through createManaged and audits op "create" afterwards.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/cassandra/create-table")
	public void createCassandraTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.createManaged();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-cassandra-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "create").emit();
	}

	/**
	 * Drops the Cassandra table through clearAllDataAndStructure and audits op "drop" afterwards.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/cassandra/drop-table")
	public void dropCassandraTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		Dataset dataset;
		DatasetHandler handler;
		
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req,false);
			handler = DatasetHandlerFactory.build(authCtx, dataset);
		}
		
		try {
			handler.clearAllDataAndStructure();
		} finally {
			handler.close();
		}

		auditTrailService.generic("dataset-cassandra-ddl").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).with("op", "drop").emit();
	
	}

	/**
	 * Tests a custom dataset whose definition comes in the "dataset" parameter, and a connection
	 * is optional. Unlike most endpoints, auditing, starting the future and writing its response
	 * all happen inside the read transaction. The test handler built here is handed to the thread,
	 * which becomes responsible for closing it.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/custom-dataset/test")
	public void testCustomPython(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dataset, @RequestParam boolean showPreview) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			Dataset datasetObj = parseDatasetWithFallbackName(dataset, projectKey, "fakeDataset", req, true);
			CustomDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, datasetObj, CustomDatasetTestHandler.class);

			auditTrailService.generic("dataset-test").with("projectKey", datasetObj.getProjectKey()).with("datasetType", datasetObj.getType()).with("datasetName", datasetObj.getName()).emit();
			CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, projectKey, datasetObj.getName()));
			FutureThread<CustomDatasetTestHandler.CPDTestResult> ft = new TestCustomPythonDatasetThread(authCtx, testHandler, showPreview);
			writeJSON(resp,
					futureService.runFuture(ft, 100, new TypeToken<FutureResponse<CustomDatasetTestHandler.CPDTestResult>>() {
					}));
		}
	}

	/**
	 * Owns the handler it is given and closes it after test(showPreview), whether the test returns
	 * or throws. It has no JSON adapter and keeps no dataset, only the handler and the preview
	 * flag.
	 */
	private static class TestCustomPythonDatasetThread extends SimpleFutureThread<CustomDatasetTestHandler.CPDTestResult> {
		private final CustomDatasetTestHandler testHandler;
		private final boolean showPreview;

		public TestCustomPythonDatasetThread(AuthCtx authCtx, CustomDatasetTestHandler testHandler, boolean showPreview) {
			super(authCtx);
			this.testHandler = testHandler;
			this.showPreview = showPreview;
		}

		@Override
		protected CustomDatasetTestHandler.CPDTestResult compute() throws Exception {
			try {
				return testHandler.test(showPreview);
			} finally {
				testHandler.close();
			}
		}

		@Override
		public FuturePayload getPayload() {
			return FuturePayload.newSimple("test_custom_dataset", "Test custom dataset");
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/datasets/editable/test")
	public void testEditable(HttpServletRequest req, HttpServletResponse resp, String projectKey, @RequestParam String dataset) throws Exception {
		AuthCtx liu;
		Dataset ds;
		InlineDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			ds = parseDatasetWithFallbackName(dataset, "fakeProject", "fakeDataset", req,true);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, ds, InlineDatasetTestHandler.class);
		}
		
		try {
			writeJSON(resp, testHandler.testAsEditable(liu, ds));
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Tests a labels dataset synchronously. The permission is checked through the AuthCtx here
	 * rather than the request, and the handler is closed after its result is written.
	 */
	@AuditNotNeeded
	@RequestMapping("/api/datasets/labels/test")
	public void testLabels(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {
		AuthCtx liu;
		LabelsDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(liu, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,true);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, LabelsDatasetTestHandler.class);
		}
		
		try {
			writeJSON(resp, testHandler.test(liu));
		} finally {
			testHandler.close();
		}
	}
	
	/**
	 * Tests a jobs-database dataset synchronously, on the same pattern as testLabels with no
	 * connection required and no audit event.
	 */
	@AuditNotNeeded
	@RequestMapping("/api/datasets/jobsdb/test")
	public void testMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {
		AuthCtx liu;
		JobsdbDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,true);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, JobsdbDatasetTestHandler.class);
		}
		
		try {
			writeJSON(resp, testHandler.test(liu));
		} finally {
			testHandler.close();
		}
	}
	
	/**
	 * Tests a stats-database dataset synchronously, on the same pattern as the jobs-database test.
	 */
	@AuditNotNeeded
	@RequestMapping("/api/datasets/statsdb/test")
	public void testStats(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {
		AuthCtx liu;
		StatsDBDatasetTestHandler testHandler;
		
		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,true);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, StatsDBDatasetTestHandler.class);
		}

		try {
			writeJSON(resp, testHandler.test(liu));
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Tests an experiments-database dataset synchronously. Before the handler is built, the
	 * dataset's schema is replaced by the one ExperimentsDBDatasetHandler derives from the params'
	 * scope and format, so any schema in the posted JSON is ignored.
	 */
	@AuditNotNeeded
	@RequestMapping("/api/datasets/experimentsdb/test")
	public void testMLflow(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {
		AuthCtx liu;
		ExperimentsDBDatasetTestHandler testHandler;

		try (Transaction t = transactionService.beginRead()) {
			liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,true);
			ExperimentsDBDatasetParams params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
			dataset.setSchema(ExperimentsDBDatasetHandler.getSchema(params.scope, params.format));
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, ExperimentsDBDatasetTestHandler.class);
		}

		try {
			writeJSON(resp, testHandler.test(liu));
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Returns the ids of the dataset's partitions as a JSON array of strings, in the order
	 * PartitioningUtils.sort(..., true) gives them. A dataset without partitions yields "[]". The
	 * handler is closed by try-with-resources before the response is written.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/list-partitions")
	public void listPartitions(HttpServletRequest req, HttpServletResponse resp, @RequestParam("data") String data) throws Exception {
		AuthCtx authCtx;
		Dataset dataset;
		
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
			dataset = parseDatasetWithFallbackName(data, "fakeProject", "fakeDataset", req, true);
		}
		CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, dataset.getProjectKey(), dataset.getName()));

		List<String> list = new ArrayList<>();
		try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
			for (Partition p : PartitioningUtils.sort(dh.listPartitions(), true)) {
				list.add(p.id());
			}
		}
		writeJSON(resp, list);

		auditTrailService.generic("dataset-list-partitions").with("projectKey", dataset.getProjectKey()).with("datasetName", dataset.getName()).emit();
	}

	/**
	 * Runs the SQL test handler's Spark-integration check synchronously and writes its result. A
	 * connection is required, and the audit event is emitted inside the read transaction before
	 * the check.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/sql/check-spark-integration")
	public void checkSQLSparkIntegration(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, String data) throws Exception {
		AbstractSQLDatasetTestHandler testHandler;

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx liu =  authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			Dataset dataset = parseDatasetWithFallbackName(data, projectKey, "fakeDataset", req,false);
			testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, dataset, AbstractSQLDatasetTestHandler.class);
			auditTrailService.generic("dataset-test").with("projectKey", dataset.getProjectKey()).with("datasetType", dataset.getType()).with("datasetName", dataset.getName()).emit();
		}

		try {
			writeJSON(resp, testHandler.checkSparkIntegration());
		} finally {
			testHandler.close();
		}
	}

	/**
	 * Tests a sample dataset as a future. As in testCustomPython, everything runs inside the read
	 * transaction, and the test handler built here is handed to TestSampleDatasetThread, which
	 * closes it.
	 */
	@AuditInline
	@RequestMapping("/api/datasets/sample/test")
	public void testSample(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dataset) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			Dataset datasetObj = parseDatasetWithFallbackName(dataset, projectKey, "fakeDataset", req, true);
			SampleDatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, datasetObj, SampleDatasetTestHandler.class);

			auditTrailService.generic("dataset-test").with("projectKey", datasetObj.getProjectKey()).with("datasetType", datasetObj.getType()).with("datasetName", datasetObj.getName()).emit();

			FutureThread<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> ft = new TestSampleDatasetThread(authCtx, testHandler);
			writeJSON(resp, futureService.runFuture(ft, 100, new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {}));
		}
	}

	/**
	 * Owns the sample test handler and closes it after testing the format, whether the test
	 * returns or throws.
	 */
	private static class TestSampleDatasetThread extends SimpleFutureThread<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> {
		private final SampleDatasetTestHandler testHandler;

		public TestSampleDatasetThread(AuthCtx authCtx, SampleDatasetTestHandler testHandler) {
			super(authCtx);
			this.testHandler = testHandler;
		}

		@Override
		protected FSLikeDatasetTestHandler.FSLikeDatasetTestResult compute() throws Exception {
			try {
				// Storage types are inferred only when the real dataset carries no schema. For
				// example, isSchemaInRealDataset() == true gives inferStorageTypes == false.
				return testHandler.testFormat(owner, false, !testHandler.isSchemaInRealDataset());
			} finally {
				testHandler.close();
			}
		}

		@Override
		public FuturePayload getPayload() {
			return FuturePayload.newSimple("test_custom_dataset", "Test sample dataset");
		}
	}
	
	/**
	 * Shared static logger for this controller. reloadSchema and getSchemaForReload write their
	 * schema-reload progress through it.
	 */
	private static DKULogger logger = DKULogger.getLogger("dip.controllers.test");
}
