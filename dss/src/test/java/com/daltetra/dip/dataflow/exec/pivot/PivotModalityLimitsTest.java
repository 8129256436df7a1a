/*
 * Runs the pivot's value-collection query on an H2 in-memory table of cities, with Paris three
 * times, Lyon twice and Nice once. It checks which values each limit mode keeps, with their
 * counts. modalities sets the same n as both the top-N limit and the minimum-occurrence limit, so
 * only the chosen mode decides which one applies.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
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

/** The pivot recipe's limit on the values that become columns, as its SQL collects them (run on H2) */
class PivotModalityLimitsTest {
    /**
     * Opened once in table and closed in close; table T exists only while this connection is open.
     */
    static Connection db;

    @BeforeAll
    static void table(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        db = DriverManager.getConnection("jdbc:h2:mem:pivot");
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE \"T\" (\"city\" VARCHAR)");
            s.execute("INSERT INTO \"T\" VALUES ('Paris'), ('Paris'), ('Paris'), ('Lyon'), ('Lyon'), ('Nice')");
        }
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
    }

    static List<String> modalities(PivotElement.PivotValueLimit limit, int n) throws Exception {
        PivotElement e = new PivotElement();
        e.keyColumns = List.of("city");
        e.valueLimit = limit;
        e.topnLimit = n;
        e.minOccLimit = n;
        // The query is built for table T and rendered with the H2 dialect. Each row gives a city
        // and its count, read from the column named by COUNT_COLUMN_NAME.
        String sql = new PivotElementSQLGenerator(e, null).generateValueCollectionQuery(new SQLUtils.SQLTable("T"), null)
                .toSQL(new H2SQLDialect());
        List<String> out = new ArrayList<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString("city") + "=" + rs.getLong(PivotElementSQLGenerator.COUNT_COLUMN_NAME));
        }
        // Sorted so that the comparison does not depend on the order in which rows come back.
        out.sort(null);
        return out;
    }

    @Test
    void topNKeepsTheMostFrequentValues() throws Exception {
        // With n = 2 the two most frequent cities are Paris (3) and Lyon (2); Nice (1) is dropped.
        assertEquals(List.of("Lyon=2", "Paris=3"), modalities(PivotElement.PivotValueLimit.TOP_N, 2));
    }

    @Test
    void atLeastNOccurrencesIsInclusive() throws Exception {
        // At least 2 keeps Lyon at exactly 2, so the bound is inclusive; NO_LIMIT with n = 0 keeps
        // all three cities.
        assertEquals(List.of("Lyon=2", "Paris=3"), modalities(PivotElement.PivotValueLimit.AT_LEAST_N_OCC, 2));
        assertEquals(List.of("Lyon=2", "Nice=1", "Paris=3"), modalities(PivotElement.PivotValueLimit.NO_LIMIT, 0));
    }
}
