/*
 * Reads and writes what-if scenarios for each timeseries, stored under a model's
 * "interactive-scoring-analysis" folder. InteractiveScenarioFolder is built from a model folder
 * and resolved preprocessing params. It takes the date and external-feature columns from feature
 * roles and loads identifiers_mapping.json, which maps each timeseries identifier to a subfolder
 * name. Each subfolder holds scenarios_metadata.json (scenario id to name and color),
 * tab-separated scenario-<id>.csv files and scenario-forecasts-<id>.json.gz files. Reads walk the
 * scenario ids listed in the metadata and fill a TimeseriesInteractiveScoringScenarios. Updates
 * rewrite the CSVs; delete and rename rewrite the metadata.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.input.formats.vendor.opencsv.CSVReader;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@UIModel
public class TimeseriesInteractiveScoringScenarios {

    /**
     * Column-oriented scenario: the dates list sets row order, and each feature list is read by
     * the same row index.
     */
    public static class TimeseriesScenarioData {
        public List<String> dates;
        public Map<String, List<String>> externalFeatures; // Feature name to value list

        public TimeseriesScenarioData() {
            this.dates = new ArrayList<>();
            this.externalFeatures = new HashMap<>();
        }

        /**
         * Quotes every cell, doubles any embedded double quote, joins cells with a tab and ends
         * the row with a newline; cells a"b and c become "a""b" and "c" separated by a tab.
         */
        private String rowToString(List<String> row) {
            return row.stream().map(s -> "\"" + s.replace("\"", "\"\"") + "\"").collect(Collectors.joining("\t")) + "\n";
        }

        public void writeToCSV(File scenarioFile, String dateColumn) throws IOException {
            StringBuilder sb = new StringBuilder();
            // write header
            List<String> header = new ArrayList<>();
            header.add(dateColumn);
            // Header order follows the HashMap key order, and the row loop below walks the same
            // keySet, so header and values line up; the reader matches columns by name, so this
            // order does not matter when reading back.
            header.addAll(externalFeatures.keySet());
            sb.append(rowToString(header));

            // Row count comes from dates alone: a feature whose list is missing or shorter gets
            // empty cells, and extra values are dropped. With 3 dates and a feature holding 2
            // values, row 3 gets "" for that feature.
            for (int i = 0; i < dates.size(); i++) {
                List<String> row = new ArrayList<>();
                row.add(dates.get(i)); // add date to row
                for (String featCol : externalFeatures.keySet()) {
                    List<String> values = externalFeatures.get(featCol);
                    row.add(values != null && i < values.size() ? values.get(i) : "");
                }
                sb.append(rowToString(row));
            }
            // The whole file is built in memory and written in a single call, replacing any
            // earlier content.
            DKUFileUtils.writeFileUTF8(scenarioFile, sb.toString());
        }
    }

    public static class InteractiveScenarioFolder {

        private final File folder;
        /**
         * Loaded once in the constructor; identifiers added on disk later are not seen by this
         * instance.
         */
        private final Map<String, String> identifiersMapping;
        private final TimeseriesInteractiveScoringColumnInfo columnInfo;

        private static record TimeseriesInteractiveScoringColumnInfo(
            String dateColumn,
            List<String> identifierColumns,
            List<String> externalFeatureColumns
        ) {

            /**
             * Only TIME, TIMESERIES_IDENTIFIER and INPUT roles are kept, and other roles are
             * ignored. If several features have role TIME, the last one iterated wins; if none has
             * it, dateColumn stays null.
             */
            private static TimeseriesInteractiveScoringColumnInfo extractTimeseriesColumnInfo(ResolvedPreprocessingParams params) {
                Map<String, FeaturePreprocessingParams> features = params.per_feature;

                String dateColumn = null;
                List<String> identifierColumns = new ArrayList<>();
                List<String> externalFeatureColumns = new ArrayList<>();

                for (Map.Entry<String, FeaturePreprocessingParams> entry : features.entrySet()) {
                    String featureName = entry.getKey();
                    FeaturePreprocessingParams.Role role = entry.getValue().role;
                    switch (role) {
                        case TIME -> dateColumn = featureName;
                        case TIMESERIES_IDENTIFIER -> identifierColumns.add(featureName);
                        case INPUT -> externalFeatureColumns.add(featureName);
                    }
                }
                return new TimeseriesInteractiveScoringColumnInfo(dateColumn, identifierColumns, externalFeatureColumns);
            }

        }

        /**
         * Column info is derived first, then the folder and the mapping file are checked; either
         * one missing throws IOException, so an instance only exists when identifiers_mapping.json
         * was present at construction.
         */
        public InteractiveScenarioFolder(File modelFolder, ResolvedPreprocessingParams params) throws IOException {
            this.columnInfo = TimeseriesInteractiveScoringColumnInfo.extractTimeseriesColumnInfo(params);

            File interactiveScoringFolder = DKUFileUtils.getWithin(modelFolder, "interactive-scoring-analysis");
            if (!interactiveScoringFolder.exists())
                throw new IOException("interactive-scoring-analysis folder does not exist");
            this.folder = interactiveScoringFolder;

            File mappingFile = DKUFileUtils.getWithinFollowLink(folder, "identifiers_mapping.json");
            if (!mappingFile.exists())
                throw new IOException("identifiers_mapping.json does not exist in interactive-scoring-analysis folder. "
                    + "Updating/Reading scenarios won't be available until scenarios are created");

            // The anonymous subclass keeps the generic type Map<String, String> at runtime so Gson
            // can parse into it.
            TypeToken<Map<String, String>> mapTypeToken = new TypeToken<>() {
            };
            this.identifiersMapping = JSON.parse(DKUFileUtils.readWithAutoDecompress(mappingFile), mapTypeToken);
        }

        /**
         * Returns empty when the identifier is not mapped or its metadata lists no scenario ids.
         * Otherwise, each id from the metadata names is read from its CSV, and a file that is
         * absent, empty or missing an expected column is skipped with a warning. The result can
         * therefore be present but hold no scenarios when every file was skipped.
         */
        public Optional<TimeseriesInteractiveScoringScenarios> getIdentifierScenarios(String timeseriesIdentifier) throws IOException {
            TimeseriesInteractiveScoringScenarios result = new TimeseriesInteractiveScoringScenarios();

            if (!identifiersMapping.containsKey(timeseriesIdentifier)) {
                logger.info("No scenarios for timeseries identifier " + timeseriesIdentifier);
                return Optional.empty();
            }

            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);
            // parse scenarios metadata json
            TimeseriesScenariosMetadata tsIdentifierMetadata = ModelLikeId.parseJsonFile(
                DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenarios_metadata.json"), TimeseriesScenariosMetadata.class
            );
            // Metadata is attached before any CSV is read, so a result keeps the names and colors
            // even for scenarios whose files were skipped.
            result.metadata = tsIdentifierMetadata;

            // parse scenario csv files
            Set<String> scenarioIds = result.metadata.names.keySet();
            if (scenarioIds.isEmpty()) {
                logger.info("No scenarios for timeseries identifier " + timeseriesIdentifier);
                return Optional.empty();
            }

            // Only ids listed in the metadata are read; a CSV on disk with no metadata entry is
            // never loaded.
            for (String scenarioId : scenarioIds) {
                File scenarioFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenario-" + scenarioId + ".csv");
                if (!scenarioFile.exists()) {
                    logger.warn("scenario file " + identifierHash + "/scenario-" + scenarioId + ".csv does not exist in interactive-scoring-analysis folder for identifier " + timeseriesIdentifier);
                    continue;
                }
                // Each continue below leaves the try-with-resources block, so the reader is closed
                // before the next scenario.
                try (CSVReader reader = new CSVReader(new InputStreamReader(DKUFileUtils.readWithAutoDecompress(scenarioFile), StandardCharsets.UTF_8), '\t')) {

                String[] header = reader.readNext();
                if (header == null) {
                    logger.warn("Empty scenario file " + identifierHash + "/scenario-" + scenarioId + ".csv in interactive-scoring-analysis folder for identifier " + timeseriesIdentifier);
                    continue;
                }
                // header to index in header map
                Map<String, Integer> headerMapping = new HashMap<>();
                for (int i = 0; i < header.length; i++) {
                    headerMapping.put(header[i], i);
                }

                // check if file columns are as expected
                if (!headerMapping.containsKey(columnInfo.dateColumn)) {
                    logger.warn("Date column " + columnInfo.dateColumn + " not found in scenario file " + identifierHash + "/scenario-" + scenarioId + ".csv in interactive-scoring-analysis folder for identifier " + timeseriesIdentifier);
                    continue;
                }
                // Every external feature column must be present; extra columns in the file are
                // ignored.
                if (columnInfo.externalFeatureColumns.stream().anyMatch(c -> !headerMapping.containsKey(c))) {
                    logger.warn("One of external feature columns " + columnInfo.externalFeatureColumns + " not found in scenario file " + identifierHash + "/scenario-" + scenarioId + ".csv in interactive-scoring-analysis folder for identifier " + timeseriesIdentifier);
                    continue;
                }

                try {
                    String[] row;
                    while ((row = reader.readNext()) != null) {
                        // The entry is created on the first data row, so a file with a valid
                        // header but no rows adds no scenario. Rows parsed before an exception
                        // stay in the result, leaving that scenario partly filled.
                        TimeseriesScenarioData scenarioData = result.scenarios.computeIfAbsent(scenarioId, k -> new TimeseriesScenarioData());
                        scenarioData.dates.add(row[headerMapping.get(columnInfo.dateColumn)]);
                        for (String featCol : columnInfo.externalFeatureColumns) {
                            // A row shorter than the header throws ArrayIndexOutOfBoundsException
                            // here, which the catch below absorbs.
                            String val = row[headerMapping.get(featCol)];
                            scenarioData.externalFeatures.computeIfAbsent(featCol, k -> new ArrayList<>()).add(val);
                        }
                    }
                } catch (Exception e) {
                    // a malformed row stops parsing of this scenario file
                    logger.warn("Exception while parsing scenarios for identifier " + timeseriesIdentifier + ": " + e.getMessage());
                }
                }
            }
            return Optional.of(result);
        }

        /**
         * Walks every mapped identifier and leaves out those with no scenarios. An IOException for
         * any identifier ends the whole call.
         */
        public Map<String, TimeseriesInteractiveScoringScenarios> parseScenarios() throws IOException {
            Map<String, TimeseriesInteractiveScoringScenarios> result = new HashMap<>();
            for (Map.Entry<String, String> entry : identifiersMapping.entrySet()) {
                Optional<TimeseriesInteractiveScoringScenarios> identifierScoringScenarios = getIdentifierScenarios(entry.getKey());
                if (identifierScoringScenarios.isPresent()) {
                    result.put(entry.getKey(), identifierScoringScenarios.get());
                }
            }
            return result;
        }

        /**
         * Writes only the CSVs for the given scenario ids and does not touch
         * scenarios_metadata.json, so an id absent from the metadata is not read back by
         * getIdentifierScenarios. The date column header comes from columnInfo.
         */
        public void updateTimeseriesScenarios(String timeseriesIdentifier, TimeseriesInteractiveScoringScenarios perTimeseriesScenarios) throws IOException {
            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            if (identifierHash == null)
                throw new IOException("No hash found in mapping for identifier: " + timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);

            // write scenario csv files
            for (Map.Entry<String, TimeseriesScenarioData> scenarioEntry : perTimeseriesScenarios.scenarios.entrySet()) {
                File scenarioFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenario-" + scenarioEntry.getKey() + ".csv");
                TimeseriesScenarioData scenarioData = scenarioEntry.getValue();
                scenarioData.writeToCSV(scenarioFile, columnInfo.dateColumn);
                logger.info("Updated scenario " + scenarioEntry.getKey() + "to scenario-" + scenarioEntry.getKey() + ".csv");
            }
        }

        public void deleteScenario(String timeseriesIdentifier, String scenarioId) throws IOException {
            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            if (identifierHash == null)
                throw new IOException("No hash found in mapping for identifier: " + timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);

            // Files to delete:
            // 1. scenario-<scenarioId>.csv
            // 2. scenarios_metadata.json (remove entry)
            // 3. scenario-forecasts-<scenarioId>.json.gz
            File scenarioFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenario-" + scenarioId + ".csv");
            File metadataFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenarios_metadata.json");
            File scenarioForecastsFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenario-forecasts-" + scenarioId + ".json.gz");

            // Update metadata json to remove scenario
            TimeseriesScenariosMetadata tsIdentifiersMetadata = ModelLikeId.parseJsonFile(metadataFile, TimeseriesScenariosMetadata.class);
            // Removing an id that is not present leaves both maps unchanged, but the file is still
            // rewritten.
            tsIdentifiersMetadata.names.remove(scenarioId);
            tsIdentifiersMetadata.colors.remove(scenarioId);

            // write metadata json back in pretty format
            DKUFileUtils.writeFileUTF8(metadataFile, JSON.prettyAsFile(tsIdentifiersMetadata));

            // Files are deleted only after the metadata no longer lists the scenario.
            DKUFileUtils.delete(scenarioForecastsFile);
            DKUFileUtils.delete(scenarioFile);
        }

        /**
         * Unlike the per-identifier overload, this one throws for an unmapped identifier; a
         * missing forecasts file yields empty.
         */
        public Optional<TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts.ScenarioForecasts> getScenarioForecasts(
            String timeseriesIdentifier,
            String scenarioId
        ) throws IOException {
            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            if (identifierHash == null)
                throw new IOException("No hash found in mapping for identifier: " + timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);
            File scenarioForecastsFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenario-forecasts-" + scenarioId + ".json.gz");
            if (!scenarioForecastsFile.exists()) return Optional.empty();

            TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts.ScenarioForecasts result = ModelLikeId.parsePossiblyCompressedJsonFile(
                scenarioForecastsFile, TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts.ScenarioForecasts.class
            );
            return Optional.of(result);
        }

        /**
         * An unmapped identifier or empty metadata yields an empty DTO instead of an error.
         * Scenarios without a forecasts file are simply absent from perScenarios.
         */
        public TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts getScenarioForecasts(
            String timeseriesIdentifier
        ) throws IOException {
            TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts result = new TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts();

            if (!identifiersMapping.containsKey(timeseriesIdentifier)) {
                logger.info("No scenarios for timeseries identifier " + timeseriesIdentifier);
                return result; // Return empty dto
            }

            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);
            // parse scenarios metadata json to get all the scenario ids
            TimeseriesScenariosMetadata tsIdentifierMetadata = ModelLikeId.parseJsonFile(
                DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenarios_metadata.json"), TimeseriesScenariosMetadata.class
            );
            // parse scenario forecasts compressed json files
            Set<String> scenarioIds = tsIdentifierMetadata.names.keySet();
            if (scenarioIds.isEmpty()) {
                logger.info("No scenarios for timeseries identifier " + timeseriesIdentifier);
                return result; // return empty dto
            }

            for (String scenarioId : scenarioIds) {
                Optional<TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts.ScenarioForecasts> scenarioForecasts = this.getScenarioForecasts(timeseriesIdentifier, scenarioId);
                if (scenarioForecasts.isPresent()) {
                    result.perScenarios.put(scenarioId, scenarioForecasts.get());
                }
            }
            return result;
        }

        /**
         * The id must exist and the new name must not be used by any scenario, including this one:
         * with names {s1: "Base"}, renaming s1 to "Base" throws. Only the name changes, and the
         * color and files stay as they are.
         */
        public void renameScenario(String timeseriesIdentifier, String scenarioId, String newScenarioName) throws IOException {

            String identifierHash = identifiersMapping.get(timeseriesIdentifier);
            if (identifierHash == null)
                throw new IOException("No hash found in mapping for identifier: " + timeseriesIdentifier);
            File identifierScenariosFolder = DKUFileUtils.getWithin(folder, identifierHash);

            File metadataFile = DKUFileUtils.getWithinFollowLink(identifierScenariosFolder, "scenarios_metadata.json");

            // Update metadata json to rename scenario
            TimeseriesScenariosMetadata tsIdentifiersMetadata = ModelLikeId.parseJsonFile(metadataFile, TimeseriesScenariosMetadata.class);

            if (!tsIdentifiersMetadata.names.containsKey(scenarioId)) {
                throw new IOException("No scenario '" + scenarioId + "' exists.");
            }

            if (tsIdentifiersMetadata.names.containsValue(newScenarioName)) {
                throw new IOException("A scenario with the name '" + newScenarioName + "' already exists.");
            }
            tsIdentifiersMetadata.names.put(scenarioId, newScenarioName);

            // write metadata json back in pretty format
            DKUFileUtils.writeFileUTF8(metadataFile, JSON.prettyAsFile(tsIdentifiersMetadata));
        }

    }

    /**
     * Keyed by scenario id, the same id used in the CSV file names and the metadata maps.
     */
    public Map<String, TimeseriesScenarioData> scenarios;
    public TimeseriesScenariosMetadata metadata;

    /**
     * metadata is left null until getIdentifierScenarios sets it.
     */
    public TimeseriesInteractiveScoringScenarios() {
        this.scenarios = new HashMap<>();
    }

    /**
     * Static, so the nested folder class shares it without an outer instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.analysis.ml.timeseries.interactive-scoring");

}
