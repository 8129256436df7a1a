/*
 * Loads datasets into an H2DB, which supplies the admin connection, dialect and folder used by the
 * parent loader, and registers each loaded dataset in it. load can insert a VirtualColumnsAdder
 * that appends string columns computed from input columns while rows are dumped to CSV.
 * createTestTable instead creates an empty temporary table from the dataset schema. close closes
 * the whole H2DB.
 */
package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

public class DatasetToH2Loader extends DatasetToH2ConnectionLoader {

    public H2DB h2db;

    public DatasetToH2Loader(AuthCtx authCtx, WarningsContext warningsContext, String projectKey, H2DB h2db) throws Exception {
        // Passing true keeps whitespace in loaded values, since the parent then adds
        // preserveWhitespace=true to the CSV options.
        super(authCtx, warningsContext, projectKey, h2db.getAdminConn(), (H2SQLDialect) h2db.getConnData().getDialect(), h2db.folder, true);
        this.h2db = h2db;
    }

    public void load(Dataset dataset, StreamableDatasetSelection selection, String targetTable, List<String> requiredColumnNames, List<JoinRecipeHelper.SimpleVirtualColumn> virtualColumns) throws Exception {
        ColumnAdderFilteringProcessorOutput columnsAdder = null;
        // With a null or empty list no adder is used and rows reach the CSV unchanged.
        if (virtualColumns != null && !virtualColumns.isEmpty()) {
            columnsAdder = new VirtualColumnsAdder(virtualColumns);
        }
        // The intermediate CSV is the H2DB's own file for this table and is deleted when loadInDB
        // finishes; false means an existing table is not dropped first.
        Dataset h2Dataset = super.loadInDB(dataset, selection, targetTable, requiredColumnNames, columnsAdder, new AutoDelete(h2db.tableFile(targetTable)), false);
        // Reached only when loadInDB returns, since it rethrows any failure.
        h2db.addDataset(h2Dataset);
    }

    public H2DB createTestTable(Dataset dataset) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        final String tableName = dataset.getFullName();
        for (SchemaColumn col : dataset.getSchema().columns) {
            try {
                // getSQLType is probed once here so that a column it rejects with
                // IllegalArgumentException is skipped.
                this.dialect.getSQLType(col, dataset);
            } catch (IllegalArgumentException e) {
                // Columns without a SQL type are left out of the table
                continue;
            }
            // The comma goes only between kept columns, so with a, b, c where b has no SQL type
            // the list is a then c, each as quoted name, space, type.
            if (!first) sb.append(',');
            sb.append(this.dialect.quoteIdentifier(col.getName()));
            sb.append(' ');
            sb.append(this.dialect.getSQLType(col, dataset));
            first = false;
        }
        String columnListExpr = sb.toString();
        String sql = this.dialect.createTemporaryTable(new SQLUtils.SQLTable(tableName), columnListExpr);
        // The table is created through the H2DB's regular connection, not the admin connection the
        // parent loads through.
        try (Statement stmt = h2db.getConn().createStatement()) {
            logger.info("Creating empty H2 table. Statement:");
            logger.info(sql);
            stmt.execute(sql);
        }
        return h2db;
    }

    @Override
    public void close() throws Exception {
        // loadInDB calls close() when loading fails, so a failed load through this class closes
        // the whole H2DB.
        h2db.close();
    }

    /**
     * For each definition, writes the transformed value of its input column into its virtual
     * column before passing the row on.
     */
    private static class VirtualColumnsAdder extends ColumnAdderFilteringProcessorOutput {
        List<Column> inputColumns = Lists.newArrayList();
        List<Column> outputColumns = Lists.newArrayList();
        List<StringTransformation> transformations = Lists.newArrayList();
        private final List<SchemaColumn> addedColumns;
        final List<JoinRecipeHelper.SimpleVirtualColumn> virtualColumns;

        public VirtualColumnsAdder(List<JoinRecipeHelper.SimpleVirtualColumn> virtualColumnDefinitions) {
            assert virtualColumnDefinitions != null;
            this.virtualColumns = virtualColumnDefinitions;
            // Every virtual column is typed STRING, whatever its input column's type.
            this.addedColumns = virtualColumns.stream()
                    .map(vc -> new SchemaColumn(vc.virtualColumnName, Type.STRING))
                    .collect(Collectors.toList());
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // The i-th entries of the three lists belong to the same definition; all three stay
            // empty until withColumnFactory runs, and until then rows pass through unchanged.
            for (int i=0; i < inputColumns.size(); ++i) {
                Column oc = outputColumns.get(i);
                Column ic = inputColumns.get(i);

                // An empty input leaves the virtual column removed from the row, and the
                // transformation is not called.
                if (row.empty(ic)) {
                    row.delete(oc);
                } else {
                    row.put(oc, transformations.get(i).transform(row.get(ic), null));
                }
            }

            downstream.emitRow(row);
        }

        @Override
        public List<SchemaColumn> addedColumns(){
            return addedColumns;
        }

        @Override
        public void withColumnFactory(ColumnFactory cf){
            // Resolves columns through the same factory the CSV writer uses, in definition order,
            // so the indexes in emitRow line up.
            for (JoinRecipeHelper.SimpleVirtualColumn def : virtualColumns) {
                inputColumns.add(cf.column(def.inputColumnName));
                outputColumns.add(cf.column(def.virtualColumnName));
                transformations.add(def.transformation);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.h2loader");
}
