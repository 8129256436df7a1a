/*
 * Holds the saved state of a data-preparation script: its ordered steps, plus the settings for
 * exploring its output, such as column display and order, coloring, sorting, sampling and analysis
 * metadata. expand() replaces each step with a version whose variables are resolved.
 * expandedDeepCopy() runs expand() on a JSON-based copy, so the original keeps its unresolved
 * steps. DisplayedColumnsSelection.applyColumnOrder replays the user's column movements over the
 * displayed-column list. The code-env collectors walk the steps recursively through groups and
 * return the processor params whose declared class has code-env support.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.transform.ColumnReorder;
import com.daltetra.dip.shaker.processors.udf.MetaWithRemoteCodeEnv;
import com.daltetra.dip.shaker.processors.udf.ParamsWithRemoteCodeEnv;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@UIModel
public class SerializedShakerScript implements SelectableCodeEnvContainer {
    public List<ScriptStep> steps = new ArrayList<>();

    /**
     * Field initializers run before the constructor body, whatever their position in the file, so
     * explorationSampling already exists here; every new script starts with a head-10K exploration
     * sample.
     */
    public SerializedShakerScript() {
        explorationSampling.selection = DatasetSelectionToMemTable.newHead10K();
    }

    public long maxProcessedMemTableBytes = -1; // bytes

    @JSON.FileTransient
    public ShakerOrigin origin;
    @UINullable
    @JSON.FileTransient
    public String contextProjectKey;

    /**
     * Parameters to run full-sample metrics
     */
    @UINullable
    public FullSampleStatisticsConfig fullSampleStatistics;

    /**
     * Table coloring parameters
     */
    public static class TableColoring {
        public ColoringDefinition.TableColoringScheme scheme = ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS;
        public List<String> individualColumns = new ArrayList<>();

        @UINullable
        public List<ColoringDefinition.ColumnRules> individualColumnsRules = new ArrayList<>();

        @UINullable
        public String singleColumn;
        @UINullable
        public String singleValue;

        public ColoringDefinition.ValueColoringMode valueColoringMode = ColoringDefinition.ValueColoringMode.HASH;
        public List<ColoringDefinition.ColoringGroup> coloringGroups = new ArrayList<>();
    }

    public static class TableSorting {
        public String column;
        public boolean ascending;
    }

    public static class DisplayedColumn {
        public String name;
        public boolean d;
    }

    public enum DisplayedColumnsMode {
        ALL,
        SELECT,
    }
    public static class ShakerExplorationSampleSettings {
        public DatasetSelectionToMemTable selection;

        public boolean autoRefreshSample;

        public ShakerExplorationSampleSettings withSelection(DatasetSelectionToMemTable selection) {
            this.selection = selection;
            return this;
        }

        public ShakerExplorationSampleSettings withAutoRefreshSample(boolean autoRefreshSample) {
            this.autoRefreshSample = autoRefreshSample;
            return this;
        }

        public long _refreshTrigger = 0L;
    }
    public static class RefreshableStreamableSelection {
        public StreamableDatasetSelection selection = new StreamableDatasetSelection();
        public boolean autoRefreshSample;
        public long _refreshTrigger = 0L;
    }

    public String getProjectKey(Dataset ds) {
        // A null, empty or whitespace-only contextProjectKey falls back to the dataset's own
        // project key; any other value overrides it.
        if (StringUtils.isBlank(contextProjectKey)) return ds.getProjectKey();
        return contextProjectKey;
    }
    public String getProjectKey(StreamingEndpoint se) {
        if (StringUtils.isBlank(contextProjectKey)) return se.getProjectKey();
        return contextProjectKey;
    }

    /**
     * Resolves variables in every step of the script, replacing each step by its expanded version.
     */
    public void expand(VariablesContext vc) { // TODO: need dataset/study?
        // An index loop is used because each step is replaced in place with set, and its position
        // i is passed to step.expand.
        for (int i = 0; i < steps.size(); i++) {
            ScriptStep step = steps.get(i);
            steps.set(i, step.expand(vc, i));
        }
        // TODO expand sparkSQL/SQL engine step params?
        // TODO: expand explorationSampling a bit?
        // TODO: expand exploreUIParams?
    }

    public static class DisplayedColumnsSelection {
        public DisplayedColumnsMode mode = DisplayedColumnsMode.ALL;
        @UINullable
        public List<DisplayedColumn> list = null;

        public DisplayedColumn getColumn(String colName) {
            // Matching is exact and case-sensitive. With duplicate names, the first entry wins,
            // and a null list gives null just as an unknown name does.
            if (list == null) return null;
            for (DisplayedColumn dc : list) {
                if (dc.name.equals(colName)) {
                    return dc;
                }
            }
            return null;
        }
        public int getColumnIndex(String colName) {
            // Returns -1 both when there is no list and when no entry has that name; callers treat
            // the two cases the same.
            if (list == null) return -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).name.equals(colName)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Applies the column movements in order to the list of displayed columns.
         *
         * @param movements list of column movements to be applied
         */
        public void applyColumnOrder(List<ColumnMovement> movements) {
            // Movements are applied one after another, so each one works on the order left by the
            // previous ones, not on the original order.
            for (ColumnMovement movement : movements) {
                DisplayedColumn movedColumn = getColumn(movement.movedColumn);
                // getColumn also returns null when list is null, so a null list skips every
                // movement before list.remove could be reached.
                if (movedColumn == null) continue; // The moved column might have been deleted, silently skip

                // 1. Remove from the list
                list.remove(movedColumn);

                // 2. Add to the list, at the calculated position
                switch (movement.reorderAction) {
                    case AT_START:
                        list.add(0, movedColumn);
                        break;
                    case BEFORE_COLUMN:
                        if (StringUtils.isBlank(movement.referenceColumn))
                            throw ErrorContext.iae("Other column is mandatory when the new position is set to 'Before another column'.");
                        // The reference index is looked up after the removal. For example, with
                        // [A,B,C] and "move A before C": removing A gives [B,C], C is at index 1,
                        // and inserting there gives [B,A,C]. If the reference names the moved
                        // column itself, it is no longer found and the column goes to the end.
                        int indexReferenceCol = getColumnIndex(movement.referenceColumn);
                        if (indexReferenceCol != -1) {
                            list.add(indexReferenceCol, movedColumn);
                        } else {
                            // The reference column might have been deleted in the meantime. Or renamed. Adding at the end.
                            list.add(movedColumn);
                        }
                        break;
                    case AFTER_COLUMN:
                        if (StringUtils.isBlank(movement.referenceColumn))
                            throw ErrorContext.iae("Other column is mandatory when the new position is set to 'After another column'.");
                        indexReferenceCol = getColumnIndex(movement.referenceColumn);
                        if (indexReferenceCol != -1) {
                            // The same lookup happens after removal, then the column is inserted
                            // one slot further. For example, with [A,B,C] and "move A after B":
                            // removing A gives [B,C], B is at index 0, and inserting at 1 gives
                            // [B,A,C].
                            list.add(indexReferenceCol + 1, movedColumn);
                        } else {
                            // The reference column might have been deleted in the meantime. Or renamed. Adding at the end.
                            list.add(movedColumn);
                        }
                        break;
                    case AT_END:
                        list.add(movedColumn);
                        break;
                    default:
                        // Reached only by a reorder action that has no case above.
                        throw new IllegalStateException("Unhandled reorder action: " + movement.reorderAction);
                }
            }
        }
    }
    public static class ColumnMovement {
        public ColumnReorder.ReorderAction reorderAction;
        public String movedColumn;
        public String referenceColumn;
    }

    public static class FullSampleStatisticsConfig {
        public MetricsEngineDesc.MetricsEngineConfig engineConfig = new MetricsEngineDesc.MetricsEngineConfig();

        public boolean basic = true;
        public boolean countDistinct = true;
        public boolean advanced = true;
        public boolean percentile = false;
        public boolean validity = false;
        public boolean updateOnAnalyzeBoxOpen = false;

        public boolean computeCostFreeMetrics = false;
        public Integer numberTopValues = 10;
    }

    public enum ChartsEngine {
        LINO, SQL, SPARKSQL;

        /**
         * values() returns the constants in declaration order, and List.of makes this list, like
         * the others, immutable.
         */
        public static final List<ChartsEngine> ALL_ENGINES = List.of(values());
        public static final List<ChartsEngine> LINO_ONLY = List.of(LINO);

        public static final List<ChartsEngine> NON_SQL_ENGINES = List.of(LINO);
        public static final List<ChartsEngine> CONFIGURABLE_SAMPLING_ENGINES = List.of(LINO);
    }

    /**
     * columnOrder holds the movements that applyColumnOrder replays onto columnsSelection.list.
     */
    public DisplayedColumnsSelection columnsSelection = new DisplayedColumnsSelection();
    public List<ColumnMovement> columnOrder = Lists.newArrayList();

    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public Map<String, Integer> columnWidthsByName = new HashMap<>();
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public Map<String,Boolean> columnUseScientificNotationByName = new HashMap<>();
    public TableColoring coloring = new TableColoring();
    public List<TableSorting> sorting = Lists.newArrayList();

    @UINullable
    @JSON.FileTransient
    public boolean flagNumericValues = true;

    public Map<String,AnalysisColumnData> analysisColumnData = new HashMap<>();

    @UINullable
    public DataService.ShakerRecipeSchema recipeSchema;

    public ShakerExplorationSampleSettings explorationSampling = new ShakerExplorationSampleSettings();
    public RefreshableStreamableSelection vizSampling = new RefreshableStreamableSelection();

    public JsonObject exploreUIParams = new JsonObject();

    public String globalSearchQuery = "";
    public JsonArray explorationFilters = new JsonArray();

    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public PreviewMode previewMode = PreviewMode.ALL_ROWS;

    public enum ShakerOrigin {
        DATASET_EXPLORE, ANALYSIS, PREPARE_RECIPE, FLOW_PREVIEW,
        SQL_NOTEBOOK,
        /**
         * Variable tile
         */
        APP_EDIT_VARIABLES_TILE,
        ;
    }

    public enum PreviewMode {
        IMPACTED_ONLY, ALL_ROWS;
    }

    public static class AnalysisColumnData {
        public String meaning;
        public String comment;
        public JsonObject customFields;
        public boolean isColumnEdited;
    }


    /**
     * Used only to warn when a step's processor metadata cannot be inspected during code-env
     * collection.
     */
    private static final Logger logger = Logger.getLogger("dip.shaker");


    /**
     * get migrated vizSampling from explorationSampling
     */
    public RefreshableStreamableSelection getExpandedVizSampling() {
        // When a viz selection is set, the same instance is returned, not a copy, so changes made
        // by the caller reach this script.
        if (vizSampling.selection != null) {
            return vizSampling;
        } else {
            // Without a viz selection, the exploration selection is needed to derive one. The
            // constructor always sets it, but deserialization could leave it null.
            assert explorationSampling.selection != null;
            RefreshableStreamableSelection expanded = new RefreshableStreamableSelection();
            // Migrating the explorationSample selection to a Streamable one
            expanded.selection = (StreamableDatasetSelection) JSON.parse(JSON.json(explorationSampling.selection), StreamableDatasetSelection.class);
            // Random sampling with a fixed number of rows is forced onto a memtable in the
            // migrated selection; the other sampling methods keep the parsed flag.
            if (expanded.selection.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB) {
                expanded.selection.useMemTable = true;
            }
            // Only the selection is derived; the auto-refresh flag and refresh trigger still come
            // from the existing vizSampling object.
            expanded.autoRefreshSample = vizSampling.autoRefreshSample;
            expanded._refreshTrigger = vizSampling._refreshTrigger;
            return expanded;
        }
    }

    public SerializedShakerScript deepCopy() {
        // The copy is made by a JSON serialize-and-parse round trip, so the copy's step list and
        // steps are separate objects that can be expanded without touching this script.
        return (SerializedShakerScript) JSON.deepCopy(this);
    }

    public SerializedShakerScript expandedDeepCopy(VariablesContext vc) {
        SerializedShakerScript copy = deepCopy();
        // The copy is expanded after it is made, so the variables are resolved only in the
        // returned script.
        copy.expand(vc);
        return copy;
    }


    @Override
    public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers() {
        // Only the script steps are searched; the sampling, display and UI parameters are not
        // inspected.
        ArrayList<ParamsWithSelectableCodeEnv> users = Lists.newArrayList();
        // TODO: add other objects
        users.addAll(collectCodeEnvUsers(steps));
        return users;
    }

    public static List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers(List<? extends ScriptStep> steps) {
        List<ParamsWithSelectableCodeEnv> users = Lists.newArrayList();
        for (ScriptStep step : steps) {
            // Groups are searched recursively, so processors nested at any depth are found. Step
            // types other than GROUP and PROCESSOR add nothing.
            switch (step.metaType) {
                case GROUP:
                    users.addAll(collectCodeEnvUsers(((GroupScriptStep) step).steps));
                    break;
                case PROCESSOR:
                    ProcessorScriptStep pss = (ProcessorScriptStep) step;

                    // Any exception while looking up the metadata or testing its class is logged,
                    // and only that step is skipped; collection goes on with the remaining steps.
                    try {
                        // Check if the processor has the proper shape
                        ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(pss);
                        // The test uses the processor's declared parameter class, and the cast
                        // below relies on pss.params being an instance of that class.
                        if (ParamsWithSelectableCodeEnv.class.isAssignableFrom(meta.stepParamClass())) {
                            users.add((ParamsWithSelectableCodeEnv) pss.params);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to check if step has a code env (type " + pss.type + ")", e);
                    }
                    break;
                default:
                    break;
            }
        }
        return users;
    }

    /**
     * Follows the same traversal as collectCodeEnvUsers, but pairs each matching step's metadata
     * with its params, so callers get both the processor description and its settings.
     */
    public static List<Pair<MetaWithRemoteCodeEnv, ParamsWithRemoteCodeEnv>> collectRemoteCodeEnvs(List<? extends ScriptStep> steps) {
        List<Pair<MetaWithRemoteCodeEnv, ParamsWithRemoteCodeEnv>> users = Lists.newArrayList();
        for (ScriptStep step : steps) {
            switch (step.metaType) {
                case GROUP:
                    users.addAll(collectRemoteCodeEnvs(((GroupScriptStep) step).steps));
                    break;
                case PROCESSOR:
                    ProcessorScriptStep pss = (ProcessorScriptStep) step;

                    try {
                        // Check if the processor has the proper shape
                        ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(pss);
                        // Only the params class is tested. The cast of meta to
                        // MetaWithRemoteCodeEnv is assumed, and if it fails, the
                        // ClassCastException is caught below, logged, and the step is skipped.
                        if (ParamsWithRemoteCodeEnv.class.isAssignableFrom(meta.stepParamClass())) {
                            users.add(new Pair<>((MetaWithRemoteCodeEnv) meta, (ParamsWithRemoteCodeEnv) pss.params));
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to check if step has a code env (type " + pss.type + ")", e);
                    }
                    break;
                default:
                    break;
            }
        }
        return users;
    }
}
