/*
 * Builds HiveQL statement text for a dataset's table, leaving the source and target preprocessing,
 * preparation, cleanup and creation-script hooks to subclasses. The shared helpers only assemble
 * strings: a database selection header, a CREATE EXTERNAL TABLE statement, a Parquet table without
 * partition columns, and an ALTER TABLE ADD PARTITION statement. Identifiers are wrapped in
 * backticks and values in single quotes, with no escaping. collectedExtraConf is a mutable list
 * shared between subclasses and callers.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class HiveMetastoreTablesHandler {
    protected final AuthCtx authCtx;
    protected final MetastoreInspectionService.MetastoreInspector hiveServer2SchemaHandler;
    /**
     * getCollectedExtraConf returns this same list rather than a copy, so callers see, and can
     * alter, whatever subclasses add.
     */
    protected final List<SimpleKeyValue> collectedExtraConf = Lists.newArrayList();

    protected HiveMetastoreTablesHandler(AuthCtx authCtx, MetastoreInspectionService.MetastoreInspector hiveServer2SchemaHandler) {
        this.authCtx = authCtx;
        this.hiveServer2SchemaHandler = hiveServer2SchemaHandler;
    }

    public abstract void preProcessSource(FlowDataset fds, Dataset dataset, String tableName, List<Partition> partitions) throws IOException, InterruptedException, DKUSecurityException, CodedException;
    public abstract void preProcessTarget(FlowDataset fds, Dataset dataset, String tableName, Partition targetPartition) throws Exception;

    public abstract String getCreationScript();

    public abstract void prepare() throws IOException;
    public abstract void postProcess() throws IOException;

    public abstract void setHDFSPathPrefix(String hDFSPathPrefix);

    public abstract boolean shouldPrefixWithDbInInsert();

    public List<SimpleKeyValue> getCollectedExtraConf() {
        return collectedExtraConf;
    }

    protected String getUseDatabaseHeader(Dataset dataset, boolean createIfNeeded, String overrideDbName) throws IOException {
        String datasetDbName = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset).getSchemaNullIfBlank();
        // A non-blank override wins. Otherwise the dataset's schema is used, or "default" if that
        // is null. For example, an override of "" with no dataset schema gives USE `default`;.
        String dbName = StringUtils.isBlank(overrideDbName) ? StringUtils.defaultString(datasetDbName, "default") : overrideDbName;
        // With createIfNeeded the result is two statements joined by a newline. Without it, only
        // the USE statement is returned.
        String command = createIfNeeded ? "CREATE DATABASE IF NOT EXISTS " + "`" + dbName + "`" + ";\n" : "";
        return command + "USE `" + dbName + "`;";
    }

    protected String getCreateTableHeader(Dataset dataset, String tableName, String location) throws IOException, DKUSecurityException, CodedException {
        String createTable = "CREATE EXTERNAL TABLE IF NOT EXISTS  "
                + "`" + tableName + "`"
                + " (" + HiveSchemaHandler.tableDefFromSchema(dataset.getSchema()) + ")";


        PartitioningScheme scheme = dataset.getPartitioningSchema();
        if (scheme.isPartitioned()) {
            // The partition columns are declared after the regular column list and are not removed
            // from it here.
            createTable += " PARTITIONED BY (" +  HiveSchemaHandler.getPartitionedByString(scheme) + ")";
        }
        createTable += HiveSchemaHandler.getRowFormat(dataset, dataset.getFullName(), hiveServer2SchemaHandler.getMetastoreKind()).asScript;
        
        // A null location leaves out the LOCATION clause entirely.
        if(location!=null){
            createTable += "  LOCATION '"+location+"' \n";
        }

        // Table properties come after the row format and location, and the single closing
        // semicolon is added at the very end.
        createTable += HiveSchemaHandler.getTableProperties(authCtx, dataset);

        return createTable+";";
    }

    /**
     * Table stored as Parquet, whose schema leaves out the partitioning columns.
     */
    protected String getCreateFakeTableHeader(Dataset dataset, String tableName) {
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        Schema schemaWithoutPartitioningColumns = new Schema();
        for(SchemaColumn column : dataset.getSchema().getColumns()){
            // Columns named like a partition dimension are skipped because PARTITIONED BY declares
            // them. For example, schema (a, b, d) partitioned by d gives the column list (a, b).
            if(scheme.isPartitioned() && scheme.getDimensionNamesSet().contains(column.getName())){
                continue;
            }
            schemaWithoutPartitioningColumns.addColumn(column);
        }

        String createTable = "CREATE EXTERNAL TABLE IF NOT EXISTS  "
                + "`" + tableName + "`"
                + " (" + HiveSchemaHandler.tableDefFromSchema(schemaWithoutPartitioningColumns)+ ")";

        if (scheme.isPartitioned()) {
            createTable += " PARTITIONED BY (" +  HiveSchemaHandler.getPartitionedByString(scheme) + ")";
        }
        createTable += " STORED AS PARQUET ";

        return createTable+";";
    }

    protected String getCreatePartition(Dataset dataset, String tableName, Partition partition, String fqTmpLocation) {
        String addTargetPartition = "ALTER TABLE `"+ tableName+ "` ADD IF NOT EXISTS PARTITION ";
        List<String> specs = new ArrayList<>();
        // Specs follow the scheme's dimension order. Every dimension must have a value in the
        // partition's map, or id() is called on null. For example, dimensions d and c with ids x
        // and y give (`d`='x',`c`='y').
        for (String dimName : dataset.getPartitioningSchema().getDimensionNames()) {
            DimensionValue dimVal = partition.getDimensionValues().get(dimName);
            String spec = "`"+dimName + "`='" + dimVal.id() + "'";
            specs.add(spec);
        }
        addTargetPartition += "(" + StringUtils.join(specs, ",") + ")";
        // The location is inserted verbatim between single quotes.
        addTargetPartition += " LOCATION '"+fqTmpLocation+"';";
        return addTargetPartition;
    }

}
