/*
 * Base for row processors that test cells with a subclass-supplied matchCell and then keep or
 * remove the row, clear or keep cells, or write a flag. init creates the flag column only when the
 * action is FLAG. processRowForColumns combines the per-column matches with AND or OR for
 * row-level actions, and applies cell actions column by column. Two nested meta classes describe
 * how flagging and filtering change column lineage. selfReport drops flagColumn and clearColumn
 * from the parent's report.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.google.gson.JsonObject;

public abstract class FilterAndFlagProcessor extends AppliesToProcessor implements Processor {
    
    
    /**
     * flagColumn stays null for every action other than FLAG, and processRowForColumns relies on
     * that null when it decides whether to skip a column.
     */
    @Override
    public void init() throws Exception {
        super.init();

        if(getParams().action == Action.FLAG) {
            flagColumn = getFlagColumn();
        }
    
    }
    
    /**
     * KEEP_ROW, REMOVE_ROW and FLAG act on the whole row after the matches are combined;
     * CLEAR_CELL and DONTCLEAR_CELL act on each tested cell on its own.
     */
    public enum Action {
        KEEP_ROW, REMOVE_ROW, CLEAR_CELL, DONTCLEAR_CELL, FLAG
    }
    
    /**
     * Chooses whether a row-level action needs every tested column to match (AND) or at least one
     * (OR).
     */
    public enum BooleanMode {
        AND, OR
    }
    
    /**
     * Assigned only in init, and only for the FLAG action.
     */
    protected Column flagColumn;  
    
    /**
     * For each dataset pair, passes the params' flag column name and RelationDirection.TO to the
     * inherited getUpdatedDatasetPairLineage, one call per pair, and collects the results under
     * the same pair keys.
     */
    public static abstract class FlagProcessorMeta<T extends FilterAndFlagProcessor,P extends FilterAndFlagParams> extends AppliesToProcessorMeta<T, P> {

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // The type check comes before the cast, so a wrong params class fails with an
            // IllegalArgumentException naming that class rather than a ClassCastException.
            if(!(pss.params instanceof FilterAndFlagParams)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            }
            final FilterAndFlagParams flagOnValueParams = (FilterAndFlagParams)pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            // Results go into a new RecipeLineage; at this level the previous lineage is only
            // read.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(
                        flagOnValueParams,
                        previousDatasetPairLineage,
                        flagOnValueParams.flagColumn,
                        RelationDirection.TO,
                        false);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
 
            return updatedRecipeLineage;
        }
    }
    
    /**
     * Filtering changes rows, not columns, so every output column of each pair is passed through
     * with the last flag set to true, starting from a copy of the previous pair lineage.
     */
    public static abstract class FilterProcessorMeta<T extends FilterAndFlagProcessor,P extends FilterAndFlagParams> extends AppliesToProcessorMeta<T, P> {
        
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof FilterAndFlagParams)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // Each call's result feeds the next: with output columns a and b, the lineage
                // updated for a is the input when b is added.
                for (String outputColumn : previousDatasetPairLineage.getOutputColumns()) {
                    updatedDatasetPairLineage = getUpdatedDatasetPairLineage(
                            pss.params,
                            updatedDatasetPairLineage,
                            outputColumn,
                            RelationDirection.TO,
                            false,
                            true //Ensure we always add both the from and to columns if not already present.
                            );
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);

            });
            return updatedRecipeLineage;
        }
    }
    
    /**
     * PATTERN and ALL have no single chosen column to anchor to, so the flag column is created
     * without a position; otherwise it goes right after the first listed column, which requires
     * columns to be non-empty.
     */
    protected Column getFlagColumn() {
        if(getParams().appliesTo == AppliesTo.PATTERN || getParams().appliesTo == AppliesTo.ALL) {
            return getColumnFactory().column(getParams().flagColumn,ProcessorRole.OUTPUT_COLUMN);
        } else {
            return getColumnFactory().columnAfter(getParams().columns.get(0), getParams().flagColumn, ProcessorRole.OUTPUT_COLUMN);
        }
    }
    
    /**
     * Static single-match form of the actions. FLAG writes 1 only on a match and never writes 0;
     * the clear actions delete the clearColumn cell; the row actions delete the whole row.
     */
    public static void applyActionSingle(Action action, boolean matches, Row row , Column clearColumn, Column flagColumn) {
        switch(action) {
            case FLAG:
                if(matches) {
                    row.put(flagColumn, 1);
                };
                break;
            case DONTCLEAR_CELL:
                if(!matches) {
                    row.delete(clearColumn);
                }
                break;
            case CLEAR_CELL:
                if(matches) {
                    row.delete(clearColumn);
                }
                break;

            case REMOVE_ROW:
                if(matches) {
                    row.delete();
                }
                break;
            case KEEP_ROW:
                if(!matches) {
                    row.delete();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
        // Row-level actions: gather every column's match first, then act once on the row.
        if (getParams().action == Action.KEEP_ROW || getParams().action == Action.REMOVE_ROW || getParams().action == Action.FLAG) {
            // With no column tested (an empty list, or only the flag column), AND gives true and
            // OR gives false, so KEEP_ROW with AND keeps the row and with OR removes it.
            boolean anyMatch = false;
            boolean allMatch = true;
            for (Column column : columns) {
                // The flag column, when present, is left out so a flag already written to the row
                // is never tested as a match.
                if (flagColumn != null && column.getName().equals(flagColumn.getName())) {
                    continue; // we don't want the flag column to interfere
                }
                boolean match = matchCell(row, column);
                allMatch &= match;
                anyMatch |= match;
            }
            // Example: matches true and false give false under AND and true under OR, so
            // REMOVE_ROW removes the row only under OR.
            boolean doAction = (getParams().booleanMode == BooleanMode.AND) ? allMatch : anyMatch;
            switch(getParams().action) {
                case FLAG:
                    if(doAction) {
                        row.put(flagColumn, 1);
                    };
                    break;
                case DONTCLEAR_CELL:
                case CLEAR_CELL:
                    assert(false);
                    break;
                case REMOVE_ROW:
                    if(doAction) {
                        row.delete();
                    };
                    break;
                case KEEP_ROW:
                    if(!doAction) {
                        row.delete();
                    }
                    break;
            }
        } else {
            // Cell actions: each column is decided and cleared on its own, and booleanMode has no
            // effect.
            for (Column column : columns) {
                boolean match = matchCell(row, column);
                switch(getParams().action) {
                    case FLAG:
                    case REMOVE_ROW:
                    case KEEP_ROW:
                        assert(false);
                        break;
                    case DONTCLEAR_CELL:
                        if(!match) {
                            row.delete(column);
                        }
                        break;
                    case CLEAR_CELL:
                        if(match) {
                            row.delete(column);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    public abstract boolean matchCell(Row row, Column column) throws Exception;

    public static JsonObject selfReport(FilterAndFlagParams parameter) {
        JsonObject obj = AppliesToProcessor.selfReport(parameter);
        obj.remove("flagColumn");
        obj.remove("clearColumn");
        return obj;
    }
    
    public static abstract class FilterAndFlagParams extends AppliesToParams implements StepParams {
        private static final long serialVersionUID = -1L;
        
        public Action action = Action.KEEP_ROW;
        public BooleanMode booleanMode = BooleanMode.AND;
        public String flagColumn;
        
    }
    
    @Override
    public abstract FilterAndFlagParams getParams();
 
}
