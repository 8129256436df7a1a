/*
 * Runs HistoryActionsSearchDAO against a real PostgreSQL database that is created for the class,
 * loaded with the schema file and rows in three history tables, and dropped afterwards. Action 1
 * holds a blueprint ADD revision. Action 2 holds that blueprint's UPDATE revision and an artifact
 * ADD revision, so the tests can check order, paging, before and after states and each filter. The
 * DAO is built once in createDatabase and shared by both tests, which only read.
 */
package com.daltetra.gh.core.storage.sql.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.storage.sql.QueryDslJdbcTemplate;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The history search that Govern's history pages read: on the schema that init-db makes (PostgreSQL
 * on 127.0.0.1:5432, user postgres, a database of its own), two actions that create then rename a
 * blueprint and create an artifact.
 */
public class HistoryActionsSearchDAOTest {

    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    /**
     * Dropping the hyphens of a random UUID keeps the name a valid unquoted PostgreSQL identifier
     * and apart from the database of any other run.
     */
    private static final String DATABASE = "gh_history_test_" + UUID.randomUUID().toString().replace("-", "");
    private static HistoryActionsSearchDAO dao;

    @BeforeAll
    public static void createDatabase() throws Exception {
        // The database is created over a connection to the server's default database, since the
        // new one does not exist yet to connect to.
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + DATABASE);
        }
        Path root = Path.of("").toAbsolutePath();
        // Climbs from the working directory to the first ancestor that holds 003_com, where the
        // schema file lives; some ancestor must hold it.
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "postgres");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The whole schema script goes through a single execute, which the PostgreSQL driver
            // accepts as several statements.
            statement.execute(Files.readString(root.resolve("003_com/src/main/resources/govern/migrations/V10000/sql/0001_schema.sql")));
            statement.execute("INSERT INTO history_actions (history_action_json) VALUES"
                    + " ('{\"id\": 1, \"type\": \"UI_BLUEPRINT_CREATE\", \"timestamp\": 1000, \"user\": \"alice\"}'),"
                    + " ('{\"id\": 2, \"type\": \"UI_BLUEPRINT_UPDATE\", \"timestamp\": 2000, \"user\": \"bob\"}')");
            // Revision 11 updates bp1 after revision 10 added it, which gives the DAO an earlier
            // state to pair with the update.
            statement.execute("INSERT INTO blueprints_history (_revision_json, blueprint_json) VALUES"
                    + " ('{\"id\": 10, \"actionId\": 1, \"operation\": \"ADD\", \"timestamp\": 1000, \"entityType\": \"BLUEPRINT\"}', '{\"id\": \"bp1\", \"name\": \"First\"}'),"
                    + " ('{\"id\": 11, \"actionId\": 2, \"operation\": \"UPDATE\", \"timestamp\": 2000, \"entityType\": \"BLUEPRINT\"}', '{\"id\": \"bp1\", \"name\": \"Second\"}')");
            // Revision 12 also belongs to action 2, so that action has two revisions of different
            // entity types.
            statement.execute("INSERT INTO artifacts_history (_revision_json, artifact_json) VALUES"
                    + " ('{\"id\": 12, \"actionId\": 2, \"operation\": \"ADD\", \"timestamp\": 2000, \"entityType\": \"ARTIFACT\"}',"
                    + " '{\"id\": \"ar1\", \"name\": \"Model\", \"blueprintVersionId\": {\"blueprintId\": \"bp1\", \"versionId\": \"v1\"}}')");
        }
        // An anonymous subclass sets the inherited querydslJdbcTemplate in its instance
        // initializer, so the DAO reads the new database.
        dao = new HistoryActionsSearchDAO() {
            {
                querydslJdbcTemplate = new QueryDslJdbcTemplate(dataSource);
            }
        };
        // The row mapper field is declared on HistoryActionsSearchDAO and is set by reflection;
        // setAccessible allows the write whatever the field's access.
        Field rowMapper = HistoryActionsSearchDAO.class.getDeclaredField("enrichedHistoryActionRowMapper");
        rowMapper.setAccessible(true);
        rowMapper.set(dao, new EnrichedHistoryActionRowMapper());
    }

    @AfterAll
    public static void dropDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
            // WITH (FORCE) lets the drop go through even if a session is still open on the
            // database, and IF EXISTS keeps it from failing when the database is already gone.
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
        }
    }

    /**
     * A null afterActionId reads from the newest action; with an id, only the actions that come
     * after it in newest-first order are read. The stream is collected in full.
     */
    private static List<EnrichedHistoryAction> search(HistorySearchConfig config, Long afterActionId) {
        return dao.searchHistoryActionsStream(config, afterActionId).toList();
    }

    @Test
    public void actionsComeNewestFirstWithTheEntityBeforeAndAfterEachRevision() {
        List<EnrichedHistoryAction> all = search(new HistorySearchConfig.AllEntitiesHistorySearchConfig(), null);
        // Newest first means action 2 comes before action 1.
        assertEquals(List.of(2L, 1L), all.stream().map(a -> a.historyAction.id).toList());
        assertEquals(2, all.get(0).historyRevisions.size());
        // The first revision of action 2 is the blueprint update: before is the state from
        // revision 10, and after is the renamed one.
        EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision rename = (EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision) all.get(0).historyRevisions.get(0);
        assertEquals("First", rename.before.name);
        assertEquals("Second", rename.after.name);
        assertEquals(10, rename.previousRevision);
        EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision creation = (EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision) all.get(1).historyRevisions.get(0);
        // A creation has no earlier state, so before is null.
        assertNull(creation.before);

        // The next page starts after the last action read.
        assertEquals(List.of(1L), search(new HistorySearchConfig.AllEntitiesHistorySearchConfig(), 2L).stream().map(a -> a.historyAction.id).toList());
    }

    @Test
    public void filtersSelectTheActionsAndTheirRevisions() {
        HistorySearchConfig.ArtifactHistorySearchConfig artifact = new HistorySearchConfig.ArtifactHistorySearchConfig();
        artifact.artifactId = "ar1";
        // The artifact filter keeps only action 2, and within it only the artifact revision,
        // leaving out the blueprint revision that the action also holds.
        List<EnrichedHistoryAction> found = search(artifact, null);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).historyRevisions.size());
        assertEquals("ar1", ((EnrichedHistoryRevision.EnrichedHistoryArtifactRevision) found.get(0).historyRevisions.get(0)).after.id);

        artifact.artifactId = "other";
        assertEquals(0, search(artifact, null).size());

        HistorySearchConfig.BlueprintHistorySearchConfig blueprint = new HistorySearchConfig.BlueprintHistorySearchConfig();
        blueprint.blueprintId = "bp1";
        // Blueprint and operation together select the ADD of bp1 in action 1 and leave out its
        // UPDATE in action 2.
        blueprint.operation = "ADD";
        assertEquals(List.of(1L), search(blueprint, null).stream().map(a -> a.historyAction.id).toList());

        HistorySearchConfig.AllEntitiesHistorySearchConfig byUser = new HistorySearchConfig.AllEntitiesHistorySearchConfig();
        byUser.user = "alice";
        assertEquals(List.of(1L), search(byUser, null).stream().map(a -> a.historyAction.id).toList());
        // Clearing user before setting the date bound keeps the two filters from combining; the
        // bound lies between the two actions' timestamps, so only action 2 comes after it.
        byUser.user = null;
        byUser.actionAfterDate = 1500L;
        assertEquals(List.of(2L), search(byUser, null).stream().map(a -> a.historyAction.id).toList());
    }
}
