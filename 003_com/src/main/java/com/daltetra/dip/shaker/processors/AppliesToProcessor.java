package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

public abstract class AppliesToProcessor extends SingleRowProcessor {
    /**
     * Which columns the processor applies to.
     */
    public enum AppliesTo {
        /** Apply to a single column (the first one in AppliesToParams#columns must exist in the DSS dataset) */
        SINGLE_COLUMN,
        /** Apply to the column list in AppliesToParams#columns */
        COLUMNS,
        /** Apply to all dataset columns matching AppliesToParams#appliesToPattern */
        PATTERN,
        /** Apply to all columns of the dataset */
        ALL
    }
    
    public static abstract class AppliesToParams implements StepParams {
        private static final long serialVersionUID = -1;
        public AppliesTo appliesTo = AppliesTo.SINGLE_COLUMN; 
        @JsonSchemaDoc("Columns to which the processor applies (when appliesTo is SINGLE_COLUMN or COLUMNS)")
        public List<String> columns = new ArrayList<String>();
        @JsonSchemaDoc("Java pattern on column names to select columns this processor applies to (when appliesTo is PATTERN)")
        public String appliesToPattern;
        
        @Override
        public void validate() throws IllegalArgumentException {
            // ALL needs no check and falls out of the switch. A null appliesTo fails on the switch
            // itself.
            switch (appliesTo) {
            case SINGLE_COLUMN:
                // Only the first name is checked, which matches getImpactedColumns and init using
                // only the first entry.
                if (columns.isEmpty() || StringUtils.isBlank(columns.get(0))) {
                    throw new IllegalArgumentException("Empty column name");
                }
                break;
            case COLUMNS:
                if (columns.isEmpty()) {
                    throw new IllegalArgumentException("Empty column list");
                }
                for (String columnName : columns) {
                    if (StringUtils.isBlank(columnName)) {
                        throw new IllegalArgumentException("Empty column name in list");
                    }
                }
                break;
            case PATTERN:
                if (StringUtils.isBlank(appliesToPattern)) {
                    throw new IllegalArgumentException("Empty pattern");
                }
                break;
            }
        }

        /**
         * Computes the set of columns impacted by the processor among the given list of columns
         * @param availableColumns the list of existing columns
         * @return the set of columns impacted by the processor among the given list of columns
         * @throws IllegalArgumentException if the pattern used for the PATTERN case is invalid
         */
        public Set<String> getImpactedColumns(Set<String> availableColumns) {
            Set<String> impactedColumns = new HashSet<>();
            switch (appliesTo) {
                case SINGLE_COLUMN: {
                    // Only the first entry counts in this mode, and any later entries are ignored.
                    // An empty list gives an empty set instead of an error.
                    if (columns.isEmpty()) break;
                    String column = columns.get(0);
                    if (availableColumns.contains(column)) impactedColumns = Sets.newHashSet(column);
                    break;
                }
                case COLUMNS: {
                    for (String c : columns) {
                        // Names absent from availableColumns are skipped silently, and duplicate
                        // names collapse into one entry.
                        if (availableColumns.contains(c)) impactedColumns.add(c);
                    }
                    break;
                }
                case ALL: {
                    // This returns the given set itself rather than a new one, so a caller that
                    // mutates the result also mutates availableColumns.
                    impactedColumns = availableColumns;
                    break;
                }
                case PATTERN: {
                    try {
                        Pattern columnNameCompiledPattern = Pattern.compile(appliesToPattern);
                        for (String c : availableColumns) {
                            // matches() needs the whole name to match. For example, "price" does
                            // not select "price_eur", but "price.*" does.
                            if (columnNameCompiledPattern.matcher(c).matches()) impactedColumns.add(c);
                        }
                    }
                    catch (PatternSyntaxException ex) {
                        throw new IllegalArgumentException("The pattern is invalid: " + ExceptionUtils.getMessageWithCauses(ex), ex);
                    }
                    break;
                }
            }
            return impactedColumns;
        }
    }

    protected Iterable<com.daltetra.dip.datalayer.Column> columns;
    protected Pattern columnNameCompiledPattern;

    @Override
    public void init() throws Exception {
        // SINGLE_COLUMN and COLUMNS resolve their columns once, here. ALL and PATTERN leave
        // columns unset until processRow, and PATTERN only compiles its regex here.
        if (getParams().appliesTo == AppliesTo.SINGLE_COLUMN) {
            // get(0) throws on an empty list, so this relies on validate having rejected it.
            columns = Collections.singletonList(getColumnFactory().column(getParams().columns.get(0), Processor.ProcessorRole.INPUT_COLUMN));
            columnsUpdated();
        } else if (getParams().appliesTo == AppliesTo.COLUMNS) {
            List<com.daltetra.dip.datalayer.Column> columnList = new ArrayList<>(getParams().columns.size());
            for (String col : getParams().columns) {
                columnList.add(getColumnFactory().column(col, Processor.ProcessorRole.INPUT_COLUMN));
            }
            columns = columnList;
            columnsUpdated();
        } else if (getParams().appliesTo == AppliesTo.PATTERN) {
            try {
                columnNameCompiledPattern = Pattern.compile(getParams().appliesToPattern);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("The pattern is invalid: " + ExceptionUtils.getMessageWithCauses(ex), ex);
            }
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        // ALL and PATTERN rebuild the column list from the factory's current columns on every row
        // and call columnsUpdated each time. The fixed modes reuse the list from init, so init
        // must run before the first row.
        if (getParams().appliesTo == AppliesTo.ALL) {
            columns = getColumnFactory().columns();
            columnsUpdated();
        } else if (getParams().appliesTo == AppliesTo.PATTERN) {
            List<com.daltetra.dip.datalayer.Column> matchingColumns = new ArrayList<>();
            for (com.daltetra.dip.datalayer.Column column : getColumnFactory().columns()) {
                if (columnNameCompiledPattern.matcher(column.getName()).matches()) {
                    matchingColumns.add(column);
                }
            }
            columns = matchingColumns;
            columnsUpdated();
        }
        processRowForColumns(row, columns);
    }

    /**
     * This hook runs every time the columns field is reassigned, so a subclass can rebuild any
     * state it keeps per column.
     */
    protected void columnsUpdated() {}
    
    public abstract void processRowForColumns(Row row, Iterable<com.daltetra.dip.datalayer.Column> columns) throws Exception;

    public abstract AppliesToParams getParams();

    public static JsonObject selfReport(AppliesToParams parameter) {
        // The column list is replaced by its size in the report. For example, columns
        // ["a","b","c"] becomes numColumns 3.
        JsonObject obj = (JsonObject) JSON.parse(JSON.json(parameter), JsonObject.class);
        obj.remove("columns");
        obj.addProperty("numColumns", parameter.columns.size());
        return obj;
    }

    public static abstract class AppliesToProcessorMeta<T extends AppliesToProcessor, P extends AppliesToParams> extends ProcessorMeta<T, P> {
        public enum RelationDirection {
            TO,
            FROM
        }

        /**
         * Computes the updated dataset pair lineage by linking related columns to the given reference column
         *
         * @param param: the Processor params
         * @param previousDatasetPairLineage: the DatasetPairLineage from which relations are updated
         * @param referenceColumn: the column on which relations are updated
         * @param relationDirection: the direction of relations (TO => impacted columns to referenceColumn, FROM => referenceColumn to impacted columns)
         * @param removeRelationsToReferenceColumn: if true, delete all relations from input to referenceColumn
         * @return the updated dataset pair lineage
         */
        public DatasetPairLineage getUpdatedDatasetPairLineage(StepParams param, DatasetPairLineage previousDatasetPairLineage,
                                                               String referenceColumn, RelationDirection relationDirection,
                                                               boolean removeRelationsToReferenceColumn) {
            // call to the updated method with 'markAsIndirect' being false by default
            return this.getUpdatedDatasetPairLineage(param, previousDatasetPairLineage, referenceColumn, relationDirection, removeRelationsToReferenceColumn, false);
        }

        /**
         * Computes the updated dataset pair lineage by linking related columns to the given reference column
         *
         * @param param: the Processor params
         * @param previousDatasetPairLineage: the DatasetPairLineage from which relations are updated
         * @param referenceColumn: the column on which relations are updated
         * @param relationDirection: the direction of relations (TO => impacted columns to referenceColumn, FROM => referenceColumn to impacted columns)
         * @param removeRelationsToReferenceColumn: if true, delete all relations from input to referenceColumn
         * @return the updated dataset pair lineage
         */
        public DatasetPairLineage getUpdatedDatasetPairLineage(StepParams param, DatasetPairLineage previousDatasetPairLineage,
                                                               String referenceColumn, RelationDirection relationDirection,
                                                               boolean removeRelationsToReferenceColumn, boolean markAsIndirect) {
            // The parameters must be an AppliesToParams, since the impacted columns come from its
            // appliesTo mode; any other StepParams type is rejected here.
            if (!(param instanceof AppliesToParams)) {
                throw new IllegalArgumentException("Unsupported param type: " + param.getClass().getSimpleName());
            }
            AppliesToParams appliesToParams = (AppliesToParams)param;
            DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
            // Lineage treats an empty SINGLE_COLUMN list as a configuration error, whereas
            // getImpactedColumns would just return an empty set for it.
            if (AppliesTo.SINGLE_COLUMN.equals(appliesToParams.appliesTo) && appliesToParams.columns.isEmpty()) {
                throw new IllegalConfigurationException("Missing input column information for lineage on " + this.getName() + " processor parameters.");
            }
            // The removal flag only applies to the TO direction and is ignored for FROM. It runs
            // before the relations are added, so the new relations into referenceColumn are kept.
            if (relationDirection == RelationDirection.TO) {
                // remove usages of the reference column
                if (removeRelationsToReferenceColumn) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(referenceColumn);
                }
            }
            // A blank reference column adds no relations, but a TO removal above has already
            // happened.
            if (StringUtils.isNotBlank(referenceColumn)) {
                // Impacted columns are taken from the previous lineage's output columns, so the
                // removal above does not change which columns are linked.
                Set<String> impactedColumns = appliesToParams.getImpactedColumns(previousDatasetPairLineage.getOutputColumns());
                // add dependencies on the reference column
                for (String impactedColumn : impactedColumns) {
                    String fromColumn, toColumn;
                    switch (relationDirection) {
                        case TO:
                            fromColumn = impactedColumn;
                            toColumn = referenceColumn;
                            break;
                        case FROM:
                            fromColumn = referenceColumn;
                            toColumn = impactedColumn;
                            break;
                        default:
                            throw new IllegalStateException("Unexpected value: " + relationDirection);
                    }
                    // markAsIndirect is passed through unchanged; the five-argument overload
                    // always passes false.
                    updatedDatasetPairLineage.addFactorizedColumnRelations(fromColumn, toColumn, markAsIndirect);
                }
            }
            return updatedDatasetPairLineage;
        }
    }
}
