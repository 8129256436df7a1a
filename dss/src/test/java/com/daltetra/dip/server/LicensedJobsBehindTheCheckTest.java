package com.daltetra.dip.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DSSBackendMain;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializer;
import com.daltetra.dip.dataflow.graph.utils.ProjectGraphSerializer;
import com.daltetra.dip.dataflow.refactoring.FlowRefactoringService;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.mira.facts.AIFact;
import com.daltetra.dip.mira.facts.AIFactsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRunExecutionContext;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildRequestsService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs that the backend refuses to a signed-in user without a licence (there is none here and the check stays in
 * force: no user profile is licensed), run from behind the check. The backend runs in a child JVM whose main is
 * {@link #main}: it starts DSSBackendMain there and, for each line of its standard input, calls the service that the
 * job's controller calls once its checks have passed, as the admin whom the UI's session names. A job that the code
 * runs for an API key without the profile check (a job started through the public API, a dataset renamed there) is run
 * with a key. Needs PostgreSQL on 127.0.0.1:5432 (postgres/postgres), where it makes its database licensed_jobs.
 */
public class LicensedJobsBehindTheCheckTest {
    @TempDir
    static Path dipHome;
    @TempDir
    static Path data;
    static BackendProcess backend;
    static String key;
    static Path project;

    static final String SALES = "{\"columns\":[{\"name\":\"region\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"bigint\"}]}";

    /** The backend, then for each line of the standard input a job's name and its arguments (tab separated): prints the result */
    public static void main(String[] args) throws Exception {
        new Thread(() -> {
            try {
                DSSBackendMain.main(args);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] call = line.split("\t");
            String result;
            try {
                result = JSON.json(call(call));
            } catch (Exception e) {
                result = "failed: " + ExceptionUtils.getMessageWithCauses(e);
            }
            System.out.println("RESULT " + call[0] + " " + result.replace('\n', ' '));
        }
        System.exit(0);
    }

    static Object call(String[] call) throws Exception {
        DSSAuthCtx admin;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            admin = DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getMandatoryUnsafe("admin"));
        }
        switch (call[0]) {
            case "change-connections":
                return SpringUtils.getBean(FlowRefactoringService.class).changeConnections_NT(call[1],
                        JSON.parse(call[2], new TypeToken<ArrayList<TaggableObjectRef>>() {}), JSON.parse(call[3], FlowRefactoringService.ChangeConnectionsOptions.class), admin);
            case "sql-notebook-run":
                return SpringUtils.getBean(SQLNotebooksService.class).run(call[1], call[2], call[3], JSON.parse(call[4], SQLNotebookQuery.class), false, admin);
            case "sql-notebook-result":
                return SpringUtils.getBean(SQLNotebooksService.class).getHistoryResult(call[1], call[2], call[3]);
            case "revert-single-commit":
                return SpringUtils.getBean(ProjectsJGitService.class).revertSingleCommit(admin, call[1], call[2]);
            case "cobuild-turn":
                return cobuildTurn(admin, call[1], call[2], call[3]);
            case "ai-facts":
                return aiFacts(admin, call[1], call[2]);
            case "flow-graph":
                return flowGraph(admin, call[1], call[2]);
            case "deletion-impact":
                // as the flow's delete dialog asks for it (before any option is chosen), for the caller of a key
                try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    return SpringUtils.getBean(TaggableObjectsDeletionService.class).computeDeletionImpact(call[1],
                            JSON.parse(call[3], new TypeToken<HashSet<DeletionRequestItem>>() {}), new HashSet<>(), new HashSet<>(),
                            DSSAuthCtx.forAPIKey(SpringUtils.getBean(PublicAPIKeysService.class).getKey(call[2])));
                }
            case "editable-save":
                // as the editable dataset's save (DatasetsCRUDController) calls it once its checks have passed
                try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
                    Object saved = SpringUtils.getBean(EditableDatasetService.class).save(SpringUtils.getBean(DatasetAccessService.class).getMandatory(
                            DatasetLocUtils.resolveSmart(call[1], call[2])), JSON.parse(call[3], EditableDatasetService.EditableDatasetSaveQuery.class), admin);
                    t.commit("Saved editable dataset");
                    return saved;
                }
            default:
                throw new IllegalArgumentException("No job " + call[0]);
        }
    }

    /**
     * The project's flow as the flow screen asks for it (FlowGraphController) in the global view, with the named zone
     * collapsed: the svg that graphviz lays out and the serializer cleans.
     */
    static Object flowGraph(DSSAuthCtx admin, String projectKey, String collapsedZone) throws Exception {
        Callable<GraphSerializer.SerializedGraph> graph;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            ProjectGraphSerializer serializer = new ProjectGraphSerializer(SpringUtils.getBean(FlowGraphService.class).getProjectGraphUnsafe(projectKey, true),
                    projectKey, true, "", Set.of(collapsedZone), admin);
            SerializedProject sp = SpringUtils.getBean(ProjectsService.class).getMandatoryUnsafe(projectKey);
            serializer.setDisplaySettings(sp.settings.flowAnchorSourcesAndSinks, sp.settings.flowDisplaySettings);
            serializer.setSvg(true);
            graph = serializer.serialize();
        }
        return graph.call().svg;
    }

    /**
     * A turn of the cobuild assistant, run as the public API runs it, by a runtime of its own whose threads read a
     * licensing status that this test builds (a content, no licence file, no key), through the services that read the
     * licence in a turn (the requests' context, the licensed features: the mesh's LLM needs no credit check of the vendor's
     * gateway, which is not reached from here); every other thread of the backend reads the backend's own status, without a
     * licence. Returns the conversation's messages once the turn has ended: those shown and the history the runtime keeps.
     */
    static Object cobuildTurn(DSSAuthCtx admin, String projectKey, String conversationId, String message) throws Exception {
        Set<Thread> runtimeThreads = ConcurrentHashMap.newKeySet();
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "cobuild-behind-the-check");
            thread.setDaemon(true);
            runtimeThreads.add(thread);
            return thread;
        });
        Map<Object, Field> readers = readBuiltLicensingStatus(runtimeThreads::contains);
        try {
            Constructor<CobuildRuntimeService> constructor = CobuildRuntimeService.class.getDeclaredConstructor(ExecutorService.class);
            constructor.setAccessible(true);
            CobuildRuntimeService runtime = constructor.newInstance(executor);
            SpringUtils.getInstance().autowire(runtime);
            UiContext uiContext = new UiContext();
            uiContext.projectKey = projectKey;
            uiContext.selectedFlowNodes = new ArrayList<>();
            uiContext.routerState = new UiContext.RouterState();
            uiContext.routerState.routeName = "Not using the UI, but querying through the public API";
            uiContext.routerState.parameters = new HashMap<>();
            runtime.enqueueOrStart(new CobuildRunExecutionContext(admin, projectKey, conversationId, CobuildRuntimeService.newRunId(),
                    CobuildConversationMode.BUILD, null, uiContext, null, true, null, null), UUID.randomUUID().toString(), message, false);
            long deadline = System.currentTimeMillis() + 300_000;
            while (runtime.hasActiveRun(conversationId)) {
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the turn did not end");
                Thread.sleep(500);
            }
            return Map.of("shown", SpringUtils.getBean(CobuildConversationUIStoreService.class).getConversationUnsafe(projectKey, conversationId).messages,
                    "history", SpringUtils.getBean(CobuildConversationRuntimeStoreService.class).getMessages(projectKey, conversationId));
        } finally {
            restoreLicensingStatus(readers);
            executor.shutdownNow();
        }
    }

    /**
     * Makes the services that read the licence in an AI services request (the requests' context, the licensed features) read,
     * on the threads that the predicate accepts, a licensing status that this test builds (a content, no licence file, no
     * key); every other thread reads the backend's own status, without a licence. Returns the readers, to restore.
     */
    static Map<Object, Field> readBuiltLicensingStatus(Predicate<Thread> behind) throws Exception {
        LicenseStatusService.LicensingStatus built = new LicenseStatusService.LicensingStatus();
        built.licenseContent = new License.Content();
        built.licenseContent.licenseKind = "CUSTOMER_EVAL";
        built.licenseContent.licenseId = "behind-the-check";
        built.licenseContent.instanceId = "behind-the-check";
        built.licenseContent.properties = Map.of("aiServicesUnlimitedBYOServices", "COBUILD");
        LicenseStatusService backendStatus = SpringUtils.getBean(LicenseStatusService.class);
        LicenseStatusService behindTheCheck = new LicenseStatusService() {
            @Override
            public LicensingStatus getLicensingStatus() {
                return behind.test(Thread.currentThread()) ? built : backendStatus.getLicensingStatus();
            }

            @Override
            public void failIfLocked() {
                backendStatus.failIfLocked();
            }
        };
        Map<Object, Field> readers = Map.of(SpringUtils.getBean(CobuildRequestsService.class), CobuildRequestsService.class.getDeclaredField("licenseStatusService"),
                SpringUtils.getBean(LicenseEnforcementService.class), LicenseEnforcementService.class.getDeclaredField("statusService"));
        for (Map.Entry<Object, Field> reader : readers.entrySet()) {
            reader.getValue().setAccessible(true);
            reader.getValue().set(reader.getKey(), behindTheCheck);
        }
        return readers;
    }

    static void restoreLicensingStatus(Map<Object, Field> readers) throws Exception {
        for (Map.Entry<Object, Field> reader : readers.entrySet()) {
            reader.getValue().set(reader.getKey(), SpringUtils.getBean(LicenseStatusService.class));
        }
    }

    /**
     * A run of the AI facts of agent management, as the scheduler runs it: first on this thread, which reads the backend's
     * status and fails, then on a thread of its own whose name its agent targets' threads take as a prefix, reading the
     * status built above. Returns the refusal, then the facts of the agent and of the estate that the UI lists to the admin.
     */
    static Object aiFacts(DSSAuthCtx admin, String infraName, String agentId) throws Exception {
        AIFactsService facts = SpringUtils.getBean(AIFactsService.class);
        String refused;
        try {
            facts.run();
            refused = "";
        } catch (Exception e) {
            refused = ExceptionUtils.getMessageWithCauses(e);
        }
        String name = "ai-facts-behind-the-check";
        Map<Object, Field> readers = readBuiltLicensingStatus(thread -> thread.getName().startsWith(name));
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, name));
            try {
                executor.submit(() -> {
                    facts.run();
                    return null;
                }).get();
            } finally {
                executor.shutdownNow();
            }
        } finally {
            restoreLicensingStatus(readers);
        }
        return Map.of("refused", refused, "agent", facts.listVisible(admin, new AIFact.Target(AIFact.Level.AGENT, infraName, agentId, null), null).facts,
                "estate", facts.listVisible(admin, new AIFact.Target(AIFact.Level.GLOBAL, null, null, null), null).facts);
    }

    @BeforeAll
    static void backendAndFlow() throws Exception {
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        backend = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", bin.resolve("003_com/src/main/bin/jek").toString(),
                "CLASSPATH", System.getProperty("java.class.path")), LicensedJobsBehindTheCheckTest.class.getName());
        // the cobuild turns' consumption reports go to the AI gateway: the setting points it at this machine (the backend reads it again once changed)
        Files.writeString(dipHome.resolve("config/dip.properties"), "dku.aigateway.url=http://127.0.0.1:" + backend.port + "\n", StandardOpenOption.APPEND);
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        key = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key",
                "key=" + enc("{\"label\":\"jobs\",\"globalPermissions\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS licensed_jobs");
            st.execute("CREATE DATABASE licensed_jobs");
        }
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"pg\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"licensed_jobs\",\"user\":\"postgres\",\"password\":\"postgres\"}}")).statusCode());

        Files.createDirectories(data.resolve("sales"));
        Files.writeString(data.resolve("sales/sales.csv"), "region,qty\nnorth,3\nsouth,5\nnorth,2\n");
        project = dipHome.resolve("config/projects/P1");
        write("datasets/sales.json", "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                + data.resolve("sales") + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,"
                + "\"charset\":\"utf8\"},\"schema\":" + SALES + ",\"partitioning\":{\"dimensions\":[]}}");
        recipe("pivot", "sales", "by_region", "{\"explicitIdentifiers\":[],\"pivots\":[{\"keyColumns\":[\"region\"],\"valueLimit\":\"NO_LIMIT\","
                + "\"globalCount\":true,\"valueColumns\":[{\"column\":\"qty\",\"type\":\"bigint\",\"sum\":true}]}],\"otherColumns\":[]}");
        recipe("sync", "sales", "copied", "{}");
        recipe("sync", "sales", "moved", "{}");
        write("datasets/parted.json", "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/parted\","
                + "\"filesSelectionRules\":{\"mode\":\"ALL\"}},\"formatType\":\"csv\",\"schema\":" + SALES + ",\"partitioning\":{\"filePathPattern\":\"%Y/%M/%D/.*\","
                + "\"dimensions\":[{\"name\":\"day\",\"type\":\"time\",\"params\":{\"period\":\"DAY\"}}]}}");
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    @Test
    void pivotRecipeBuiltByAJobOfAKey() throws Exception {
        // the job of a signed-in user stops when the job saves the pivoted schema (its profile is checked there)
        buildWithKey("by_region");
        assertEquals("north_qty_sum\tnorth_count\tsouth_qty_sum\tsouth_count\n5\t2\t5\t1\n",
                send("GET", "projects/P1/datasets/by_region/data/?format=tsv-excel-header", null).body());
    }

    @Test
    void datasetRenamedThroughThePublicApiIsRenamedInItsRecipes() throws Exception {
        // renaming goes through the project's dashboards, whose listing reads the caller's licensed profile: the project's
        // default dashboard (named by its file) is deleted first
        try (var dashboards = Files.list(project.resolve("dashboards"))) {
            for (Path dashboard : dashboards.toList()) {
                send("DELETE", "projects/P1/dashboards/" + dashboard.getFileName().toString().replace(".json", ""), null);
            }
        }
        send("POST", "projects/P1/actions/renameDataset", "{\"oldName\":\"copied\",\"newName\":\"copied_renamed\"}");
        JsonObject recipe = JsonParser.parseString(send("GET", "projects/P1/recipes/compute_copied", null).body()).getAsJsonObject();
        assertTrue(recipe.toString().contains("{\"ref\":\"copied_renamed\""), recipe.toString());
        assertTrue(send("GET", "projects/P1/datasets/", null).body().contains("\"name\":\"copied_renamed\""));
    }

    @Test
    void changedConnectionMovesAManagedDatasetIntoPostgreSQL() throws Exception {
        String messages = behindTheCheck("change-connections", "P1", "[{\"type\":\"DATASET\",\"projectKey\":\"P1\",\"id\":\"moved\"}]",
                "{\"connection\":\"pg\",\"dropData\":true}");
        assertTrue(messages.contains("\"anyMessage\":false"), messages);
        JsonObject moved = JsonParser.parseString(send("GET", "projects/P1/datasets/moved", null).body()).getAsJsonObject();
        assertEquals("PostgreSQL", moved.get("type").getAsString(), moved.toString());
        assertEquals("pg", moved.getAsJsonObject("params").get("connection").getAsString());

        buildWithKey("moved");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/licensed_jobs", "postgres", "postgres");
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT sum(qty) FROM \"" + moved.getAsJsonObject("params").get("table").getAsString()
                     .replace("${projectKey}", "P1") + "\"")) {
            assertTrue(rs.next());
            assertEquals(10, rs.getLong(1));
        }
    }

    @Test
    void partitionedFilesDatasetIsNotMovedIntoPostgreSQL() throws Exception {
        String messages = behindTheCheck("change-connections", "P1", "[{\"type\":\"DATASET\",\"projectKey\":\"P1\",\"id\":\"parted\"}]",
                "{\"connection\":\"pg\"}");
        assertTrue(messages.contains("Cannot move partitioned datasets from filesystem-like connections to non filesystem-like"), messages);
        assertEquals("Filesystem", JsonParser.parseString(send("GET", "projects/P1/datasets/parted", null).body()).getAsJsonObject().get("type").getAsString());
    }

    @Test
    void sqlNotebookQueriesRunAndStayInTheHistory() throws Exception {
        String id = JsonParser.parseString(send("POST", "projects/P1/sql-notebooks/", "{\"projectKey\":\"P1\",\"name\":\"nb\",\"connection\":\"pg\","
                + "\"cells\":[{\"id\":\"c1\",\"type\":\"QUERY\",\"name\":\"q1\"},{\"id\":\"c2\",\"type\":\"QUERY\",\"name\":\"q2\"}]}").body())
                .getAsJsonObject().get("id").getAsString();
        String answer = runQuery(id, "c1", "select 40 + 2 as answer", "DONE");
        assertTrue(answer.contains("\"success\":true") && answer.contains("[[\"42\"]]"), answer);
        String error = runQuery(id, "c2", "select nope", "FAILED");
        assertTrue(error.contains("\"success\":false") && error.contains("column \\\"nope\\\" does not exist"), error);
        String history = send("GET", "projects/P1/sql-notebooks/" + id + "/history", null).body();
        assertTrue(history.contains("\"sql\":\"select 40 + 2 as answer\"") && history.contains("\"sql\":\"select nope\""), history);
    }

    @Test
    void projectGitRevertsACommit() throws Exception {
        // the revert commits while it holds the transactions' lock; the commit's listeners read the project after it
        send("POST", "projects/P1/datasets/", "{\"projectKey\":\"P1\",\"name\":\"reverted\",\"type\":\"Filesystem\",\"params\":{\"connection\":"
                + "\"filesystem_root\",\"path\":\"" + data.resolve("sales") + "\"},\"formatType\":\"csv\",\"schema\":" + SALES + "}");
        String hash = null;
        JsonObject log = JsonParser.parseString(backend.get("api/git/get-object-log?projectKey=P1&objectType=PROJECT&objectId=P1&count=50").body()).getAsJsonObject();
        for (JsonElement entry : log.getAsJsonArray("logEntries")) {
            if (entry.getAsJsonObject().get("message").getAsString().equals("Created dataset P1.reverted")) {
                hash = entry.getAsJsonObject().get("commitId").getAsString();
            }
        }
        assertTrue(hash != null, log.toString());
        String messages = behindTheCheck("revert-single-commit", "P1", hash);
        assertTrue(messages.contains("\"anyMessage\":false"), messages);
        assertFalse(send("GET", "projects/P1/datasets/", null).body().contains("\"name\":\"reverted\""));
        String after = backend.get("api/git/get-object-log?projectKey=P1&objectType=PROJECT&objectId=P1&count=1").body();
        assertTrue(after.contains("\"message\":\"Reverted commit " + hash + " from project P1\""), after);
    }

    @Test
    void cobuildTurnCallsAToolThroughTheMeshAndAnswers() throws Exception {
        int llmPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            llmPort = socket.getLocalPort();
        }
        ChildJvm llm = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(llmPort)).awaitPort(llmPort);
        try {
            assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"stub\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\","
                    + "\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:" + llmPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\","
                    + "\"modelType\":\"COMPLETION_CHAT\"}]}}")).statusCode());
            JsonObject settings = JsonParser.parseString(backend.get("api/admin/get-general-settings").body()).getAsJsonObject();
            settings.getAsJsonObject("aiDrivenAnalyticsSettings").addProperty("enabled", true);
            settings.add("localAIServerSettings", JsonParser.parseString("{\"useLocalServer\":true,\"mainLLMId\":\"openai:stub:chat\"}"));
            assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + enc(settings.toString())).statusCode());
            // a conversation belongs to a user: the admin's own key
            String adminKey = JsonParser.parseString(backend.post("api/publicapi/create-personal-api-key", "label=cobuild&description=cobuild").body())
                    .getAsJsonObject().get("key").getAsString();
            String conversation = JsonParser.parseString(send(adminKey, "POST", "projects/P1/cobuild/conversations", "{}").body()).getAsJsonObject()
                    .get("conversationId").getAsString();

            // the stand-in calls the tool that the message names, then restates what the tool answered
            String messages = behindTheCheck("cobuild-turn", "P1", conversation, "Which connections are there? list_connections");
            assertTrue(messages.contains("\"name\":\"list_connections\"") && messages.contains("The tools answered:")
                    && messages.contains("filesystem_managed"), messages);
            // the backend's own turns still stop at the licence's content
            String refused = send(adminKey, "POST", "projects/P1/cobuild/conversations/" + conversation + "/messages", "{\"message\":\"list_connections\"}").body();
            assertTrue(refused.contains("\"type\":\"error\"") && refused.contains("licenseKind"), refused);

            // "agent" selects the agent building skill, whose SKILL.md the turn's request carries
            String agentConversation = JsonParser.parseString(send(adminKey, "POST", "projects/P1/cobuild/conversations", "{}").body()).getAsJsonObject()
                    .get("conversationId").getAsString();
            String agentMessages = behindTheCheck("cobuild-turn", "P1", agentConversation, "Which agent may read them? list_connections");
            assertTrue(agentMessages.contains("The tools answered:") && agentMessages.contains("filesystem_managed"), agentMessages);
        } finally {
            llm.process.destroy();
        }
    }

    @Test
    void aiFactsSaveAFactThroughTheMesh() throws Exception {
        int llmPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            llmPort = socket.getLocalPort();
        }
        ChildJvm llm = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(llmPort)).awaitPort(llmPort);
        try {
            assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"facts\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\","
                    + "\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:" + llmPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\","
                    + "\"modelType\":\"COMPLETION_CHAT\"}]}}")).statusCode());
            JsonObject settings = JsonParser.parseString(backend.get("api/admin/get-general-settings").body()).getAsJsonObject();
            settings.getAsJsonObject("aiDrivenAnalyticsSettings").addProperty("enabled", true);
            settings.add("localAIServerSettings", JsonParser.parseString("{\"useLocalServer\":true,\"mainLLMId\":\"openai:facts:chat\",\"referenceProjectKey\":\"P1\"}"));
            assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + enc(settings.toString())).statusCode());
            // a platform with a managed agent, and the instructions that the facts' prompt carries (the stand-in calls the tool
            // that a system text names with its arguments)
            Path mira = dipHome.resolve("config/mira");
            Files.createDirectories(mira.resolve("infras/otel/agents/a1"));
            Files.writeString(mira.resolve("infras/otel/infra.json"), "{\"type\":\"OpenTelemetryReceiver\",\"displayName\":\"OTel\"}");
            Files.writeString(mira.resolve("infras/otel/agents/a1/agent.json"), "{\"type\":\"OpenTelemetryReceiver\",\"displayName\":\"weather\",\"state\":\"MANAGED\"}");
            Files.writeString(mira.resolve("settings.json"), "{\"aiFactsEnabledForAllAgents\":true,\"aiFactsAdditionalInstructions\":" + JSON.json("save_fact {\"topic\":\"OTHER\",\"analysis\":"
                    + "{\"title\":\"One managed agent\",\"summary\":\"weather is managed\",\"recommendation\":\"No action is needed\","
                    + "\"headlineFact\":{\"text\":{\"title\":\"weather\"}},\"supportingFacts\":[]}}") + "}");

            JsonObject facts = JsonParser.parseString(behindTheCheck("ai-facts", "otel", "a1")).getAsJsonObject();
            // the backend's own run stops at the licence's content, for the agent and for the estate
            String refused = facts.get("refused").getAsString();
            assertTrue(refused.startsWith("AI facts failed for 2 targets") && refused.contains("licenseKind"), refused);
            for (String level : new String[] {"agent", "estate"}) {
                JsonArray saved = facts.getAsJsonArray(level);
                assertEquals(1, saved.size(), facts.toString());
                JsonObject fact = saved.get(0).getAsJsonObject();
                assertEquals("One managed agent", fact.getAsJsonObject("analysis").get("title").getAsString());
                assertEquals("OPEN", fact.get("status").getAsString());
                assertEquals("[{\"infraName\":\"otel\",\"agentId\":\"a1\"}]", fact.get("contributingPopulation").toString());
            }
        } finally {
            llm.process.destroy();
        }
    }

    @Test
    void deletionImpactOfARecipeAskedWithoutOptionsIsThatOfAPlainDeletion() throws Exception {
        // the project's dashboards list through the caller's licensed profile: the default dashboard is deleted first
        try (var dashboards = Files.list(project.resolve("dashboards"))) {
            for (Path dashboard : dashboards.toList()) {
                send("DELETE", "projects/P1/dashboards/" + dashboard.getFileName().toString().replace(".json", ""), null);
            }
        }
        JsonObject impact = JsonParser.parseString(behindTheCheck("deletion-impact", "P1", key,
                "[{\"projectKey\":\"P1\",\"type\":\"RECIPE\",\"id\":\"compute_by_region\"}]")).getAsJsonObject();
        // without reconnection the recipe is not listed as a recipe deleted around its datasets
        assertTrue(impact.getAsJsonArray("deletedRecipes").isEmpty(), impact.toString());
    }

    @Test
    void editableDatasetRowShorterThanTheSchemaIsSaved() throws Exception {
        String columns = "{\"columns\":[{\"name\":\"a\",\"type\":\"string\"},{\"name\":\"b\",\"type\":\"string\"}]}";
        write("datasets/grid.json", "{\"type\":\"Inline\",\"managed\":true,\"params\":{},\"schema\":" + columns + "}");
        behindTheCheck("editable-save", "P1", "grid", "{\"data\":[[\"1\",\"x\"]],\"rowMapping\":[-1],\"schema\":" + columns + ",\"force\":true}");
        // the existing row sent back with one cell: the missing cell is saved blank
        behindTheCheck("editable-save", "P1", "grid", "{\"data\":[[\"2\"]],\"rowMapping\":[0],\"schema\":" + columns + ",\"force\":true}");
        String saved = Files.readString(project.resolve("datasets/grid.data"));
        assertTrue(saved.contains("\"2\"") && !saved.contains("\"1\""), saved);
    }

    @Test
    void collapsedZoneIsDrawnWhereGraphvizPlacedIt() throws Exception {
        write("datasets/folded.json", Files.readString(project.resolve("datasets/sales.json")));
        String zone = JsonParser.parseString(send("POST", "projects/P1/flow/zones", "{\"name\":\"Folded\",\"color\":\"#00ff00\"}").body())
                .getAsJsonObject().get("id").getAsString();
        send("POST", "projects/P1/flow/zones/" + zone + "/items", "{\"objectType\":\"DATASET\",\"objectId\":\"folded\"}");
        String svg = JsonParser.parseString(behindTheCheck("flow-graph", "P1", zone)).getAsString();
        // the zone's box, shifted to start at 0,0, is translated back by the same amount, as its cluster is
        Matcher node = Pattern.compile("<g [^>]*(?<![-\\w])id=\"zone_" + zone + "\"[^>]*>").matcher(svg);
        assertTrue(node.find(), svg);
        assertTrue(node.group().contains("transform=\"translate("), node.group());
    }

    /** Runs a query in a cell of the notebook, waits for its state in the notebook's history, and returns its result */
    static String runQuery(String notebookId, String cellId, String sql, String expectedState) throws Exception {
        String started = behindTheCheck("sql-notebook-run", "P1", notebookId, cellId, "{\"mode\":\"SQL\",\"connection\":\"pg\",\"sql\":\"" + sql + "\"}");
        String qid = JsonParser.parseString(started).getAsJsonObject().getAsJsonObject("toAddtoHistory").get("id").getAsString();
        long deadline = System.currentTimeMillis() + 300_000;
        String history = "";
        while (System.currentTimeMillis() < deadline) {
            history = send("GET", "projects/P1/sql-notebooks/" + notebookId + "/history", null).body();
            for (JsonElement query : JsonParser.parseString(history).getAsJsonObject().getAsJsonArray(cellId)) {
                String state = query.getAsJsonObject().get("state").getAsString();
                if (query.getAsJsonObject().get("id").getAsString().equals(qid) && !state.equals("RUNNING")) {
                    assertEquals(expectedState, state, history);
                    return behindTheCheck("sql-notebook-result", "P1", notebookId, qid);
                }
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("the query " + sql + " did not end: " + history);
    }

    /** Calls a job of {@link #call} in the backend's JVM and returns the result it prints */
    static synchronized String behindTheCheck(String... call) throws Exception {
        String prefix = "RESULT " + call[0] + " ";
        int before = backend.jvm.output().split(prefix, -1).length;
        OutputStream stdin = backend.jvm.process.getOutputStream();
        stdin.write((String.join("\t", call) + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            String[] results = backend.jvm.output().split(prefix, -1);
            // the result counts once its whole line is written
            if (results.length > before && results[results.length - 1].contains("\n")) {
                String result = results[results.length - 1].split("\n")[0];
                assertFalse(result.startsWith("failed: "), result);
                return result;
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no result of " + call[0] + ":\n" + backend.jvm.output());
            Thread.sleep(500);
        }
    }

    /** Builds a dataset with a job started through the public API with the key, and waits for its end */
    static void buildWithKey(String dataset) throws Exception {
        String id = JsonParser.parseString(send("POST", "projects/P1/jobs/", "{\"outputs\":[{\"id\":\"" + dataset + "\",\"type\":\"DATASET\",\"projectKey\":\"P1\"}],"
                + "\"type\":\"RECURSIVE_BUILD\"}").body()).getAsJsonObject().get("id").getAsString();
        long deadline = System.currentTimeMillis() + 300_000;
        String status = "";
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            status = send("GET", "projects/P1/jobs/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20") + "/", null).body();
            String state = JsonParser.parseString(status).getAsJsonObject().getAsJsonObject("baseStatus").get("state").getAsString();
            if (state.equals("DONE")) return;
            assertFalse(state.equals("FAILED") || state.equals("ABORTED"), status);
        }
        throw new AssertionError("the job of " + dataset + " did not end: " + status);
    }

    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(key, method, path, json);
    }

    static HttpResponse<String> send(String apiKey, String method, String path, String json) throws Exception {
        HttpResponse<String> r = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + ": " + r.body());
        return r;
    }

    /** A recipe from its input to a managed filesystem dataset, with its payload, as the DAOs read them */
    static void recipe(String type, String input, String output, String payload) throws Exception {
        write("datasets/" + output + ".json", "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"P1/"
                + output + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\"\\t\",\"charset\":\"utf8\"},\"schema\":"
                + (type.equals("pivot") ? "{\"columns\":[]}" : SALES) + ",\"partitioning\":{\"dimensions\":[]}}");
        write("recipes/compute_" + output + ".json", "{\"type\":\"" + type + "\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + input
                + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + output + "\"}]}}}");
        write("recipes/compute_" + output + "." + type, payload);
    }

    static void write(String rel, String content) throws Exception {
        Path file = project.resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
