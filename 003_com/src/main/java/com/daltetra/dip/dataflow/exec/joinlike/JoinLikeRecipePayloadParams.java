/*
 * Holds a join-like recipe's joins and the user's output column choices, validates them, and
 * expands them into the actual output column list. selectedColumns holds what the user configured.
 * resolveSelectedColumns combines it with each input's selection mode and the dataset schemas into
 * resolvedSelectedColumns, which getSelectedColumns returns. validate ends with
 * validateSelectedColumns, which reads the resolved list, so resolveSelectedColumns must run first
 * or validation sees an empty list and fails. Subclasses supply the join descriptor type and the
 * per-condition check.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.common.VirtualInputBasedRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class JoinLikeRecipePayloadParams<I extends JoinInputDescBase, M extends MatchingConditionBase, J extends JoinDescBase<M>> extends VirtualInputBasedRecipePayloadParams<I> {
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.dataflow.exec.joinlike");

    /**
     * Upper bound on how many conditions JoinConditionsSuggester returns for one join.
     */
    public static final int MAX_SUGGESTED_JOIN_CONDITIONS = 5;

    public List<J> joins = new ArrayList<>();
    /**
     * User-configured columns; resolution uses only the entries of MANUAL-mode inputs.
     */
    public List<ColumnDesc> selectedColumns = new ArrayList<>();

    /**
     * Output of resolveSelectedColumns, replaced wholesale on each call and read by
     * getSelectedColumns and validation.
     */
    private List<ColumnDesc> resolvedSelectedColumns = new ArrayList<>();

    protected static boolean nullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    @Override
    public void validate() {
        validateTableDefinition();
        validateJoins();
        validateSelectedColumns();
    }

    /**
     * Builds the output list input by input in index order, recording each added column's output
     * name (alias, else prefix_name, else name; lowercased when caseInsensitive) in
     * alreadyAddedNames. MANUAL and ALL add without checking conflicts, while AUTO_NON_CONFLICTING
     * skips names already reserved. Example: input 0 in ALL mode with column id and no prefix,
     * then input 1 in AUTO_NON_CONFLICTING with id and price; input 1 contributes only price.
     */
    public void resolveSelectedColumns(Map<String, Dataset> datasetsMap, boolean caseInsensitive) {

        logger.info("Resolve selected columns");
        // One bucket per input index; a selected column whose table is outside 0..size-1 makes the
        // get below throw IndexOutOfBoundsException.
        ArrayList<ArrayList<ColumnDesc>> selectedColumnsByIndex = new ArrayList<>();
        for (int i = 0; i < virtualInputs.size(); i++) {
            selectedColumnsByIndex.add(new ArrayList<>());
        }
        if (selectedColumns != null) {
            for (ColumnDesc sc : selectedColumns) {
                selectedColumnsByIndex.get(sc.table).add(sc);
            }
        }
        Set<String> alreadyAddedNames = new HashSet<>();
        resolvedSelectedColumns = new ArrayList<>();
        for (int i = 0; i < virtualInputs.size(); i++) {
            I vi = virtualInputs.get(i);
            // For an anti join only the kept side contributes, and the other input reserves no
            // names either.
            if (!areInputColumnsSelectable(i)) {
                continue;
            }
            switch (vi.outputColumnsSelectionMode) {
                case MANUAL: {
                    // List of selected columns for this input
                    for (ColumnDesc col : selectedColumnsByIndex.get(i)) {
                        resolvedSelectedColumns.add(col);
                        // Alias takes precedence; otherwise the prefix is joined with an
                        // underscore, e.g. prefix c and name id give c_id.
                        String fullyResolvedName = StringUtils.isBlank(col.alias) ?
                                (StringUtils.isBlank(vi.prefix) ? col.name : vi.prefix + "_" + col.name) : col.alias;
                        alreadyAddedNames.add(caseInsensitive ? fullyResolvedName.toLowerCase() : fullyResolvedName);
                    }
                }
                break;

                case ALL: {
                    // datasetsMap must hold an entry under the input's name for ALL and
                    // AUTO_NON_CONFLICTING inputs.
                    Dataset dataset = datasetsMap.get(vi.name);
                    Schema schema = dataset.getSchema();
                    // An empty column list is treated the same as a missing schema.
                    if (schema == null || schema.columns.isEmpty()) {
                        throw ErrorContext.iaef("Dataset has no schema: %s", dataset.getFullName());
                    }
                    // Descriptors carry no alias or prefix, but the prefixed name is still
                    // reserved for later inputs.
                    for (SchemaColumn col : schema.columns) {
                        String nameWithPrefix = StringUtils.isBlank(vi.prefix) ? col.getName() : vi.prefix + "_" + col.getName();
                        ColumnDesc colDesc = new ColumnDesc();
                        colDesc.table = i;
                        colDesc.name = col.getName();
                        resolvedSelectedColumns.add(colDesc);
                        alreadyAddedNames.add(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix);
                    }
                    // Computed columns are appended after the schema columns, so they follow them
                    // in output order.
                    for (ComputedColumn cc : virtualInputs.get(i).getComputedColumns()) {
                        String nameWithPrefix = StringUtils.isBlank(vi.prefix) ? cc.name : vi.prefix + "_" + cc.name;
                        ColumnDesc colDesc = new ColumnDesc();
                        colDesc.table = i;
                        colDesc.name = cc.name;
                        resolvedSelectedColumns.add(colDesc);
                        alreadyAddedNames.add(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix);
                    }
                }
                break;
                case AUTO_NON_CONFLICTING: {
                    Dataset dataset = datasetsMap.get(vi.name);
                    Schema schema = dataset.getSchema();
                    if (schema == null || schema.columns.isEmpty()) {
                        throw ErrorContext.iaef("Dataset has no schema: %s", dataset.getFullName());
                    }
                    for (SchemaColumn col : schema.columns) {
                        String nameWithPrefix = StringUtils.isBlank(vi.prefix) ? col.getName() : vi.prefix + "_" + col.getName();
                        logger.trace(() -> "Check append of " + nameWithPrefix);
                        // Compares against names from earlier inputs and from earlier columns of
                        // this input, so a name repeated within one schema is kept once.
                        if (alreadyAddedNames.contains(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix)) {
                            logger.trace(() -> "Not adding column " + nameWithPrefix + " from dataset " +  dataset.getName() + ", since this column name is already in join output");
                            continue;
                        }
                        ColumnDesc colDesc = new ColumnDesc();
                        colDesc.table = i;
                        colDesc.name = col.getName();
                        resolvedSelectedColumns.add(colDesc);
                        alreadyAddedNames.add(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix);
                    }
                    // Like schema columns, computed columns are skipped on a name conflict
                    // and reserve their names.
                    for (ComputedColumn cc : virtualInputs.get(i).getComputedColumns()) {
                        String nameWithPrefix = StringUtils.isBlank(vi.prefix) ? cc.name : vi.prefix + "_" + cc.name;
                        if (alreadyAddedNames.contains(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix)) {
                            continue;
                        }
                        ColumnDesc colDesc = new ColumnDesc();
                        colDesc.table = i;
                        colDesc.name = cc.name;
                        resolvedSelectedColumns.add(colDesc);
                        alreadyAddedNames.add(caseInsensitive ? nameWithPrefix.toLowerCase() : nameWithPrefix);
                    }
                }
                break;
            }
        }
    }

    public boolean isAntiJoin() {
        // Only a lone join can be anti; validateJoins rejects anti types when there are several
        // joins.
        return joins.size() == 1 && (joins.get(0).type == JoinType.LEFT_ANTI || joins.get(0).type == JoinType.RIGHT_ANTI);
    }

    /**
     * With LEFT_ANTI only input 0 is selectable, with RIGHT_ANTI only input 1; otherwise every
     * input is.
     */
    public boolean areInputColumnsSelectable(int virtualTableIndex) {
        if (!isAntiJoin()) {
            return true;
        }
        JoinType joinType = joins.get(0).type;
        return (
                joinType == JoinType.LEFT_ANTI && virtualTableIndex == 0
         || joinType == JoinType.RIGHT_ANTI && virtualTableIndex == 1
        );
    }

    /**
     * Returns the resolved list, not the selectedColumns field that setSelectedColumns writes.
     */
    public List<ColumnDesc> getSelectedColumns() {
        assert resolvedSelectedColumns != null;
        logger.trace(() -> "getSelectedColumns" + JSON.prettyLog(resolvedSelectedColumns));
        return resolvedSelectedColumns;
    }

    /**
     * The resolved list stays unchanged until resolveSelectedColumns runs again.
     */
    public void setSelectedColumns(List<ColumnDesc> s) {
        this.selectedColumns = s;
    }

    /**
     * Appends to the configured list, not the resolved one.
     */
    public void addSelectedColumn(ColumnDesc c) {
        this.selectedColumns.add(c);
    }

    protected abstract J newJoinDesc();

    /**
     * Replaces any existing joins with one join from input 0 to input 1, keeping whatever type and
     * conditions newJoinDesc gives it.
     */
    public void initializeJoinDesc(){
        J join = newJoinDesc();
        join.table1 = 0;
        join.table2 = 1;
        this.joins = Lists.newArrayList(join);
    }

    public void validateSelectedColumns() {
        // Reads the resolved list, so it fails here if resolveSelectedColumns has not run.
        if (nullOrEmpty(getSelectedColumns())) {
            throw ErrorContext.iae("No column is selected for output.");
        }
        for (ColumnDesc cd : getSelectedColumns()) {
            if (!isValidColumnDesc(cd)) {
                throw ErrorContext.iae("Invalid selected column.");
            }
        }
    }

    /**
     * The alias is not checked; only a non-blank name and a table index accepted by
     * isValidTableIndex.
     */
    protected boolean isValidColumnDesc(ColumnDesc cd) {
        return (
                cd != null
                        && !StringUtils.isBlank(cd.name)
                        && isValidTableIndex(cd.table)
        );
    }

    public void validateJoins() {
        if (nullOrEmpty(joins)) {
            throw ErrorContext.iae("Empty join list.");
        }

        for (J join : joins) {
            if (!(isValidTableIndex(join.table1) && isValidTableIndex(join.table2))) {
                throw ErrorContext.iae("Invalid table index in join.");
            }
            if (join.type == null) {
                throw ErrorContext.iae("Invalid join type.");
            }
            // Cross joins and modes other than AND and OR pass this check because
            // requiresJoinConditions is false for them.
            if (join.requiresJoinConditions() && nullOrEmpty(join.getJoinConditions())) {
                throw ErrorContext.iae("Empty join conditions list.");
            }
            // Checked per join, so with two or more joins any anti join among them is rejected.
            if (
                joins.size() > 1
                     && (join.type == JoinType.LEFT_ANTI || join.type == JoinType.RIGHT_ANTI)
            ) {
                throw ErrorContext.iae("Cannot use anti join type if there is more than one join.");
            }
            // Only conditions returned by getJoinConditions are validated; entries in on for cross
            // joins or other modes are not checked.
            for (M joinCondition : join.getJoinConditions()) {
                validateJoinCondition(joinCondition);
            }
        }
    }

    /**
     * Returns nothing, so a rejected condition has to be signalled by throwing, which stops
     * validateJoins.
     */
    public abstract void validateJoinCondition(M joinCondition);
}
