/*
 * One backend serves the whole class. It is started in @BeforeAll over a static temporary folder,
 * and project P1 gets the people and cities datasets by writing their definitions as files. Most
 * tests add their own dataset to P1 under a fresh name, send a prepare script to a shaker endpoint
 * through call (which follows the started future), and read headers and the initialChunk content,
 * a flat list of cells in row order. Some tests call processor classes directly without the
 * backend.
 */
package com.daltetra.dip.shaker.server.controllers;

import com.daltetra.dip.shaker.processors.join.BlockSearchEngine;
import com.daltetra.dip.shaker.processors.join.MemoryEquiJoiner;
import com.daltetra.dip.shaker.processors.numbers.NumericalFormatConverter;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The prepare editor's sample, computed by the backend in its future kernel (as the README starts both) on a
 * CSV dataset of the test's own. Creating a dataset through the API is refused without a licence, so the
 * dataset's definition is written into the project as its files hold it; the shaker itself is not guarded.
 */
public class ShakerSampleTest {
    @TempDir
    static Path tmp;
    /**
     * Shared by all tests and closed once in stop.
     */
    static BackendProcess backend;

    @BeforeAll
    static void start() throws Exception {
        // Climbs to the first ancestor holding 003_com, as the data quality test does.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        String install = root.resolve("003_com/src/main").toString();
        backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN", install + "/bin/fek",
                "CLASSPATH", System.getProperty("java.class.path")));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // Three rows, all read as strings; Nice has no match in cities and is removed later by the
        // filter step.
        csvDataset(backend, tmp, "people", "name,age,city,joined,lat,lon\nAlice Smith,34,Paris,2025-07-14,48.8566,2.3522\n"
                + "bob jones,28,Lyon,2020-11-28,45.764,4.8357\nCarla Diaz,45,Nice,2019-07-15,43.7102,7.262\n");
        csvDataset(backend, tmp, "cities", "city,country\nParis,FR\nLyon,FR\n");
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers a start that threw before backend was assigned.
        if (backend != null) backend.close();
    }

    /** Writes the CSV under tmp and the definition of a dataset of string columns reading it into project P1 */
    public static void csvDataset(BackendProcess backend, Path tmp, String name, String csv) throws Exception {
        // Each dataset gets its own folder because the definition selects ALL files in it, so
        // datasets never read each other's CSV.
        Path dir = Files.createDirectories(tmp.resolve("data/" + name));
        Files.writeString(dir.resolve(name + ".csv"), csv);
        JsonArray columns = new JsonArray();
        // Column names come from the first line, split on commas; a CSV without a newline makes
        // indexOf return -1 and substring throw.
        for (String c : csv.substring(0, csv.indexOf('\n')).split(",")) {
            JsonObject col = new JsonObject();
            col.addProperty("name", c);
            col.addProperty("type", "string");
            columns.add(col);
        }
        String def = "{\"projectKey\":\"P1\",\"name\":\"" + name + "\",\"type\":\"Filesystem\",\"managed\":false,"
                + "\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + dir + "\",\"filesSelectionRules\":{\"mode\":\"ALL\"}},"
                + "\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\","
                + "\"quoteChar\":\"\\\"\",\"parseHeaderRow\":true},\"schema\":{\"columns\":" + columns + "}}";
        // Written under the backend's dipHome, where project P1's config lives.
        Path datasets = Files.createDirectories(backend.dipHome.resolve("config/projects/P1/datasets"));
        Files.writeString(datasets.resolve(name + ".json"), def);
    }

    /** Posts a form and follows the future it starts until it has a result */
    public static JsonObject call(BackendProcess backend, String path, String... kv) throws Exception {
        // Arguments alternate between key and value; only values are URL-encoded, and an odd count
        // makes kv[i + 1] throw.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        JsonObject j = JsonParser.parseString(backend.post(path, form.toString()).body()).getAsJsonObject();
        // Polls at most 300 times, a second apart, only while the answer has a jobId and hasResult
        // is false; an immediate answer without a jobId skips the loop.
        for (int i = 0; i < 300 && j.has("jobId") && !j.get("hasResult").getAsBoolean(); i++) {
            Thread.sleep(1000);
            j = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + j.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        // The last answer is shown when no result arrived.
        assertTrue(j.has("result"), j.toString());
        return j.getAsJsonObject("result");
    }

    /**
     * Builds an unnamed processor step from its type and params JSON.
     */
    static String step(String type, String params) {
        return "{\"metaType\":\"PROCESSOR\",\"type\":\"" + type + "\",\"params\":" + params + "}";
    }

    @Test
    void processorsOfEachFamilyComputeTheSample() throws Exception {
        // Steps run in order, and each reads columns made by earlier ones: the split works on the
        // upper-cased name, the holidays step on the parsed day, the fold on name_0 and name_1.
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[" + String.join(",",
                step("StringTransformer", "{\"columns\":[\"name\"],\"mode\":\"TO_UPPER\"}"),
                step("ColumnSplitter", "{\"inCol\":\"name\",\"separator\":\" \",\"outColPrefix\":\"name_\"}"),
                step("DateParser", "{\"columns\":[\"joined\"],\"outCol\":\"day\",\"formats\":[\"yyyy-MM-dd\"]}"),
                step("HolidaysComputer", "{\"inCol\":\"day\",\"outColPrefix\":\"h_\",\"calendar_id\":\"FR\",\"flagBankHolidays\":true,\"flagWeekends\":true}"),
                step("GeoPointCreator", "{\"out_column\":\"point\",\"lat_column\":\"lat\",\"lon_column\":\"lon\"}"),
                step("CreateColumnWithGREL", "{\"column\":\"tag\",\"expression\":\"if(age > 30, concat(city, '+'), city)\"}"),
                step("RoundProcessor", "{\"columns\":[\"lat\"],\"places\":1}"),
                step("FlagOnValue", "{\"columns\":[\"city\"],\"values\":[\"Paris\"],\"action\":\"FLAG\",\"flagColumn\":\"paris\"}"),
                step("FilterOnValue", "{\"columns\":[\"city\"],\"values\":[\"Nice\"],\"action\":\"REMOVE_ROW\"}"),
                step("MemoryEquiJoiner", "{\"leftCol\":\"city\",\"rightInput\":\"cities\",\"rightCol\":\"city\",\"copyColumns\":[\"country\"]}"),
                step("MultiColumnFold", "{\"columns\":[\"name_0\",\"name_1\"],\"foldNameColumn\":\"part\",\"foldValueColumn\":\"word\"}"))
                + "]}";
        // An empty requestedSampleId is sent as the sample id.
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "people", "data", script, "requestedSampleId", "");
        List<String> names = new ArrayList<>();
        for (JsonElement h : table.getAsJsonArray("headers")) names.add(h.getAsJsonObject().get("name").getAsString());
        JsonArray cells = table.getAsJsonObject("initialChunk").getAsJsonArray("content");
        // 3 rows minus Nice leaves 2, and folding each into 2 gives 4; the cell count divided by
        // the column count is the row count.
        assertEquals(4, cells.size() / names.size(), "Nice filtered out, two rows folded in two");
        // The first names.size() cells form Alice's first folded row.
        JsonArray first = new JsonArray();
        for (int i = 0; i < names.size(); i++) first.add(cells.get(i));
        // Alice is 34 > 30, so tag is "Paris+"; 48.8566 rounded to one place is 48.9; the point
        // lists longitude before latitude.
        Map<String, String> expected = Map.of("name", "ALICE SMITH", "part", "name_0", "word", "ALICE", "h_bank", "true",
                "point", "POINT(2.3522 48.8566)", "tag", "Paris+", "lat", "48.9", "paris", "1", "country", "FR");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            assertEquals(e.getValue(), first.get(names.indexOf(e.getKey())).getAsString(), e.getKey() + " in " + names + first);
        }
        // 2025-07-14 is a bank holiday in the install's holidays database; 2020-11-28 was a Saturday
        assertEquals("true", cells.get(2 * names.size() + names.indexOf("h_weekend")).getAsString());
    }

    /** A substring's replacement is written as it is: a dollar sign in it is no group reference */
    @Test
    void aSubstringIsReplacedByADollarSign() throws Exception {
        csvDataset(backend, tmp, "prices", "item,price\npen,3 USD\nbook,12 USD\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[" + step("FindReplace",
                "{\"appliesTo\":\"SINGLE_COLUMN\",\"columns\":[\"price\"],\"matching\":\"SUBSTRING\",\"normalization\":\"EXACT\","
                + "\"mapping\":[{\"from\":\"USD\",\"to\":\"$\"}]}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "prices", "data", script, "requestedSampleId", "");
        JsonArray cells = table.getAsJsonObject("initialChunk").getAsJsonArray("content");
        // Each "USD" becomes a literal "$", read row by row as item then price.
        assertEquals("[\"pen\",\"3 $\",\"book\",\"12 $\"]", cells.toString());
    }

    /** A fuzzy join whose other dataset has no rows finds no match, instead of aborting */
    @Test
    void aFuzzyJoinOnAnEmptyDatasetFindsNoMatch() throws Exception {
        // A fuzzy engine with a Levenshtein bound of 3 is built.
        MemoryEquiJoiner.Parameter param = new MemoryEquiJoiner.Parameter();
        param.fuzzy = true;
        param.maxLevenshtein = 3;
        BlockSearchEngine engine = new BlockSearchEngine(param);
        // endPopulating is called with no entry added, so the search runs on an empty index.
        engine.endPopulating();
        assertNull(engine.search("Paris"));
    }

    /** As its help shows, a pivot's result holds the index and a column per label, not the labels and values columns */
    @Test
    void aPivotKeepsNoLabelsOrValuesColumn() throws Exception {
        // A has two labels and B one, so the pivot has Revenue and Margin columns.
        csvDataset(backend, tmp, "results", "company,type,value\nA,Revenue,42\nA,Margin,9\nB,Revenue,137\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[" + step("Pivot",
                "{\"indexColumn\":\"company\",\"labelsColumn\":\"type\",\"valuesColumn\":\"value\"}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "results", "data", script, "requestedSampleId", "");
        Set<String> names = new HashSet<>();
        for (JsonElement h : table.getAsJsonArray("headers")) names.add(h.getAsJsonObject().get("name").getAsString());
        // Compared as a set, so column order is not checked.
        assertEquals(Set.of("company", "Revenue", "Margin"), names);
    }

    /** Translating in place through a meaning's mapping keeps a value that the mapping does not list */
    @Test
    void anUnmappedValueIsKeptByAnInPlaceTranslation() throws Exception {
        // The meaning maps only FR; it is created through the API before the dataset reads it.
        assertEquals(200, backend.post("api/meanings/udm/create", "userDefinedMeaning=" + URLEncoder.encode(
                "{\"id\":\"country_names\",\"label\":\"Countries\",\"type\":\"VALUES_MAPPING\","
                + "\"mappings\":[{\"from\":\"FR\",\"to\":{\"value\":\"France\"}}]}", StandardCharsets.UTF_8)).statusCode());
        csvDataset(backend, tmp, "origins", "city,country\nParis,FR\nRome,IT\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[" + step("MeaningTranslate",
                "{\"appliesTo\":\"SINGLE_COLUMN\",\"columns\":[\"country\"],\"meaningId\":\"country_names\"}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "origins", "data", script, "requestedSampleId", "");
        // FR becomes France, while IT, absent from the mapping, stays IT.
        assertEquals("[\"Paris\",\"France\",\"Rome\",\"IT\"]", table.getAsJsonObject("initialChunk").getAsJsonArray("content").toString());
    }

    /** A negative number without integer digits keeps its leading zero in another format */
    @Test
    void aNegativeFractionIsFormattedWithItsLeadingZero() {
        // Format FR writes a comma as the decimal mark.
        assertEquals("-0,5", NumericalFormatConverter.Format.FR.format("-.5"));
    }

    /** A complete value's replacement is written as it is: a backslash in it is not doubled */
    @Test
    void aCompleteValueIsReplacedByAPathWithABackslash() throws Exception {
        csvDataset(backend, tmp, "folders", "name,dir\nscratch,tmp\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[" + step("FindReplace",
                "{\"appliesTo\":\"SINGLE_COLUMN\",\"columns\":[\"dir\"],\"matching\":\"FULL_STRING\",\"normalization\":\"EXACT\","
                + "\"mapping\":[{\"from\":\"tmp\",\"to\":\"C:\\\\temp\"}]}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "folders", "data", script, "requestedSampleId", "");
        JsonArray cells = table.getAsJsonObject("initialChunk").getAsJsonArray("content");
        // cells.toString escapes the single backslash again, so the value holds exactly one.
        assertEquals("[\"scratch\",\"C:\\\\temp\"]", cells.toString());
    }

    /** As its help says, flattening does nothing to a cell that holds a top-level array */
    @Test
    void aTopLevelArrayIsNotFlattened() throws Exception {
        // The cell is quoted so the comma inside the array is not a separator.
        csvDataset(backend, tmp, "lists", "tags\n\"[1, 2]\"\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":["
                + step("JSONFlattener", "{\"inCol\":\"tags\",\"maxDepth\":10}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "lists", "data", script, "requestedSampleId", "");
        JsonArray cells = table.getAsJsonObject("initialChunk").getAsJsonArray("content");
        assertEquals("[\"[1, 2]\"]", cells.toString());
    }

    /** Decoding gives back what encoding made, also where an accent is followed by letters that are hex digits */
    @Test
    void anEncodedAccentBeforeHexLettersIsDecoded() throws Exception {
        String encoded = StringTransformation.UNICODE_ENCODE.transform("d\u00e9cade", null);
        assertEquals("d\\u00e9cade", encoded);
        assertEquals("d\u00e9cade", StringTransformation.UNICODE_DECODE.transform(encoded, null));
    }

    /** A sort on a column that the table lacks is skipped, and the sort after it keeps its own direction */
    @Test
    void aSortAfterOneOnAMissingColumnKeepsItsDirection() throws Exception {
        // There are no steps, only the sorting; the column "gone" does not exist, and age
        // ascending over 34, 28 and 45 puts bob first.
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[],\"sorting\":["
                + "{\"column\":\"gone\",\"ascending\":false},{\"column\":\"age\",\"ascending\":true}]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "people", "data", script, "requestedSampleId", "");
        List<String> names = new ArrayList<>();
        for (JsonElement h : table.getAsJsonArray("headers")) names.add(h.getAsJsonObject().get("name").getAsString());
        JsonArray cells = table.getAsJsonObject("initialChunk").getAsJsonArray("content");
        // The first row's name cell, found by its header index.
        assertEquals("bob jones", cells.get(names.indexOf("name")).getAsString(), cells.toString());
    }

    /** An area keeps its power when normalized: square kilometres become square metres */
    @Test
    void anAreaIsNormalizedToSquareMetres() throws Exception {
        csvDataset(backend, tmp, "parks", "park,area\nmain,3 km2\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":["
                + step("MeasureNormalize", "{\"column\":\"area\"}") + "]}";
        JsonObject table = call(backend, "api/shaker/refresh-table", "contextProjectKey", "P1", "projectKey", "P1",
                "datasetName", "parks", "data", script, "requestedSampleId", "");
        // 3 km2 is 3 × 1000² = 3000000 m2.
        assertEquals("[\"main\",\"3000000.0m2\"]", table.getAsJsonObject("initialChunk").getAsJsonArray("content").toString());
    }

    /** Dates split by dots, with a one-digit month, are recognized */
    @Test
    void aDottedDateFormatIsGuessed() throws Exception {
        // The values use one-digit months and days split by dots.
        csvDataset(backend, tmp, "visits", "day\n28.4.2013\n3.5.2013\n");
        String script = "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[]}";
        // This endpoint answers at once, so its body is parsed without following a future.
        JsonObject res = JsonParser.parseString(backend.post("api/shaker/smart-date-guess", "contextProjectKey=P1&projectKey=P1"
                + "&datasetName=visits&column=day&requestedSampleId=&data=" + URLEncoder.encode(script, StandardCharsets.UTF_8)).body()).getAsJsonObject();
        List<String> formats = new ArrayList<>();
        for (JsonElement f : res.getAsJsonArray("formats")) formats.add(f.getAsJsonObject().get("format").getAsString());
        assertTrue(formats.contains("dd.MM.yyyy"), res.toString());
    }

    @Test
    void aFormulaWithASyntaxErrorAnswersItsError() throws Exception {
        // The expression lacks its closing parenthesis; the step, sub-step and depth all point at
        // the start of an empty script.
        JsonObject res = call(backend, "api/shaker/validate-expression", "projectKey", "P1", "datasetProjectKey", "P1",
                "datasetName", "people", "data", "{\"origin\":\"DATASET_EXPLORE\",\"contextProjectKey\":\"P1\",\"steps\":[]}",
                "expression", "concat(city, 'x'", "requestedSampleId", "", "stepId", "0", "subStepId", "0", "stepDepth", "0",
                "avoidRepeatingFormulaInError", "false");
        // A parse failure comes back as ok false with a message instead of an error status.
        assertFalse(res.get("ok").getAsBoolean());
        assertTrue(res.get("message").getAsString().contains("Expected ')'"), res.toString());
    }

    @Test
    void theProcessorsReferenceIsListed() throws Exception {
        // Asks for the English processor library.
        JsonObject lib = JsonParser.parseString(backend.get("api/shaker/get-processors-library?lang=en").body()).getAsJsonObject();
        List<String> types = new ArrayList<>();
        for (JsonElement p : lib.getAsJsonArray("processors")) types.add(p.getAsJsonObject().get("type").getAsString());
        // SplitFold is expected even though no test here runs it.
        assertTrue(types.containsAll(List.of("StringTransformer", "CreateColumnWithGREL", "HolidaysComputer", "GeoPointCreator", "SplitFold")), types.toString());
    }
}
