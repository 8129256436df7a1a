package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Translates a recipe expressed as a series of processors to a SQL query
 */
public class ShakerSQLTranslator {
	public ShakerSQLTranslator() {
	}

	public enum ShakerSQLTranslatorContext {
		RECIPE_STATUS_COMPUTE,
		RECIPE_RUN,
		STREAMING_WITH_STEPS
	}

	/**
	 * SQL-translation of a Shaker recipe
	 *
	 * <ul>
	 *     <li>{@link #translated} is the SQLQueryWithSchema</li>
	 *     <li>The rest is the Snowflake UDF resources and definitions collected from the translators</li>
	 * </ul>
	 */
	public static class TranslatorResult {
		public SQLQueryWithSchema translated;
		public List<SnowflakeUDFProcessorTranslator.SnowflakeUDFResource> snowflakeUDFResources = new ArrayList<>();
		public List<SnowflakeUDFProcessorTranslator.SnowflakeFunctionDef> snowflakeUDFs = new ArrayList<>();
	}


	/**
	 * Get the SQL translation for a Shaker recipe.
	 *
	 * @param authCtx the AuthCtx for permission checks
	 * @param projectKey current project key
	 * @param processors the ordered list of processors in the recipe
	 * @param preJoinSchema the original input schema to the recipe
	 * @param inputTable the SQLTable for the recipe
	 * @param conn the AbstractSQLConnection for the table
	 * @param translatorContext the TranslatorContext for context-dependent translation decisions
	 */
	public TranslatorResult translate(AuthCtx authCtx, String projectKey, List<ProcessorScriptStep> processors,
									  Schema preJoinSchema, SQLUtils.SQLTable inputTable, AbstractSQLConnection conn, ShakerSQLTranslatorContext translatorContext) throws Exception {
		// Delegates with no input dataset. The DATE conversion below then applies to every
		// timestampNoTzAsDate column, using the JVM default zone, and no partition filter is
		// added.
		return translate(authCtx, projectKey, processors, preJoinSchema, inputTable, conn, translatorContext, null, null, null);
	}


	/**
	 * Get the SQL translation for a Shaker recipe.
	 *
	 * @param authCtx the AuthCtx for permission checks
	 * @param projectKey current project key
	 * @param processors the ordered list of processors in the recipe
	 * @param preJoinSchema the original input schema to the recipe
	 * @param inputTable the SQLTable for the recipe
	 * @param conn the AbstractSQLConnection for the table
	 * @param translatorContext the TranslatorContext for context-dependent translation decisions
     * @param inputDataset the input dataset, can be null
	 * @param inputPartitions the list of input partitions, can be null
	 * @param inputParams the inputDataset params, can be null
	 */
	public TranslatorResult translate(AuthCtx authCtx, String projectKey, List<ProcessorScriptStep> processors,
									  Schema preJoinSchema, SQLUtils.SQLTable inputTable, AbstractSQLConnection conn, ShakerSQLTranslatorContext translatorContext,
									  Dataset inputDataset, List<Partition> inputPartitions, DatasetHandler.DatasetParams inputParams) throws Exception {
		TranslatorResult ret = new TranslatorResult();
		SQLQueryWithSchema queryChain = new SQLQueryWithSchema();
		SQLDialect dialect = conn.getDialect();
		queryChain.setDialect(dialect);

		// A null input dataset counts as not managed. Managed inputs skip the time zone conversion
		// below and are passed to the dialect's cast decision.
		boolean isDatasetManaged = (inputDataset != null) && inputDataset.isManaged();

		PartitioningScheme partitioningScheme = (inputDataset != null) ? inputDataset.getPartitioningSchema() : null;
        // Without an input dataset, translators are told to use type system V2.
        SerializedDataset.TypeSystemVersion typeSystemVersion = (inputDataset != null) ? inputDataset.getTypeSystemVersion() : SerializedDataset.TypeSystemVersion.V2;

		queryChain.from(inputTable, "__input_table");
		// The partition filter is added only for a partitioned input with at least one listed
		// partition. A null or empty list reads the whole table.
		if(partitioningScheme != null && partitioningScheme.isPartitioned() && inputPartitions != null && !inputPartitions.isEmpty()) {
			ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(partitioningScheme, preJoinSchema, inputParams, inputPartitions, isDatasetManaged, dialect);
			queryChain.where(partitionFilterExpression);
		}
		queryChain.initWithSchema(preJoinSchema);

		// Dates stored as timestamps without TZ get converted from the assumed TZ; other columns get dialect casts if needed
		boolean needsInitialSubQuery = false;
		for (SchemaColumn col : preJoinSchema.getColumns()) {
			// Only non-managed DATE columns flagged timestampNoTzAsDate are reinterpreted from the
			// assumed database zone. All other columns go through the dialect cast check.
			if (col.getType() == Type.DATE && col.timestampNoTzAsDate && !isDatasetManaged) {
                ExpressionBuilder column = queryChain.col(col.getName());
                // Dialects that have a dedicated operator for no-TZ timestamps use it. The rest
                // use the generic conversion.
                if (dialect.supportsFromTimezoneNtzOperator()) {
                    column = column.convertFromTzWithNtz(getAssumedTzForUnknownTz(inputParams));
                } else {
                    column = column.convertFromTz(getAssumedTzForUnknownTz(inputParams));
                }
				queryChain.select(column, col.getName());
				needsInitialSubQuery = true;
			} else if (dialect.needCast(col, isDatasetManaged)) {
				queryChain.select(dialect.cast(col, queryChain.col(col.getName())), col.getName());
				needsInitialSubQuery = true;
			} else {
				queryChain.select(col.getName());
			}
		}
		// Converted and cast columns keep their original names as aliases. Wrapping them in a
		// subquery lets later steps refer to the converted values by those names.
		if (needsInitialSubQuery) {
			queryChain = queryChain.makeSubquery();
		}

		logger.infoV("Translating %d processors to SQL", processors.size());
		// Pretty-printing here is only for logging. A failure is logged and never stops the
		// translation.
		try { String sql = queryChain.prettyPrint(dialect, translatorContext);
			logger.info("Initial SQLQueryWith Schema");
			logger.info(sql);
		} catch(Exception e) {
			logger.warn("Cannot translate expression", e);
		}

		for(ProcessorScriptStep pss: processors) {
			// Disabled steps leave the chain unchanged.
			if (pss.disabled) {
				logger.info("Processor " + pss.type + " is disabled, not translating");
				continue;
			}
			logger.info("----------------");
			logger.info("Translating processor " + pss.type);
			ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(pss);

			ProcessorMeta.ProcessorCapabilitiesSummary caps = meta.getCapabilities(pss.params, pss.designTimeReport, dialect, conn);
			// This check runs only with assertions enabled. Otherwise an untranslatable processor
			// still reaches getSQLTranslator.
			assert(caps.can(ProcessorCapabilities.SQL_TRANSLATABLE)) : "Not SQL translatable for processor " + pss.type + ": " + caps.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE);

			ProcessorSQLTranslator translator = meta.getSQLTranslator(pss.params, pss.designTimeReport, conn);

            ProcessorSQLTranslator.ProcessorSQLTranslateParams translateParams = new ProcessorSQLTranslator.ProcessorSQLTranslateParams();
            translateParams.input = queryChain;
            translateParams.contextProjectKey = projectKey;
            translateParams.context = translatorContext;
            translateParams.authCtx = authCtx;
            translateParams.typeSystemVersion = typeSystemVersion;
            translateParams.isDatasetManaged = isDatasetManaged;

			// Each translator takes the previous chain and returns the next one, so processor
			// order is the order in which SQL is stacked.
			queryChain = translator.translate(translateParams);
			// UDF resources and definitions accumulate across steps in plain lists. Two steps that
			// return the same resource add it twice.
			if (translator instanceof SnowflakeUDFProcessorTranslator) {
				ret.snowflakeUDFResources.addAll(((SnowflakeUDFProcessorTranslator) translator).getUDFResources());
				ret.snowflakeUDFs.addAll(((SnowflakeUDFProcessorTranslator) translator).getUDFs());
			}
			try { String sql = queryChain.prettyPrint(dialect, translatorContext);
				logger.info("After "+pss.type+":\n" + sql);
			} catch (Exception e) {
				logger.warn("Cannot translate expression", e);
			}

		}

		ret.translated = queryChain;
		return ret;
	}

	/**
	 * Get the SQL translation for a Shaker recipe, cast to the output schema.
	 *
	 * @param authCtx the AuthCtx for permission checks
	 * @param projectKey current project key
	 * @param processors the ordered list of processors in the recipe
	 * @param preJoinSchema the original input schema to the recipe
	 * @param inputTable the SQLTable for the recipe
	 * @param conn the AbstractSQLConnection for the table
	 * @param translatorContext the TranslatorContext for context-dependent translation decisions
	 * @param outputDataset the output Dataset
	 * @param dstPartitioningScheme the Partitioning scheme of the output, in case of partitioned
	 * @param compilePartition the Partition to compile for, in case output partitioned
	 */
	public TranslatorResult translateAndCast(AuthCtx authCtx, String projectKey, List<ProcessorScriptStep> processors,
											 Schema preJoinSchema, SQLUtils.SQLTable inputTable, AbstractSQLConnection conn, ShakerSQLTranslatorContext translatorContext,
											 Dataset outputDataset, PartitioningScheme dstPartitioningScheme, Partition compilePartition) throws Exception {

		// Delegates with no input dataset, partitions or params, with the same effects as the
		// short translate overload.
		return translateAndCast(authCtx, projectKey, processors, preJoinSchema, inputTable, conn, translatorContext, outputDataset, dstPartitioningScheme, compilePartition, null, null, null);
	}


	/**
	 * Get the SQL translation for a Shaker recipe, cast to the output schema.
	 *
	 * @param authCtx the AuthCtx for permission checks
	 * @param projectKey current project key
	 * @param processors the ordered list of processors in the recipe
	 * @param preJoinSchema the original input schema to the recipe
	 * @param inputTable the SQLTable for the recipe
	 * @param conn the AbstractSQLConnection for the table
	 * @param translatorContext the TranslatorContext for context-dependent translation decisions
	 * @param outputDataset the output Dataset
	 * @param dstPartitioningScheme the Partitioning scheme of the output, in case of partitioned
	 * @param compilePartition the Partition to compile for, in case output partitioned
	 * @param inputDataset the input dataset, can be null
	 * @param inputPartitions the list of input partitions, can be null
	 * @param inputParams the inputDataset params, can be null
	 */
	public TranslatorResult translateAndCast(AuthCtx authCtx, String projectKey, List<ProcessorScriptStep> processors,
											 Schema preJoinSchema, SQLUtils.SQLTable inputTable, AbstractSQLConnection conn, ShakerSQLTranslatorContext translatorContext,
											 Dataset outputDataset, PartitioningScheme dstPartitioningScheme, Partition compilePartition, Dataset inputDataset, List<Partition> inputPartitions, DatasetHandler.DatasetParams inputParams) throws Exception {



		// Processor translation runs first. Partition constants and casts are applied on top of
		// its result.
		TranslatorResult ret  = translate(authCtx, projectKey, processors, preJoinSchema, inputTable, conn, translatorContext, inputDataset, inputPartitions, inputParams);

		// add partition constants
		if (dstPartitioningScheme != null && dstPartitioningScheme.isPartitioned() && compilePartition != null && !compilePartition.isAll() && !compilePartition.isNP()) {
			// This runs only for one explicit partition of a partitioned output; ALL and NP skip
			// it. Each dimension becomes a constant column that replaces any existing column of
			// that name or is appended last.
			ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
			for (Map.Entry<String, DimensionValue> dimension : compilePartition.getDimensionValues().entrySet()) {
				String name = dimension.getKey();
				// The output schema is expected to contain a column named after each partition
				// dimension.
				SchemaColumn schemaColumn = outputDataset.getSchema().getColumn(name);
				ExpressionBuilder expressionBuilder = ebf.dstPartitionValue(schemaColumn, dimension.getValue(), conn.getDialect());
				ret.translated.addLastOrReplaceColumn(schemaColumn, expressionBuilder, schemaColumn.getType(), name);
			}
		}

		// The final cast runs after the partition columns are added, so they are also conformed to
		// the output schema before the INSERT casts are applied.
		ret.translated = new FinalSchemaCaster().getCasted(ret.translated, outputDataset.getSchema());
		ret.translated.applyInsertIntoCasts(outputDataset);
		return ret;
	}

	/**
	 * Returns the configured assumed zone for SQL dataset params. It falls back to the JVM default
	 * zone when the params are not an SQL config or the value is null or empty.
	 */
	private static String getAssumedTzForUnknownTz(DatasetHandler.DatasetParams inputParams) {
		String tz = null;
		if (inputParams instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
			tz = ((AbstractSQLDatasetHandler.AbstractSQLConfig) inputParams).getAssumedDBTzForUnknownTz();
		}
		if (tz == null || tz.length() == 0) {
			tz = DateTimeZone.getDefault().getID();
		}
		return tz;
	}


    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.sqltranslator");

}
