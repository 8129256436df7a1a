/*
 * Writes dataset rows as items into a DynamoDB table through writers built by getWriter. The
 * writer's init prepares the table first. For managed datasets it creates the table when it is
 * missing, keyed on an internal id, and adds an index on the partitioning column. On overwrite it
 * empties the table or the target partition's rows. emitRow turns each row into item attributes
 * and buffers put requests, sending them in batches of 25 and resending any unprocessed items. The
 * calls must come in the order init, then emitRow for each row, then lastRowEmitted or cancel,
 * which both close the connection.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.BillingMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.CreateGlobalSecondaryIndexAction;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.IndexStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.KeyType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.TableDescription;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.WriteRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DynamoDBOutput implements Output {

	/**
	 * Keeps the dataset, target partition, warnings context and auth context for use by the inner
	 * writer; the type assert only runs when JVM assertions are enabled.
	 */
	public DynamoDBOutput(AuthCtx authCtx, Dataset dataset, Partition targetPartition, WarningsContext wc) {
		assert(dataset.getType().equals("DynamoDB"));

		this.dataset = dataset;
		this.targetPartition = targetPartition;
		this.warnContext = wc;
		this.authCtx = authCtx;
	}

	@Override
	public OutputWriter getWriter(WriteMode writeMode) throws IOException, CodedException {
		try {
			// A DKUSecurityException from building the writer is wrapped, so callers only see
			// IOException or CodedException.
			return new DynamoDBOutputWriter(ConnectionsDAO.get(), writeMode);
		} catch (DKUSecurityException e) {
			throw new IOException("Failed to create writer", e);
		}
	}

	public class DynamoDBOutputWriter extends OutputWriter {

		private final DynamoDBConnectionWrapper dynamoConn;
		private final String tableName;
		/**
		 * Set only at the end of init and read by emitRow, so emitRow must not be called before
		 * init.
		 */
		private TableDescription tableDescription;
		/**
		 * Counts rows sent in full batches only; rows flushed by lastRowEmitted are not added.
		 */
		private int count = 0;
		/**
		 * Attribute name used as the single string hash key of every table created by createTable.
		 */
		protected final static String __DKU_DYNAMODB_INTERNAL_ID__ = "__dku_id__";
		private ColumnFactory cf;
		private List<SchemaColumn> schemaColumns;
		/**
		 * Stays null when the config names no partitioning column or no schema column matches;
		 * then the identity check in emitRow never matches.
		 */
		private SchemaColumn partitioningColumn;

		private final List<WriteRequest> writeRequests = new ArrayList<>();
		/**
		 * DynamoDB accepts at most 25 put or delete requests per BatchWriteItem call, so buffers
		 * are flushed at this size.
		 */
		protected final static long MAX_BATCH_SIZE = 25;
		private final WriteMode writeMode;
		private final DynamoDBTypeConverter typeConverter = new DynamoDBTypeConverter();
		private final DynamoDBDatasetHandler.Config datasetConfig;

		public DynamoDBOutputWriter(ConnectionsDAO connectionsDAO, WriteMode writeMode) throws IOException, DKUSecurityException, CodedException {
			// The connection name and table name both come from the dataset's DynamoDB config; the
			// connection wrapper is looked up under the auth context.
			String connectionName = dataset.getParamsAs(DynamoDBDatasetHandler.Config.class).connection;
			this.tableName = dataset.getParamsAs(DynamoDBDatasetHandler.Config.class).table;

			logger.info("Connecting to database, connection=" + connectionName   + " table : " + tableName );
			this.dynamoConn = DynamoDBConnectionWrapper.get(authCtx, connectionName);
			this.datasetConfig = dataset.getParamsAs(DynamoDBDatasetHandler.Config.class);
			this.writeMode = writeMode;
		}

		@Override
		public void init(ColumnFactory cf) throws Exception {
			this.cf = cf;
			this.schemaColumns = dataset.getSchema().getColumns();
			// Null for unpartitioned datasets; the internal id column is skipped below, so it can
			// never be the partitioning column.
			String partitioningColumnName = dataset.getParamsAs(DynamoDBDatasetHandler.Config.class).partitioningColumn;
			for (SchemaColumn sc : this.schemaColumns) {
				String colName = sc.getName();
				if(colName.equals(__DKU_DYNAMODB_INTERNAL_ID__)) continue;
				if(colName.equals(partitioningColumnName)){
					this.partitioningColumn = sc;
				}
			}

			// Managed datasets may create and drop the table; unmanaged ones only delete items,
			// and only on overwrite.
			if(dataset.isManaged()){
				boolean created = createTableNoFail();
				// The partition index is added only to a table created here; an existing table
				// keeps the indexes it already has.
				if(created && partitioningColumnName != null){
					createIndexForPartitioning(partitioningColumnName);
				}
				if(writeMode == WriteMode.OVERWRITE) {
					if(partitioningColumnName == null) {
						// A freshly created table is already empty; an existing one is dropped and
						// recreated rather than emptied row by row.
						if (!created) {
							deleteTable();
							createTable();
						}
					} else {
						// With partitioning, only the items of the target partition are deleted,
						// and the other partitions stay.
						removeRowsForPartitionId(partitioningColumnName);
					}
				}
			} else {
				if(writeMode == WriteMode.OVERWRITE){
					if(partitioningColumnName == null) {
						removeAllRowsFromTable();
					} else {
						removeRowsForPartitionId(partitioningColumnName);
					}
				}
			}
			// Described after any drop and recreate, so emitRow sees the key schema of the table
			// that now exists.
			this.tableDescription = describeTable();
		}

		private TableDescription describeTable(){
			DescribeTableResponse describeResponse = dynamoConn.client.describeTable(builder -> builder.tableName(tableName));
			return describeResponse.table();
		}

		@Override
		public long writtenBytes() throws IOException {
			return 0;
		}

		@Override
		public void emitRow(Row row) throws Exception {
			Map<String, AttributeValue> itemAttributes = new HashMap<>();

			// When the table's first key is the internal id, each item gets a new generated id;
			// otherwise the keys must come from the row's own columns.
			if(tableDescription.keySchema().get(0).attributeName().equals(__DKU_DYNAMODB_INTERNAL_ID__)){
				String dkuIdValue = SecretKeyGenerator.generate();
				itemAttributes.put(__DKU_DYNAMODB_INTERNAL_ID__,
						AttributeValue.fromS(dkuIdValue));
			}
			for (SchemaColumn sc : this.schemaColumns) {
				String colName = sc.getName();
				if(sc == partitioningColumn){
					// The partitioning column takes the target partition id instead of the row
					// value, so every item written carries the id that removeRowsForPartitionId
					// filters on.
					typeConverter.addValueToDynamoDBItemAttributes(itemAttributes, colName, targetPartition.id(), sc, datasetConfig.writeDataTypeMismatchBehavior, warnContext);
				} else {
					String colValue = row.get(cf.column(colName));
					// Null, empty and whitespace-only values are left out of the item rather than
					// written as attributes.
					if(StringUtils.isNotBlank(colValue)) typeConverter.addValueToDynamoDBItemAttributes(itemAttributes, colName, colValue, sc, datasetConfig.writeDataTypeMismatchBehavior, warnContext);
				}
			}
			try {
				this.writeRequests.add(WriteRequest.builder().putRequest(builder -> builder.item(itemAttributes)).build());
				// Example: the 25th buffered row triggers a send of 25 items and count rises by
				// 25; since 5000 is a multiple of 25, progress is logged at 5000, 10000 and so on.
				if(this.writeRequests.size() >= MAX_BATCH_SIZE){
					executeBatchWrite(this.writeRequests);
					count += this.writeRequests.size();
					if(count > 0 && count % 5000 == 0)
						logger.infoV("Sent rows to DynamoDB : %d", count);
					// Cleared only after a successful send; if the send throws, the exception is
					// logged and rethrown with the buffer left as it was.
					this.writeRequests.clear();
				}
			} catch (DynamoDbException e) {
				logger.warn("Failed to batch write items : ", e);
				throw e;
			}
		}

		@Override
		public void lastRowEmitted() throws Exception {
			try {
				// Sends the last partial batch of fewer than 25 requests; the finally block closes
				// the connection whether or not this send fails.
				if(!this.writeRequests.isEmpty())
					executeBatchWrite(this.writeRequests);
			} catch (DynamoDbException e){
				logger.warn("Failed to push last rows : ", e);
				throw e;
			} finally {
				dynamoConn.close();
			}
		}

		@Override
		public void cancel() throws Exception {
			dynamoConn.close();
		}

		private void executeBatchWrite(List<WriteRequest> requests){
			// Each loop pass sends whatever the previous response left in unprocessedItems and
			// stops when that map is null or empty; no delay is made between passes.
			Map<String, List<WriteRequest>> pending = Map.of(tableName, requests);
			while (pending != null && !pending.isEmpty()) {
				BatchWriteItemRequest batchWriteItemRequest = BatchWriteItemRequest.builder().requestItems(pending).build();
				pending = dynamoConn.client.batchWriteItem(batchWriteItemRequest).unprocessedItems();
			}
		}

		private void removeRowsForPartitionId(String partitioningColumnName){
			logger.info("Dropping rows for table : " + tableName + ", partition : " + targetPartition.id());
			// The map must be mutable because keyProjection adds its key placeholders to it next
			// to the column placeholder.
			Map<String, String> names = new HashMap<>(Map.of("#column", partitioningColumnName));
			// Projecting only the key attributes keeps scanned items small, since scanAndDelete
			// needs nothing else; the filter compares the column with the partition id as a string
			// value.
			ScanRequest scanRequest = ScanRequest.builder()
					.tableName(tableName)
					.projectionExpression(keyProjection(names))
					.filterExpression("#column = :targetPartition")
					.expressionAttributeNames(names)
					.expressionAttributeValues(Map.of(":targetPartition", AttributeValue.fromS(targetPartition.id())))
					.build();
			scanAndDelete(scanRequest);
		}

		private void removeAllRowsFromTable(){
			logger.info("Dropping rows for table : " + tableName );
			// No filter expression is set, so the scan returns every item in the table.
			Map<String, String> names = new HashMap<>();
			ScanRequest scanRequest = ScanRequest.builder()
					.tableName(tableName)
					.projectionExpression(keyProjection(names))
					.expressionAttributeNames(names)
					.build();
			scanAndDelete(scanRequest);
		}

		/**
		 * Example: a table with hash key id and sort key ts puts #key0 for id and #key1 for ts
		 * into names and returns "#key0, #key1"; placeholders avoid clashes with DynamoDB reserved
		 * words.
		 */
		private String keyProjection(Map<String, String> names){
			List<String> placeholders = new ArrayList<>();
			for (KeySchemaElement key : describeTable().keySchema()) {
				String placeholder = "#key" + placeholders.size();
				names.put(placeholder, key.attributeName());
				placeholders.add(placeholder);
			}
			return String.join(", ", placeholders);
		}

		private void scanAndDelete(ScanRequest scanRequest){
			// The key schema is read once here and used to build the delete key for every scanned
			// item.
			List<KeySchemaElement> keySchema = describeTable().keySchema();
			List<WriteRequest> deleteRequests = new ArrayList<>();
			// The paginator fetches scan pages as the loop asks for them, so deletes are sent
			// while later pages are still being read.
			for (ScanResponse scanResponse: dynamoConn.client.scanPaginator(scanRequest)){
				for (Map<String, AttributeValue> item : scanResponse.items()){
					// The delete key holds every key schema element, hash key and sort key if
					// any.
					Map<String, AttributeValue> keyToDelete = new HashMap<>();
					for (KeySchemaElement key : keySchema) {
						keyToDelete.put(key.attributeName(), item.get(key.attributeName()));
					}
					deleteRequests.add(WriteRequest.builder().deleteRequest(builder -> builder.key(keyToDelete)).build());
					// Deletes go out in batches of 25 like the writes in emitRow, with the
					// remainder sent after the scan ends.
					if(deleteRequests.size() >= MAX_BATCH_SIZE){
						executeBatchWrite(deleteRequests);
						deleteRequests.clear();
					}
				}
			}
			if(!deleteRequests.isEmpty()) {
				executeBatchWrite(deleteRequests);
			}


		}

		private void createIndexForPartitioning(String partitioningColumnName) throws InterruptedException {
			// The index attribute type is derived from the schema type of the partitioning column.
			String attributeType = new DynamoDBTypeConverter().toDynamoType(dataset.getSchema().getColumn(partitioningColumnName).getType());
			DynamoDBOutput.DynamoDBOutputWriter.createIndexForPartitioning(dynamoConn, partitioningColumnName, tableName, attributeType);
		}

		public static void createIndexForPartitioning(DynamoDBConnectionWrapper dynamoConn, String partitioningColumnName, String tableName, String attributeType) throws InterruptedException {
			KeySchemaElement keySchemaElement = KeySchemaElement.builder().attributeName(partitioningColumnName).keyType(KeyType.HASH).build();
			AttributeDefinition attributeDefinition = AttributeDefinition.builder().attributeName(partitioningColumnName).attributeType(attributeType).build();
			// Example: a partitioning column named country gives an index named countryIndex.
			String indexName = (partitioningColumnName) + "Index";

			CreateGlobalSecondaryIndexAction.Builder createGSIActionBuilder = CreateGlobalSecondaryIndexAction
					.builder()
					.indexName(indexName)
					.keySchema(keySchemaElement)
					.projection(builder -> builder.projectionType(ProjectionType.ALL));

			// Throughput is set on the index only in PROVISIONED mode; in any other mode none is
			// given.
			if(dynamoConn.connection.params.rwCapacityMode == DynamoDBConnection.Params.CapacityMode.PROVISIONED) {
				long readCapacity = dynamoConn.connection.params.readCapacity;
				long writeCapacity = dynamoConn.connection.params.writeCapacity;
				createGSIActionBuilder.provisionedThroughput(builder -> builder.readCapacityUnits(readCapacity).writeCapacityUnits(writeCapacity));
			}
			logger.info("Creating global secondary index " + partitioningColumnName + "Index"  + " for table : " + tableName );
			GlobalSecondaryIndexUpdate gsiUpdate = GlobalSecondaryIndexUpdate.builder()
					.create(createGSIActionBuilder.build())
					.build();
			UpdateTableRequest updateRequest = UpdateTableRequest.builder()
					.tableName(tableName)
					.attributeDefinitions(attributeDefinition)
					.globalSecondaryIndexUpdates(gsiUpdate)
					.build();

			dynamoConn.client.updateTable(updateRequest);
			// Blocks until the new index is ACTIVE, so init returns only when the index can be
			// used.
			waitForActiveIndex(dynamoConn, tableName, indexName);
		}

		/**
		 * Re-describes the table every 5 seconds for as long as the index reports CREATING or
		 * UPDATING, with no limit on the number of polls.
		 */
		private static void waitForActiveIndex(DynamoDBConnectionWrapper dynamoConn, String tableName, String indexName) throws InterruptedException {
			// Poll the table description until the index is active
			poll:
			while(true) {
				TableDescription table = dynamoConn.client.describeTable(builder -> builder.tableName(tableName)).table();
				List<GlobalSecondaryIndexDescription> list = table.globalSecondaryIndexes();
				if (list != null) {
					for (GlobalSecondaryIndexDescription d : list) {
						if (d.indexName().equals(indexName)) {
							IndexStatus status = d.indexStatus();
							switch (status) {
								case ACTIVE:
									return;
								case CREATING:
								case UPDATING:
									Thread.sleep(5000);
									continue poll;
								default:
									// Any other status, such as DELETING, stops the wait with an
									// exception.
									throw new IllegalArgumentException("Global Secondary Index " + indexName+ " is not being created or updated (with status=" + status + ")");
							}
						}
					}
				}
				// Reached when no index has the name, including when the table has no global
				// secondary indexes at all.
				throw new IllegalArgumentException("Global Secondary Index " +indexName + " does not exist in Table " + tableName + ")");

			}
		}

		private void deleteTable(){
			logger.info("Dropping table : " + tableName);
			dynamoConn.client.deleteTable(builder -> builder.tableName(tableName));
			// Waits until the table is gone, so the createTable that follows in init does not run
			// into the old table.
			waitForTableState(dynamoConn, tableName, false);
		}

		private void createTable(){
			DynamoDBOutput.DynamoDBOutputWriter.createTable(dynamoConn, tableName);
		}

		/**
		 * Every table made here has one string hash key, the internal id; this is why emitRow
		 * generates that id for each item.
		 */
		public static void createTable(DynamoDBConnectionWrapper dynamoConn, String tableName){
			logger.info("Creating table: " + tableName);
			KeySchemaElement keySchemaElement = KeySchemaElement.builder().attributeName(__DKU_DYNAMODB_INTERNAL_ID__).keyType(KeyType.HASH).build();
			AttributeDefinition attributeDefinition = AttributeDefinition.builder().attributeName(__DKU_DYNAMODB_INTERNAL_ID__).attributeType(ScalarAttributeType.S).build();
			CreateTableRequest.Builder createTableRequestBuilder = CreateTableRequest.builder()
					.tableName(tableName)
					.keySchema(keySchemaElement).attributeDefinitions(attributeDefinition);

			DynamoDBConnection.Params.CapacityMode rwCapacityMode = dynamoConn.connection.params.rwCapacityMode;
			// ON_DEMAND maps to PAY_PER_REQUEST; any other mode gets provisioned billing with the
			// connection's read and write capacities.
			if(rwCapacityMode == DynamoDBConnection.Params.CapacityMode.ON_DEMAND){
				createTableRequestBuilder.billingMode(BillingMode.PAY_PER_REQUEST);
			} else {
				long readCapacity = dynamoConn.connection.params.readCapacity;
				long writeCapacity = dynamoConn.connection.params.writeCapacity;
				createTableRequestBuilder.billingMode(BillingMode.PROVISIONED).provisionedThroughput(
						builder -> builder.readCapacityUnits(readCapacity).writeCapacityUnits(writeCapacity));
			}
			dynamoConn.client.createTable(createTableRequestBuilder.build());
			waitForTableState(dynamoConn, tableName, true);
		}
		/**
		 * Returns true when the table was created and false when it already existed; any other
		 * failure of createTable is passed on.
		 */
		private boolean createTableNoFail(){
			try{
				createTable();
			} catch (ResourceInUseException e) {
				logger.info("Table already exists : " + tableName, e);
				return false;
			}
			return true;
		}

		/**
		 * Blocks on the SDK waiter until the table exists or no longer exists, depending on
		 * waitForExists.
		 */
		private static void waitForTableState(DynamoDBConnectionWrapper dynamoConn, String tableName, boolean waitForExists){
			DynamoDbWaiter dbWaiter = dynamoConn.client.waiter();
			if(waitForExists) {
				dbWaiter.waitUntilTableExists(builder -> builder.tableName(tableName));
			} else {
				dbWaiter.waitUntilTableNotExists(builder -> builder.tableName(tableName));
			}
		}
	}


	/**
	 * Outer fields set once by the constructor and read by every writer this output creates.
	 */
	private final Dataset dataset;
	private final Partition targetPartition;
	private final WarningsContext warnContext;
	private final AuthCtx authCtx;

	/**
	 * Shared static logger, used by the static table and index helpers as well as by writer
	 * instances.
	 */
	protected static DKULogger logger = DKULogger.getLogger("dku.dynamodb");
}
