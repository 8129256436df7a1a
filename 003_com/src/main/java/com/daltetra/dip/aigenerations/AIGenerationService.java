/*
 * Prepares per-dataset column descriptions for AI features, optionally enriched with sample
 * values. Callers first build a name-to-sample map with getDatasetNameToTWRMap, then pass it to
 * getDatasetsInformation. That method uses the same naming rule to find each sample: the bare name
 * for datasets in projectKey, the full name for others. Datasets with a sample are described from
 * the sample columns that also appear in the schema, with a detected meaning; datasets without one
 * fall back to the schema alone. Either way, at most 50 columns are kept per dataset, and ok
 * reports whether any were found.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIGenerationService {

    @Autowired
    private DataService dataService;

    /**
     * Column description sent to the AI. meaning comes from the sample's detected type and stays
     * null without a sample; columnType is filled only from the schema type.
     */
    public static class AIDatasetSchemaColumnInformation {
        String name;
        String meaning;
        String columnType;
        String columnDescription;
        List<String> sampleValues = new ArrayList<>();

        public AIDatasetSchemaColumnInformation() {
        }

        public AIDatasetSchemaColumnInformation(String name, String meaning, String columnDescription) {
            this(name, meaning, columnDescription, new ArrayList<>());
        }

        public AIDatasetSchemaColumnInformation(String name, String meaning, String columnDescription, List<String> sampleValues) {
            this.name = name;
            this.meaning = meaning;
            this.columnDescription = columnDescription;
            // A null sample list is replaced by an empty one, so the later addAll call never meets
            // null.
            this.sampleValues = sampleValues != null ? sampleValues : new ArrayList<>();
        }
    }

    public static class AIDatasetInformation {
        String name;
        /**
         * ok defaults to true; both builders below set it explicitly from whether any columns were
         * found.
         */
        boolean ok = true;
        List<AIDatasetSchemaColumnInformation> datasetColumns;
    }


    /**
     * Reads a sample of each dataset; datasets whose sample cannot be read are skipped.
     */
    public Map<String, MemScriptRunner.TableWithReport> getDatasetNameToTWRMap(
            AuthCtx owner,
            String projectKey,
            List<Dataset> datasets) {
        Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap = new HashMap<>();
        for (Dataset dataset : datasets) {
            SerializedShakerScript sss = new SerializedShakerScript();
            sss.contextProjectKey = dataset.getProjectKey();
            try {
                // Each dataset is read separately. Any exception only logs a warning and leaves
                // that dataset out of the map, so getDatasetsInformation then describes it from
                // its schema alone.
                MemScriptRunner.TableWithReport twr = dataService.get_NOTRANSACTION(dataset, sss, null, null, false, owner);
                // The key matches the lookup in getDatasetsInformation. For example, a dataset
                // orders in projectKey is keyed orders, while a dataset from another project is
                // keyed by its full name.
                String name = dataset.getProjectKey().equals(projectKey) ? dataset.getName() : dataset.getFullName();
                datasetNameToTWRMap.put(name, twr);
            } catch (Exception e) {
                logger.warn("We were not able to get the sample of the dataset " + dataset.getName(), e);
            }
        }
        return datasetNameToTWRMap;
    }

    public List<AIDatasetInformation> getDatasetsInformation(
            String projectKey,
            List<Dataset> datasets,
            String query,
            Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap
    ) {
        List<AIDatasetInformation> datasetsInformation = new ArrayList<>();
        for (Dataset dataset : datasets) {
            AIDatasetInformation datasetInformation;
            String name = dataset.getProjectKey().equals(projectKey) ? dataset.getName() : dataset.getFullName();
            if (datasetNameToTWRMap.containsKey(name)) {
                datasetInformation = getDatasetInformationWithSampleValues(projectKey, dataset, query, datasetNameToTWRMap.get(name));
            } else {
                datasetInformation = getMinimalAIDatasetInformation(projectKey, dataset);
            }
            datasetsInformation.add(datasetInformation);
        }
        return datasetsInformation;
    }


    private AIDatasetInformation getDatasetInformationWithSampleValues(
            String projectKey,
            Dataset dataset,
            String query,
            MemScriptRunner.TableWithReport twr
    ) {
        SerializedShakerScript sss = new SerializedShakerScript();
        sss.contextProjectKey = dataset.getProjectKey();
        AIDatasetInformation datasetInformation = createBaseAIDatasetInformation(projectKey, dataset);
        // Collectors.toMap throws IllegalStateException if two schema columns share a name.
        Map<String, SchemaColumn> datasetNameToSchemaColumns = dataset.getSchema().columns
                .stream()
                .collect(Collectors.toMap(SchemaColumn::getName, sc -> sc));
        for (Column c : twr.table.columns()) {
            MemColumn mc = (MemColumn) c;
            // The cap is checked before adding, so at most 50 columns are kept. Sample columns
            // absent from the schema are skipped and do not count toward the cap.
            if (datasetInformation.datasetColumns.size() >= 50) {
                break;
            }
            SchemaColumn sc = datasetNameToSchemaColumns.get(mc.getName());
            if (sc == null) {
                continue;
            }
            AIDatasetSchemaColumnInformation datasetColInfo = createBaseColumnInformationWithTwr(sc, twr);
            // Sample values are attached only when the general setting sendSampleValues is on; the
            // query is passed along to the helper that collects them.
            if (ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings.sendSampleValues) {
                datasetColInfo.sampleValues.addAll(AIFeaturesUtil.collectSampleRowValues(twr, mc, AIFeaturesUtil.Feature.AIRECIPE, query));
            }
            datasetInformation.datasetColumns.add(datasetColInfo);
        }
        // A sample whose columns match none of the schema's columns yields ok false.
        datasetInformation.ok = !datasetInformation.datasetColumns.isEmpty();
        return datasetInformation;

    }
    private AIDatasetInformation getMinimalAIDatasetInformation(String projectKey, Dataset dataset) {
        AIDatasetInformation datasetInformation = createBaseAIDatasetInformation(projectKey, dataset);
        List<SchemaColumn> schemaColumns = dataset.getSchema().columns;
        // An empty schema yields ok false with no columns.
        if (schemaColumns.isEmpty()) {
            datasetInformation.ok = false;
            return datasetInformation;
        }
        datasetInformation.ok = true;
        // Schema order is kept, and only the first 50 columns are used.
        for (int i = 0; i < Math.min(schemaColumns.size(), 50); i++) {
            datasetInformation.datasetColumns.add(createBaseColumnInformation(schemaColumns.get(i)));
        }
        return datasetInformation;
    }

    private AIDatasetInformation createBaseAIDatasetInformation(String projectKey, Dataset dataset) {
        AIDatasetInformation datasetInformation = new AIDatasetInformation();
        // The stored name comes from getSmartName relative to projectKey, not from the map key.
        datasetInformation.name = dataset.getSmartName(projectKey);
        datasetInformation.datasetColumns = new ArrayList<>();
        return datasetInformation;
    }

    private AIDatasetSchemaColumnInformation createBaseColumnInformationWithTwr(
            SchemaColumn schemaColumn,
            MemScriptRunner.TableWithReport twr
    ) {
        AIDatasetSchemaColumnInformation columnInformation = createBaseColumnInformation(schemaColumn);
        MemColumn memColumn = null;
        if (schemaColumn != null) {
            // The sample column is looked up again by its schema name; when it is absent, meaning
            // stays null.
            memColumn = twr.table.columns.get(schemaColumn.getName());
        }

        if (memColumn != null) {
            DataTypeMatch dataTypeMatch = memColumn.selectedType;
            // meaning is the id of the type selected for the sample column.
            columnInformation.meaning = dataTypeMatch.type.getMeaningId();
        }
        return columnInformation;
    }

    private AIDatasetSchemaColumnInformation createBaseColumnInformation(
            SchemaColumn schemaColumn
    ) {
        AIDatasetSchemaColumnInformation columnInformation = new AIDatasetSchemaColumnInformation();
        // A null schema column yields an object whose fields are all null.
        if (schemaColumn != null) {
            columnInformation.name = schemaColumn.getName();
            columnInformation.columnType = schemaColumn.getType().getName();
            columnInformation.columnDescription = schemaColumn.comment;
        }
        return columnInformation;
    }

    private static final DKULogger logger = DKULogger.getLogger(AIFlowGenerationService.class);

}
