/*
 * For every input and output of a recipe, builds snippets ready to insert into code: a quoted
 * reference to the dataset or streaming endpoint and a map from each column name to its quoted
 * reference. The syntax depends on the recipe's params type. SQL query and script, Hive, Impala
 * and Spark SQL recipes use dialect quoting, and KSQL uses backticks. Any other type, a null
 * result or an exception falls back to double-quoted names. Each instance is tied to one project
 * and auth context, and it autowires its own DAO and service fields during construction.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InsertableFragmentsComputer {
	private static DKULogger logger = DKULogger.getLogger("dku.recipes.fragmentscomputer");
	
	/**
	 * Used both for access checks on each input and output and for resolving SQL connections.
	 */
	private final AuthCtx authCtx;
	/**
	 * Resolves recipe input and output references into dataset locations.
	 */
	private final String projectKey;
	
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private ProjectsService projectsService;

    public InsertableFragmentsComputer(String projectKey, AuthCtx authCtx) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
		// The object is built with new, not by Spring, so without this call the @Autowired fields
		// would stay null.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Returns null when the dataset has no SQL connection name or the connection is not an
	 * AbstractSQLConnection, which makes the caller use double-quoted names.
	 */
	private DatasetFragments computeInsertableSQLFragments(Dataset dataset) throws IOException, DKUSecurityException {
        String datasetConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, dataset);
        if (datasetConnection == null) {
            return null;
        }

        DSSConnection connection = ConnectionsDAO.get().getConnection(authCtx, datasetConnection);
        if (!(connection instanceof AbstractSQLConnection)) {
            return null;
        }
        
        SQLDialect dialect = ((AbstractSQLConnection) connection).getDialect();

        if (DatasetInspector.isSQLQuery(dataset.getModel())) {
            // SQL-query datasets have no physical table, so a placeholder is used: dataset orders
            // gives "${tbl:orders}".
            String tableName = "${tbl:" + dataset.getName() + "}";
            return computeGenericSQLFragments(dataset, tableName, dialect);
        }
        
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTable(dataset, dialect, true, false);
        return computeGenericSQLFragments(dataset, table, dialect);
	}
    
    /**
     * Metastore-associated and Hive table datasets are resolved through the metastore, global or
     * not per params.useGlobalMetastore; any other dataset is referenced by its bare name, quoted
     * by the Spark SQL dialect.
     */
    private DatasetFragments computeInsertableSparkSQLFragments(Dataset dataset, SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams params) throws IOException {
        SQLUtils.SQLTable table;
        if (DatasetInspector.isMetastoreAssociatedType(dataset) || DatasetInspector.isHiveTable(dataset)) {
            table = DatasetUtils.getResolvedTable(dataset, new SparkSQLDialect(), params.useGlobalMetastore, true);
        } else {
            table = new SQLUtils.SQLTable(null, null, dataset.getName());
        }
        return computeGenericSQLFragments(dataset, table, new SparkSQLDialect());
    }

    private DatasetFragments computeInsertableHiveFragments(Dataset dataset, HiveRecipeMeta.HiveRecipeParams params) throws IOException {
        // Hive-query datasets get the same ${tbl:name} placeholder as SQL-query datasets.
        if (DatasetInspector.isHiveQuery(dataset)) {
            String tableName = "${tbl:" + dataset.getName() + "}";
            return computeGenericSQLFragments(dataset, tableName, new HiveSQLDialect());
        }
        
        if (DatasetInspector.isHDFSDatasetWithAssociatedHiveTableOrIsHiveTableDataset(dataset)) {
            // Only the HIVECLI_LOCAL engine uses the local metastore, so table resolution receives
            // the negated flag.
            boolean useLocalMetastore = params.executionEngine == HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL;
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTable(dataset, new HiveSQLDialect(), !useLocalMetastore, false);
            return computeGenericSQLFragments(dataset, table, new HiveSQLDialect());
        }
        
        // Other datasets return null, and the caller falls back to double-quoted names.
        return null;
    }
	
    /**
     * Only HDFS datasets with an associated Hive table, or Hive table datasets, get Impala
     * quoting; others return null for the fallback.
     */
    private DatasetFragments computeInsertableImpalaFragments(Dataset dataset) throws IOException {
        if (DatasetInspector.isHDFSDatasetWithAssociatedHiveTableOrIsHiveTableDataset(dataset)) {
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTable(dataset, new ImpalaSQLDialect(), true, false);
            return computeGenericSQLFragments(dataset, table, new ImpalaSQLDialect());
        }
        
        return null;
    }

    /**
     * KSQL references use backticks: endpoint clicks with column ts gives `clicks` and `ts`.
     */
    private DatasetFragments computeInsertableKsqlFragments(StreamingEndpoint streamingEndpoint, KsqlRecipeMeta.KsqlRecipeParams params) throws IOException {
        DatasetFragments icf = new DatasetFragments();
        icf.datasetRef = "`" + streamingEndpoint.id + "`";
        for (SchemaColumn column : streamingEndpoint.schema.getColumns()) {
            icf.columnRefs.put(column.getName(), "`" + column.getName() + "`"); 
        }
        return icf;
    }

    

    /**
     * Keys of columnRefs are raw column names and values are the quoted references; fields are
     * package-private.
     */
    public static class DatasetFragments {
	    String datasetRef;
        Map<String, String> columnRefs = new HashMap<>();
	}    
    
    /**
     * Keyed by dataset name or endpoint id. A second entry with the same key replaces the first in
     * the HashMap.
     */
    public static class InsertableFragments {
        Map<String, DatasetFragments> inputs = new HashMap<>();
        Map<String, DatasetFragments> outputs = new HashMap<>();
    }


    /**
     * For each flat input and then each output, access is checked before either lookup. A dataset
     * is preferred when both a dataset and an endpoint exist at the location, and a location
     * matching neither is skipped without an entry.
     */
    public InsertableFragments computeInsertableCodeFragments(SerializedRecipe recipe) throws IOException, DKUSecurityException {
        InsertableFragments fragments = new InsertableFragments();
        for (SerializedRecipe.RecipeInput input : recipe.getFlatInputs()) {
            DatasetLocUtils.DatasetLoc datasetLoc = input.getLoc(projectKey).toDatasetLoc();
            projectsService.failIfNoTaggableTypeReadUseAccessWithUnknownType(authCtx, datasetLoc, recipe.projectKey);
            SerializedDataset sd = datasetsDAO.getOrNull(datasetLoc);
            StreamingEndpoint se = streamingEndpointsDAO.getOrNull(datasetLoc);
            if (sd != null) {
                fragments.inputs.put(sd.name, computeInsertableCodeFragments(Dataset.fromSerialized(sd), recipe.params));
            } else if (se != null) {
                fragments.inputs.put(se.id, computeInsertableCodeFragments(se, recipe.params));
            }
        }
        for (SerializedRecipe.RecipeOutput output : recipe.getFlatOutputs()) {
            DatasetLocUtils.DatasetLoc datasetLoc = output.getLoc(projectKey).toDatasetLoc();
            projectsService.failIfNoTaggableTypeReadUseAccessWithUnknownType(authCtx, datasetLoc, recipe.projectKey);
            SerializedDataset sd = datasetsDAO.getOrNull(datasetLoc);
            StreamingEndpoint se = streamingEndpointsDAO.getOrNull(datasetLoc);
            if (sd != null) {
                fragments.outputs.put(sd.name, computeInsertableCodeFragments(Dataset.fromSerialized(sd), recipe.params));
            } else if (se != null) {
                fragments.outputs.put(se.id, computeInsertableCodeFragments(se, recipe.params));
            }
        }
        return fragments;
    }

	/**
	 * Dispatches on the runtime class of params. An exception is logged and swallowed, and any
	 * null result, including params of an unlisted type, falls back to double-quoted names, so
	 * this never returns null.
	 */
	private DatasetFragments computeInsertableCodeFragments(Dataset dataset, RecipeParams params) {
	    DatasetFragments icf = null;

	    try {
    	    if (params instanceof SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams) {
    	        icf = computeInsertableSparkSQLFragments(dataset, (SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams) params);
    	    } else if (params instanceof HiveRecipeMeta.HiveRecipeParams) {
    	        icf = computeInsertableHiveFragments(dataset, (HiveRecipeMeta.HiveRecipeParams) params);
    	    } else if (params instanceof ImpalaRecipeMeta.ImpalaRecipeParams) {
                icf = computeInsertableImpalaFragments(dataset);
    	    } else if (params instanceof SQLQueryRecipeMeta.SQLQueryRecipeParams || params instanceof SQLScriptRecipeMeta.SQLScriptRecipeParams) {
    	        icf = computeInsertableSQLFragments(dataset);
    	    }
	    } catch (Exception e) {
	        logger.error("Unexpected error while building insertable code fragments for dataset " + dataset.getFullName(), e);
	    }
	    
	    if (icf == null) {
	        icf = computeGenericFragments(dataset);
	    }
	    
	    return icf;
	}
    
    /**
     * Only KSQL params get backtick quoting; any other params, a null result or a failure fall
     * back to double-quoted names.
     */
    private DatasetFragments computeInsertableCodeFragments(StreamingEndpoint streamingEndpoint, RecipeParams params) {
        DatasetFragments icf = null;

        try {
            if (params instanceof KsqlRecipeMeta.KsqlRecipeParams) {
                icf = computeInsertableKsqlFragments(streamingEndpoint, (KsqlRecipeMeta.KsqlRecipeParams) params);
            }
        } catch (Exception e) {
            logger.error("Unexpected error while building insertable code fragments for streaming endpoint " + streamingEndpoint.getFullId(), e);
        }
        
        if (icf == null) {
            icf = computeGenericFragments(streamingEndpoint);
        }
        
        return icf;
    }

	private DatasetFragments computeGenericFragments(Dataset dataset) {
	    DatasetFragments icf = new DatasetFragments();
        // Fallback form: dataset orders with column amount gives "orders" and "amount", regardless
        // of engine.
        icf.datasetRef = "\"" + dataset.getName() + "\"";
        for (SchemaColumn column : dataset.getSchema().getColumns()) {
            icf.columnRefs.put(column.getName(), "\"" + column.getName() + "\""); 
        }
        return icf;
	}

    private DatasetFragments computeGenericFragments(StreamingEndpoint streamingEndpoint) {
        DatasetFragments icf = new DatasetFragments();
        icf.datasetRef = "\"" + streamingEndpoint.id + "\"";
        for (SchemaColumn column : streamingEndpoint.schema.getColumns()) {
            icf.columnRefs.put(column.getName(), "\"" + column.getName() + "\""); 
        }
        return icf;
    }

    /**
     * tableName is used exactly as given (a placeholder or an already quoted name); only the
     * columns are quoted here, one by one, with the dialect's quoteIdentifier.
     */
    private DatasetFragments computeGenericSQLFragments(Dataset dataset, String tableName, SQLDialect dialect) {
        DatasetFragments icf = new DatasetFragments();
        icf.datasetRef = tableName;
        for (SchemaColumn column : dataset.getSchema().getColumns()) {
            icf.columnRefs.put(column.getName(), dialect.quoteIdentifier(column.getName()));
        }
        return icf;
    }
	
	private DatasetFragments computeGenericSQLFragments(Dataset dataset, SQLUtils.SQLTable table, SQLDialect dialect) {
        // The dialect produces the quoted full table name, which is then treated like any prepared
        // table name.
        return computeGenericSQLFragments(dataset, dialect.getQuotedTableFullName(table), dialect);
	}

	

}
