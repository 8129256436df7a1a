/*
 * Starts one backend process for the whole class, creates project P1 and an admin API key, then
 * writes the flow as files under the project's config folder. The flow has input datasets over CSV
 * files in a temporary folder, managed output datasets, recipe definitions with payloads,
 * scenarios that build their targets recursively, managed folders and PostgreSQL tables in a newly
 * created database. Each test runs one scenario through runScenario, which polls the last-jobs
 * list until a new scenario job is DONE or FAILED. It then checks output rows read from managed
 * dataset files, from the database, from the public API or from job logs.
 */
package com.daltetra.dip.dataflow.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Visual recipes built by the backend's job kernel, as a scenario run by hand builds them, with their output
 * rows checked. Without a licence the UI cannot create datasets, recipes or scenarios, so the flow is the
 * project's config files (recipe definition and payload), written in the data dir once the project is created; the
 * project's variables, and a recipe created with its output dataset, are set with an API key through the public API. Needs
 * PostgreSQL on 127.0.0.1:5432 (postgres/postgres), where it makes its database visual_recipes.
 */
public class VisualRecipesJobTest {
    /**
     * Static temporary folders are shared by every test in the class: one is the backend's data
     * dir and one holds the raw CSV inputs.
     */
    @TempDir
    static Path dipHome;
    @TempDir
    static Path data;
    static BackendProcess backend;
    static HttpServer http;
    static Path project;
    /**
     * The admin API key used for the public API calls.
     */
    static String key;

    /**
     * The sales schema, reused by every output that keeps the input's four columns.
     */
    static final String SALES = cols("region:string", "product:string", "qty:bigint", "price:double");

    @BeforeAll
    static void backendAndFlow() throws Exception {
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        bin = bin.resolve("003_com/src/main/bin");
        // The backend gets the jek launcher and the test JVM's own class path through its
        // environment.
        backend = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", bin.resolve("jek").toString(), "CLASSPATH", System.getProperty("java.class.path")));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // The new key is read from the JSON answer's key field.
        key = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key", "key=" + URLEncoder.encode("{\"label\":\"recipes\","
                + "\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body()).getAsJsonObject().get("key").getAsString();
        // factor=2 and tag=vip are the values expanded by the prepare_vars and prepare_case
        // recipes.
        assertEquals(200, backend.publicApi(key, "PUT", "projects/P1/variables/", "{\"standard\":{\"factor\":2,\"tag\":\"vip\"},\"local\":{}}").statusCode());
        Files.createDirectories(data.resolve("sales"));
        Files.createDirectories(data.resolve("colors"));
        Files.writeString(data.resolve("sales/sales.csv"), "region,product,qty,price\nnorth,apple,3,1.5\nnorth,pear,5,2.0\nsouth,apple,2,1.5\nsouth,apple,4,1.5\n");
        // kiwi has no sale, and peer is one edit from pear; the join tests rely on both.
        Files.writeString(data.resolve("colors/colors.csv"), "product,color\napple,red\nkiwi,green\npeer,yellow\n");
        Files.createDirectories(data.resolve("stores"));
        Files.createDirectories(data.resolve("cities"));
        // Points are given as WKT longitude and latitude. S3 is far from both city centers, so it
        // finds no city within 10 km.
        Files.writeString(data.resolve("stores/stores.csv"), "store,loc\nS1,POINT(2.35 48.85)\nS2,POINT(4.83 45.76)\nS3,POINT(-1.55 47.21)\n");
        Files.writeString(data.resolve("cities/cities.csv"), "city,center\nParis,POINT(2.3522 48.8566)\nLyon,POINT(4.8357 45.764)\n");
        // Must be set before any helper call, since write resolves every path against it.
        project = dipHome.resolve("config/projects/P1");
        input("sales", SALES);
        input("colors", cols("product:string", "color:string"));
        input("stores", cols("store:string", "loc:geopoint"));
        input("cities", cols("city:string", "center:geopoint"));

        // Sums qty per region and counts rows: north gives 3+5=8 over 2 rows, south gives 2+4=6
        // over 2 rows.
        recipe("group", "grouping", "sales", "by_region", cols("region:string", "qty_sum:bigint", "count:bigint"),
                "{\"keys\":[{\"column\":\"region\"}],\"values\":[{\"column\":\"qty\",\"type\":\"bigint\",\"sum\":true}],\"globalCount\":true}");
        // A running sum of qty within each region, ordered by qty: north gives 3, then 3+5=8.
        recipe("window", "window", "sales", "cumul", cols("region:string", "product:string", "qty:bigint", "price:double", "qty_sum:bigint"),
                "{\"windows\":[{\"enablePartitioning\":true,\"partitioningColumns\":[\"region\"],\"enableOrdering\":true,\"orders\":[{\"column\":\"qty\"}]}],"
                        + "\"values\":[{\"column\":\"qty\",\"type\":\"bigint\",\"sum\":true,\"value\":true}],\"legacyUnboundedWindowStreamBehavior\":false}");
        recipe("sort", "sort", "sales", "sorted", SALES, "{\"orders\":[{\"column\":\"qty\",\"desc\":true}]}");
        recipe("distinct", "distinct", "sales", "products", cols("product:string"), "{\"keys\":[{\"column\":\"product\"}]}");
        // Keeps the first row of each region by qty, descending: north pear 5 and south apple 4.
        recipe("topn", "topn", "sales", "top1", SALES, "{\"keys\":[\"region\"],\"orders\":[{\"column\":\"qty\",\"desc\":true}],\"firstRows\":1}");
        // The filter not(qty <= 2) drops only the south row with qty 2.
        recipe("sample", "sampling", "sales", "big", SALES, "{\"enabled\":true,\"expression\":\"not(qty <= 2)\"}");
        // The outputs text closes one ref and opens another, so the recipe has two outputs, north
        // and others. recipe writes a managed dataset only for the first, which is why others gets
        // its own managed call.
        recipe("split", "split", "sales", "north\"},{\"ref\":\"others", SALES,
                "{\"mode\":\"FILTERS\",\"filterSplits\":[{\"outputIndex\":0,\"filter\":{\"enabled\":true,\"uiData\":{\"mode\":\"&&\",\"conditions\":["
                        + "{\"input\":\"region\",\"operator\":\"== [string]i\",\"string\":\"NORTH\"},{\"input\":\"product\",\"operator\":\"contains\",\"string\":\"p\"}]}}}],"
                        + "\"defaultOutputIndex\":1}");
        managed("others", SALES);
        // INTERSECT keeps only the column both inputs share, product, and adds an origin column
        // filled with each input's label.
        recipe("stack", "vstack", "sales\"},{\"ref\":\"colors", "stacked", cols("product:string", "origin:string"),
                "{\"virtualInputs\":[{\"index\":0,\"originLabel\":\"sales\"},{\"index\":1,\"originLabel\":\"colors\"}],\"mode\":\"INTERSECT\","
                        + "\"addOriginColumn\":true,\"originColumnName\":\"origin\"}");
        // total = qty * price, for example 5 * 2.0 = 10.0, then region in upper case.
        recipe("prepare", "shaker", "sales", "prepared", cols("region:string", "product:string", "qty:bigint", "price:double", "total:double"),
                "{\"steps\":[{\"metaType\":\"PROCESSOR\",\"type\":\"CreateColumnWithGREL\",\"params\":{\"column\":\"total\",\"expression\":\"qty * price\"}},"
                        + "{\"metaType\":\"PROCESSOR\",\"type\":\"StringTransformer\",\"params\":{\"columns\":[\"region\"],\"mode\":\"TO_UPPER\"}}]}");
        // qty is scaled by ${factor}, for example 3 * 2 = 6, and product is filled with ${tag}.
        recipe("prepare_vars", "shaker", "sales", "scaled", cols("region:string", "product:string", "qty:bigint", "price:double", "scaled:bigint"),
                "{\"steps\":[{\"metaType\":\"PROCESSOR\",\"type\":\"CreateColumnWithGREL\",\"params\":{\"column\":\"scaled\",\"expression\":\"qty * ${factor}\"}},"
                        + "{\"metaType\":\"PROCESSOR\",\"type\":\"FillColumn\",\"params\":{\"column\":\"product\",\"value\":\"${tag}\"}}]}");
        recipe("prepare_case", "shaker", "sales", "cased", SALES,
                "{\"steps\":[{\"metaType\":\"PROCESSOR\",\"type\":\"FillColumn\",\"params\":{\"column\":\"product\",\"value\":\"${tag|toupper}\"}}]}");
        // Columns are stacked by position and renamed who, what and amt. colors has only two
        // columns, so its amt is empty and the post-filter amt > 2 keeps only the sales rows with
        // qty 3, 5 and 4.
        recipe("stack_index", "vstack", "sales\"},{\"ref\":\"colors", "by_index", cols("who:string", "what:string", "amt:bigint"),
                "{\"virtualInputs\":[{\"index\":0},{\"index\":1}],\"mode\":\"FROM_INDEX\",\"selectedColumns\":[\"who\",\"what\",\"amt\"],"
                        + "\"selectedColumnsIndexes\":[0,1,2],\"postFilter\":{\"enabled\":true,\"expression\":\"amt > 2\"}}");
        // Left open after the first condition's columns, so each join recipe below appends its own
        // condition ending and join type.
        String joinOn = "\"virtualInputs\":[{\"index\":0},{\"index\":1}],\"selectedColumns\":[{\"table\":0,\"name\":\"product\"},{\"table\":0,\"name\":\"qty\"},{\"table\":1,\"name\":\"color\"}],"
                + "\"joins\":[{\"table1\":0,\"table2\":1,\"conditionsMode\":\"AND\",\"on\":[{\"column1\":{\"table\":0,\"name\":\"product\"},\"column2\":{\"table\":1,\"name\":\"product\"},";
        String joined = cols("product:string", "qty:bigint", "color:string");
        // An inner equality join on product: only apple exists in both inputs, so pear drops out.
        recipe("join", "join", "sales\"},{\"ref\":\"colors", "joined", joined, "{" + joinOn + "\"type\":\"EQ\"}],\"type\":\"INNER\"}]}");
        // A LEFT join with Levenshtein distance at most 1, so pear matches peer.
        recipe("fuzzy", "fuzzyjoin", "sales\"},{\"ref\":\"colors", "fuzzy", joined,
                "{" + joinOn + "\"fuzzyMatchDesc\":{\"distanceType\":\"LEVENSHTEIN\",\"threshold\":1}}],\"type\":\"LEFT\"}]}");
        // the join's first table is the second input: each side reads its own column of the condition
        recipe("fuzzy_swap", "fuzzyjoin", "by_index\"},{\"ref\":\"colors", "fuzzy_swapped", cols("who:string", "what:string", "color:string"),
                "{\"virtualInputs\":[{\"index\":0},{\"index\":1}],\"selectedColumns\":[{\"table\":0,\"name\":\"who\"},{\"table\":0,\"name\":\"what\"},"
                        + "{\"table\":1,\"name\":\"color\"}],\"joins\":[{\"table1\":1,\"table2\":0,\"type\":\"INNER\",\"conditionsMode\":\"AND\",\"on\":[{"
                        + "\"column1\":{\"table\":1,\"name\":\"product\"},\"column2\":{\"table\":0,\"name\":\"what\"},"
                        + "\"fuzzyMatchDesc\":{\"distanceType\":\"LEVENSHTEIN\",\"threshold\":1}}]}]}");
        // A LEFT geo join keeps each store with every city whose center lies within 10 km of it.
        recipe("geo", "geojoin", "stores\"},{\"ref\":\"cities", "near", cols("store:string", "city:string"),
                "{\"virtualInputs\":[{\"index\":0},{\"index\":1}],\"selectedColumns\":[{\"table\":0,\"name\":\"store\"},{\"table\":1,\"name\":\"city\"}],"
                        + "\"joins\":[{\"table1\":0,\"table2\":1,\"type\":\"LEFT\",\"conditionsMode\":\"AND\",\"on\":[{\"type\":\"DWITHIN\",\"threshold\":10,"
                        + "\"unit\":\"KILOMETER\",\"column1\":{\"table\":0,\"name\":\"loc\"},\"column2\":{\"table\":1,\"name\":\"center\"}}]}]}");
        // Groups on a column that sales does not have, so its job has to fail.
        recipe("bad", "grouping", "sales", "bad_group", cols("nope:string"), "{\"keys\":[{\"column\":\"nope\"}]}");

        // others is not a target; the split writes it while building north.
        scenario("LOCAL", "by_region", "cumul", "sorted", "products", "top1", "big", "north", "stacked", "prepared", "scaled", "by_index", "near");
        scenario("H2", "joined", "fuzzy", "fuzzy_swapped");
        scenario("BAD", "bad_group");
        // top_new exists only after the TopN test creates its recipe through the public API.
        scenario("TOPN", "top_new");
        scenario("CASE", "cased");

        // a download from a URL of this machine into a managed folder, merged with another folder
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.csv", exchange -> {
            byte[] body = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Both folders use the filesystem_folders connection with a path from the project key and
        // folder id, which puts mgfolder under managed_folders/P1.
        for (String id : new String[] {"dlfolder", "mgfolder"}) {
            write("managed_folders/" + id + ".json", "{\"id\":\"" + id + "\",\"projectKey\":\"P1\",\"name\":\"" + id + "\",\"type\":\"Filesystem\","
                    + "\"params\":{\"connection\":\"filesystem_folders\",\"path\":\"${projectKey}/${odbId}\"}}");
        }
        // srcfoldr points straight at the colors input folder, so the merge copies colors.csv.
        write("managed_folders/srcfoldr.json", "{\"id\":\"srcfoldr\",\"projectKey\":\"P1\",\"name\":\"srcfoldr\",\"type\":\"Filesystem\","
                + "\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + data.resolve("colors") + "\"}}");
        // The download recipe has no inputs, and its single source is the local server's a.csv.
        write("recipes/download_a.json", "{\"type\":\"download\",\"params\":{\"sources\":[{\"providerType\":\"URL\",\"params\":{\"path\":\"http://127.0.0.1:"
                + http.getAddress().getPort() + "/a.csv\"}}]},\"inputs\":{},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"dlfolder\"}]}}}");
        write("recipes/merge_folders.json", "{\"type\":\"merge_folder\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"dlfolder\"},{\"ref\":\"srcfoldr\"}]}},"
                + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"mgfolder\"}]}}}");
        // Building mgfolder recursively runs the download into dlfolder before the merge.
        write("scenarios/FOLDERS.json", "{\"type\":\"step_based\",\"name\":\"FOLDERS\",\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\",\"type\":\"build_flowitem\","
                + "\"params\":{\"builds\":[{\"type\":\"MANAGED_FOLDER\",\"itemId\":\"mgfolder\"}],\"jobType\":\"RECURSIVE_BUILD\"}}]},\"triggers\":[]}");

        // on PostgreSQL: the grouping runs in the database, and an upsert merges its rows into an existing table
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            // The database is dropped and recreated at each run, so every table starts from the
            // rows inserted below.
            st.execute("DROP DATABASE IF EXISTS visual_recipes");
            st.execute("CREATE DATABASE visual_recipes");
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/visual_recipes", "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE sales(region text, product text, qty bigint, price double precision)");
            st.execute("INSERT INTO sales VALUES ('north','apple',3,1.5), ('north','pear',5,2.0), ('south','apple',2,1.5), ('south','apple',4,1.5)");
            st.execute("CREATE TABLE totals(region text, qty_sum bigint, count bigint)");
            // Before the upsert, north holds zeros to be updated, and west has no match, so it
            // must be kept.
            st.execute("INSERT INTO totals VALUES ('north',0,0), ('west',1,1)");
            st.execute("CREATE TABLE customers(id bigint, name text)");
            st.execute("INSERT INTO customers VALUES (1,'ann'), (2,'bob'), (3,'cy')");
            st.execute("CREATE TABLE orders(customer_id bigint, amount double precision)");
            st.execute("INSERT INTO orders VALUES (1,10), (1,5), (2,7)");
        }
        // The pg connection is saved through the admin API as a new connection.
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + URLEncoder.encode("{\"name\":\"pg\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"visual_recipes\",\"user\":\"postgres\",\"password\":\"postgres\"}}", StandardCharsets.UTF_8)).statusCode());
        String totals = cols("region:string", "qty_sum:bigint", "count:bigint");
        table("pg_sales", false, "sales", SALES);
        // Only pg_by_region is managed; the other tables are existing ones the flow reads or
        // merges into.
        table("pg_by_region", true, "by_region", totals);
        table("pg_totals", false, "totals", totals);
        // Reuses the group recipe's definition with its refs renamed to the PostgreSQL datasets;
        // the payload names columns only, so it is copied unchanged.
        write("recipes/compute_pg_by_region.json", Files.readString(project.resolve("recipes/compute_group.json")).replace("sales", "pg_sales").replace("by_region", "pg_by_region"));
        Files.copy(project.resolve("recipes/compute_group.grouping"), project.resolve("recipes/compute_pg_by_region.grouping"));
        // appendMode keeps totals' existing rows, and the upsert payload's key, region, decides
        // which row is updated or inserted.
        write("recipes/upsert_totals.json", "{\"type\":\"upsert\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"pg_by_region\"}]}},"
                + "\"outputs\":{\"main\":{\"items\":[{\"ref\":\"pg_totals\",\"appendMode\":true}]}}}");
        write("recipes/upsert_totals.upsert", "{\"keys\":[{\"column\":\"region\"}]}");
        // features of each customer generated from its orders
        table("pg_customers", false, "customers", cols("id:bigint", "name:string"));
        table("pg_orders", false, "orders", cols("customer_id:bigint", "amount:double"));
        // The output's column names match the generated feature names the features test reads
        // back.
        table("pg_features", true, "features", cols("name:string", "sum_ORDERS_amount:double", "count_ORDERS:bigint"));
        // schema is null, so recipe writes no filesystem dataset and the PostgreSQL table dataset
        // above stays the output.
        recipe("pg_features", "generate_features", "pg_customers\"},{\"ref\":\"pg_orders", "pg_features", null,
                "{\"virtualInputs\":[{\"index\":0,\"originLabel\":\"customers\",\"selectedColumns\":[{\"name\":\"name\",\"variableType\":\"CATEGORY\"}]},"
                        + "{\"index\":1,\"originLabel\":\"orders\",\"selectedColumns\":[{\"name\":\"amount\",\"variableType\":\"NUMERIC\"}]}],"
                        + "\"relationships\":[{\"table1\":0,\"table2\":1,\"type\":\"ONE_TO_MANY\",\"on\":[{\"type\":\"EQ\",\"column1\":{\"table\":0,\"name\":\"id\"},"
                        + "\"column2\":{\"table\":1,\"name\":\"customer_id\"}}]}],\"features\":[\"SUM\",\"COUNT\"],\"cutoffTime\":{\"mode\":\"NONE\"}}");
        // The recursive build of pg_totals also runs compute_pg_by_region, whose log the test
        // reads.
        scenario("SQL", "pg_totals", "pg_features");

    }

    @AfterAll
    static void stop() throws Exception {
        // Null checks let cleanup run when setup failed before these fields were set.
        if (http != null) http.stop(0);
        if (backend != null) backend.close();
    }

    @Test
    public void buildsTheVisualRecipesOnTheLocalEngine() throws Exception {
        String job = runScenario("LOCAL");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        assertEquals("north 8 2|south 6 2", rows("by_region"));
        assertEquals("north apple 3 1.5 3|north pear 5 2.0 8|south apple 2 1.5 2|south apple 4 1.5 6", rows("cumul"));
        assertEquals("north pear 5 2.0|south apple 4 1.5|north apple 3 1.5|south apple 2 1.5", rows("sorted"));
        assertEquals("apple|pear", rows("products"));
        assertEquals("north pear 5 2.0|south apple 4 1.5", rows("top1"));
        assertEquals("north apple 3 1.5|north pear 5 2.0|south apple 4 1.5", rows("big"));
        assertEquals("north apple 3 1.5|north pear 5 2.0", rows("north"));
        assertEquals("south apple 2 1.5|south apple 4 1.5", rows("others"));
        // Sales rows come first, then colors rows, each tagged with its input's label.
        assertEquals("apple sales|pear sales|apple sales|apple sales|apple colors|kiwi colors|peer colors", rows("stacked"));
        assertEquals("NORTH apple 3 1.5 4.5|NORTH pear 5 2.0 10.0|SOUTH apple 2 1.5 3.0|SOUTH apple 4 1.5 6.0", rows("prepared"));
        // the steps expand the project's variables
        assertEquals("north vip 3 1.5 6|north vip 5 2.0 10|south vip 2 1.5 4|south vip 4 1.5 8", rows("scaled"));
        // stacked by column order, the post-filter names the output's columns; colors has no third column
        assertEquals("north apple 3|north pear 5|south apple 4", rows("by_index"));
        // stores within 10 km of a city's center; S3 (Nantes) has none
        assertEquals("S1 Paris|S2 Lyon|S3", rows("near"));
    }

    /** Created through the public API with its output dataset, which gets the recipe's schema */
    @Test
    public void aTopNRecipeCreatedWithItsOutputDatasetWritesItsColumns() throws Exception {
        // The recipe is created with createOutputDataset on filesystem_managed, so top_new is made
        // with the recipe's schema.
        assertEquals(200, backend.publicApi(key, "POST", "projects/P1/recipes/", "{\"recipePrototype\":{\"projectKey\":\"P1\",\"type\":\"topn\",\"name\":\"compute_top_new\","
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"sales\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"top_new\"}]}}},"
                + "\"creationSettings\":{\"createOutputDataset\":true,\"outputDatasetSettings\":{\"connectionId\":\"filesystem_managed\"}}}").statusCode());
        String job = runScenario("TOPN");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        // the new payload keeps the first row
        assertEquals("region\tproduct\tqty\tprice\nnorth\tapple\t3\t1.5\n",
                backend.publicApi(key, "GET", "projects/P1/datasets/top_new/data/?format=tsv-excel-header", null).body());
    }

    /** A filter in a variable reference works on the variable's value, not on its JSON text */
    @Test
    public void aCaseFilterOnAStringVariableGivesThePlainValue() throws Exception {
        String job = runScenario("CASE");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        assertEquals("north VIP 3 1.5|north VIP 5 2.0|south VIP 2 1.5|south VIP 4 1.5", rows("cased"));
    }

    /** The join and the fuzzy join run their SQL in a temporary H2 database, with the install's H2 driver. */
    @Test
    public void joinsOnTheH2Engine() throws Exception {
        String job = runScenario("H2");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        // Only the apple rows match colors.
        assertEquals("apple 3 red|apple 2 red|apple 4 red", rows("joined"));
        // pear is one edit away from peer
        assertEquals("apple 3 red|pear 5 yellow|apple 2 red|apple 4 red", rows("fuzzy"));
        // Input 0 is by_index; its what column matches colors' product within one edit.
        assertEquals("north apple red|north pear yellow|south apple red", rows("fuzzy_swapped"));
    }

    @Test
    public void groupsInPostgreSQLUpsertsIntoATableAndGeneratesFeatures() throws Exception {
        String job = runScenario("SQL");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/visual_recipes", "postgres", "postgres"); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT region, qty_sum, count FROM totals ORDER BY region")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getString(1)).append(' ').append(rs.getLong(2)).append(' ').append(rs.getLong(3)).append('|');
            // north updated, south inserted, west kept
            assertEquals("north 8 2|south 6 2|west 1 1|", rows.toString());
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/visual_recipes", "postgres", "postgres"); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT name, \"sum_ORDERS_amount\", \"count_ORDERS\" FROM features ORDER BY name")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append('|');
            // ann has orders 10 and 5, giving sum 15 over 2 orders; cy has no order, so both
            // features are null.
            assertEquals("ann 15 2|bob 7 1|cy null null|", rows.toString());
        }
        // The regex takes the first id field of the job JSON, whose folder holds a log file for
        // each activity.
        String log = Files.readString(dipHome.resolve("jobs/P1/" + job.replaceAll("(?s).*?\"id\":\"([^\"]*)\".*", "$1") + "/compute_pg_by_region_NP.log"));
        // The log's engine line shows that the grouping ran in the database.
        assertTrue(log.contains("Selected engine type: SQL"), log);
    }

    @Test
    public void downloadsIntoAFolderAndMergesFolders() throws Exception {
        String job = runScenario("FOLDERS");
        assertTrue(job.contains("\"state\":\"DONE\""), job);
        Path merged = dipHome.resolve("managed_folders/P1/mgfolder");
        // The downloaded file keeps its name from the URL path.
        assertEquals("a,b\n1,2\n", Files.readString(merged.resolve("a.csv")));
        assertEquals("product,color\napple,red\nkiwi,green\npeer,yellow\n", Files.readString(merged.resolve("colors.csv")));
    }

    @Test
    public void aMissingColumnFailsTheJobWithItsError() throws Exception {
        String job = runScenario("BAD");
        assertTrue(job.contains("\"state\":\"FAILED\""), job);
        // The same first-id extraction as the SQL test gives the job's log folder.
        String jobId = job.replaceAll("(?s).*?\"id\":\"([^\"]*)\".*", "$1");
        String log = Files.readString(dipHome.resolve("jobs/P1/" + jobId + "/compute_bad_NP.log"));
        assertTrue(log.contains("Missing column 'nope'"), log);
    }

    /**
     * Builds a schema JSON from name:type pairs. The 12-character prefix makes sb.length() > 12
     * true after the first column, so only later columns get a comma: cols("a:string","b:bigint")
     * gives {"columns":[{"name":"a","type":"string"},{"name":"b","type":"bigint"}]}.
     */
    static String cols(String... nameTypes) {
        StringBuilder sb = new StringBuilder("{\"columns\":[");
        for (String nt : nameTypes) {
            String[] p = nt.split(":");
            sb.append(sb.length() > 12 ? "," : "").append("{\"name\":\"").append(p[0]).append("\",\"type\":\"").append(p[1]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /**
     * An unmanaged filesystem dataset over the folder of the same name under data, read as
     * comma-separated CSV with a header row.
     */
    static void input(String name, String schema) throws Exception {
        write("datasets/" + name + ".json", "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + data.resolve(name)
                + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":" + schema + ",\"partitioning\":{\"dimensions\":[]}}");
    }

    /**
     * A PostgreSQL dataset on connection pg over a table in schema public; managed marks the ones
     * the flow writes.
     */
    static void table(String name, boolean managed, String table, String schema) throws Exception {
        write("datasets/" + name + ".json", "{\"type\":\"PostgreSQL\",\"managed\":" + managed + ",\"params\":{\"connection\":\"pg\",\"mode\":\"table\",\"table\":\""
                + table + "\",\"schema\":\"public\"},\"schema\":" + schema + ",\"partitioning\":{\"dimensions\":[]}}");
    }

    /**
     * A managed dataset under P1/<name>, written as tab-separated text; rows reads its out-s0.csv.
     */
    static void managed(String name, String schema) throws Exception {
        write("datasets/" + name + ".json", "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/" + name
                + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\"\\t\",\"charset\":\"utf8\"},"
                + "\"schema\":" + schema + ",\"partitioning\":{\"dimensions\":[]}}");
    }

    /** A recipe (definition, and payload as the recipes DAO reads it) from its inputs to its first output, whose managed dataset is written when a schema is given */
    static void recipe(String name, String type, String inputs, String outputs, String schema, String payload) throws Exception {
        // Keeps the text before the first quote, so "north\"},{\"ref\":\"others" names the dataset
        // north.
        if (schema != null) managed(outputs.replaceAll("\".*", ""), schema);
        // Sampling is given a FULL selection, so its filter decides the rows; other types get
        // empty params.
        String params = type.equals("sampling") ? "{\"selection\":{\"samplingMethod\":\"FULL\"}}" : "{}";
        // inputs and outputs go inside one ref string, so a value holding a closing quote and a
        // new ref adds a second item.
        write("recipes/compute_" + name + ".json", "{\"type\":\"" + type + "\",\"params\":" + params + ",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + inputs
                + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + outputs + "\"}]}}}");
        // The payload file's extension is the recipe type, as in compute_group.grouping.
        write("recipes/compute_" + name + "." + type, payload);
    }

    static void scenario(String id, String... targets) throws Exception {
        StringBuilder builds = new StringBuilder();
        // Each target becomes one DATASET build, joined by commas, all built in one recursive
        // step.
        for (String t : targets) builds.append(builds.length() > 0 ? "," : "").append("{\"type\":\"DATASET\",\"itemId\":\"").append(t).append("\"}");
        write("scenarios/" + id + ".json", "{\"type\":\"step_based\",\"name\":\"" + id + "\",\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\","
                + "\"type\":\"build_flowitem\",\"params\":{\"builds\":[" + builds + "],\"jobType\":\"RECURSIVE_BUILD\"}}]},\"triggers\":[]}");
    }

    static void write(String rel, String content) throws Exception {
        Path file = project.resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** The rows of a managed dataset, cells joined by spaces and rows by '|' */
    static String rows(String dataset) throws Exception {
        // Strips the last newline, removes quotes, and turns tabs into spaces and newlines into
        // '|': "north\t8\t2\nsouth\t6\t2" becomes north 8 2|south 6 2.
        return Files.readString(dipHome.resolve("managed_datasets/P1/" + dataset + "/out-s0.csv")).strip()
                .replace("\"", "").replace('\t', ' ').replace('\n', '|');
    }

    /** Runs the scenario by hand and returns its job, as the list of last jobs gives it, once it has ended */
    static synchronized String runScenario(String scenarioId) throws Exception {
        // A snapshot taken before the run, so a job id already listed is never taken for this
        // run's job.
        String before = backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body();
        assertEquals(200, backend.post("api/scenarios/manual-run", "projectKey=P1&smartScenarioId=" + scenarioId).statusCode());
        // Polls once a second for up to 300 seconds.
        long deadline = System.currentTimeMillis() + 300_000;
        String jobs = before;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            jobs = backend.get("api/flow/jobs/list-last-jobs?projectKey=P1&nb=50").body();
            // Each match spans one job entry, from stableState to kernelPid, and captures its
            // Scenario_build id.
            Matcher m = Pattern.compile("\\{\"stableState\".*?\"id\":\"(Scenario_build[^\"]*)\".*?\"kernelPid\"").matcher(jobs);
            while (m.find()) {
                // Only a job absent from the snapshot and in a final state counts; a FAILED job is
                // returned too, for the test to check.
                if (!before.contains(m.group(1)) && (m.group().contains("\"state\":\"DONE\"") || m.group().contains("\"state\":\"FAILED\""))) {
                    return m.group();
                }
            }
        }
        // why: the scenario's logs, and where its thread stands in the backend, on one line
        StringBuilder why = new StringBuilder();
        Path runs = dipHome.resolve("scenarios/P1/" + scenarioId);
        if (Files.isDirectory(runs)) {
            try (Stream<Path> files = Files.walk(runs)) {
                for (Path log : files.filter(f -> f.endsWith("log.log")).toList()) why.append(Files.readString(log));
            }
        }
        // jstack from the test's own Java home dumps the backend's threads; blank lines split the
        // dump into threads, and only the scenario threads are kept.
        Process jstack = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin/jstack").toString(), Long.toString(backend.jvm.process.pid())).start();
        for (String thread : new String(jstack.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n\n")) {
            if (thread.contains("ScenarioThread")) why.append(thread);
        }
        throw new AssertionError("no job of " + scenarioId + " ended: " + jobs + " " + why.toString().replace('\n', '|'));
    }
}
