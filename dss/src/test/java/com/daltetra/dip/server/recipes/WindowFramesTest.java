/*
 * Builds an in-memory H2 table of group, time and value rows once, and describes it as an H2
 * dataset with a matching schema. For each test it generates the window recipe's SQL from a window
 * description and runs it against that table. The helper sums fixes partitioning by g, ordering by
 * t and a sum of v, so each test varies only the frame. Results come back as strings made of
 * group, time and sum, sorted by group then time. The last test checks an ordering requirement on
 * the params alone, without running SQL.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowDesc;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowValue;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The window recipe's frames, as its SQL computes them (run on H2) */
class WindowFramesTest {
    static Connection db;
    static Dataset source;

    @BeforeAll
    static void table(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        // A named in-memory H2 database lives only while a connection to it stays open, so db is
        // kept open until close runs.
        db = DriverManager.getConnection("jdbc:h2:mem:window");
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE \"T\" (\"g\" VARCHAR, \"t\" INT, \"v\" INT)");
            // Group a has three rows with values 1, 10 and 100, and group b has a single row,
            // which makes every frame sum easy to tell apart.
            s.execute("INSERT INTO \"T\" VALUES ('a', 1, 1), ('a', 2, 10), ('a', 3, 100), ('b', 1, 5)");
        }
        String schema = "{\"columns\":[{\"name\":\"g\",\"type\":\"string\"},{\"name\":\"t\",\"type\":\"int\"},{\"name\":\"v\",\"type\":\"int\"}]}";
        source = Dataset.fromSerialized("P.T", JSON.parse("{\"type\":\"H2\",\"projectKey\":\"P\",\"name\":\"T\",\"schema\":" + schema + "}", SerializedDataset.class));
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
    }

    static List<String> sums(WindowDesc window) throws Exception {
        WindowRecipePayloadParams params = new WindowRecipePayloadParams();
        // These assignments overwrite whatever the caller set for partitioning and ordering, so
        // only the caller's frame fields take effect.
        window.enablePartitioning = true;
        window.partitioningColumns = List.of("g");
        window.enableOrdering = true;
        window.orders = List.of(new WindowRecipePayloadParams.Order("t", false));
        params.windows = List.of(window);
        WindowValue v = new WindowValue();
        v.column = "v";
        v.sum = true;
        params.values = List.of(v);
        String sql = new WindowQueryGenerator(params, source, new SQLUtils.SQLTable("T"), source).generateSQL(new H2SQLDialect(), false);
        List<String> out = new ArrayList<>();
        // The outer ORDER BY makes the list order stable. Each row becomes group, t, an equals
        // sign and v_sum, for example a2=11.
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql + " ORDER BY \"g\", \"t\"")) {
            while (rs.next()) out.add(rs.getString("g") + rs.getInt("t") + "=" + rs.getLong("v_sum"));
        }
        return out;
    }

    @Test
    void withoutLimitsTheFrameRunsFromTheStartOfThePartition() throws Exception {
        // Without limits, each row sums from the start of its partition. Group a gives 1, 1+10=11
        // and 1+10+100=111, and group b starts again at 5.
        assertEquals(List.of("a1=1", "a2=11", "a3=111", "b1=5"), sums(new WindowDesc()));
    }

    @Test
    void rowsBeforeAndAfter() throws Exception {
        WindowDesc w = new WindowDesc();
        w.enableLimits = true;
        w.windowLimitMode = WindowRecipePayloadParams.WindowLimitMode.ROWS;
        w.limitPreceding = true;
        w.precedingRows = 1;
        w.limitFollowing = true;
        w.followingRows = 0;
        // One preceding row and no following row: a3 sums 10+100=110, while a1 has no preceding
        // row and stays 1, and b1 gives 5 on its own.
        assertEquals(List.of("a1=1", "a2=11", "a3=110", "b1=5"), sums(w));
    }

    @Test
    void lagDifferenceNeedsAnOrderedWindow() {
        WindowRecipePayloadParams params = new WindowRecipePayloadParams();
        WindowValue v = new WindowValue();
        v.column = "v";
        v.lagDiff = true;
        params.values = List.of(v);
        // No window is configured here, so the lag difference alone is enough to make the params
        // report an ordered aggregation.
        assertTrue(params.hasOrderedAggregations());
    }
}
