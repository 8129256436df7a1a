/*
 * Runs the join recipe's generated SQL against two small H2 in-memory tables and compares the rows
 * each join type returns. It also checks which columns the AUTO_NON_CONFLICTING mode selects.
 * tables creates L, R and the matching dataset descriptions once for the class. join parses the
 * parameters for one join type, resolves the selected columns, generates H2 SQL and returns each
 * row as a sorted, dash-joined string.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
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
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The join recipe's join types, as its SQL joins two tables (run on H2) */
class JoinTypesTest {
    /**
     * Opened in tables and closed in close; the in-memory database named join lives only while
     * this connection stays open.
     */
    static Connection db;
    static Map<String, Dataset> sources;
    static Dataset output;

    /**
     * Builds dataset P.name from a serialized H2 description; columns is the JSON array of its
     * schema's columns.
     */
    static Dataset dataset(String name, String columns) {
        return Dataset.fromSerialized("P." + name, JSON.parse("{\"type\":\"H2\",\"projectKey\":\"P\",\"name\":\"" + name
                + "\",\"schema\":{\"columns\":" + columns + "}}", SerializedDataset.class));
    }

    @BeforeAll
    static void tables(@TempDir Path home) throws Exception {
        // Configured first, before any Dataset is built from JSON below.
        DKUApp.configureNoConfig(home.toString(), home.toString());
        db = DriverManager.getConnection("jdbc:h2:mem:join");
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE \"L\" (\"k\" VARCHAR, \"a\" INT)");
            // L and R share only the key x: y has no match in R and z has none in L, so each join
            // type's handling of unmatched rows shows in its output.
            s.execute("INSERT INTO \"L\" VALUES ('x', 1), ('y', 2)");
            s.execute("CREATE TABLE \"R\" (\"k\" VARCHAR, \"b\" INT)");
            s.execute("INSERT INTO \"R\" VALUES ('x', 10), ('z', 30)");
        }
        sources = Map.of("L", dataset("L", "[{\"name\":\"k\",\"type\":\"string\"},{\"name\":\"a\",\"type\":\"int\"}]"),
                "R", dataset("R", "[{\"name\":\"k\",\"type\":\"string\"},{\"name\":\"b\",\"type\":\"int\"}]"));
        output = dataset("O", "[{\"name\":\"a\",\"type\":\"int\"},{\"name\":\"b\",\"type\":\"int\"}]");
    }

    @AfterAll
    static void close() throws Exception {
        db.close();
    }

    /**
     * Table 0 is L and table 1 is R, joined on equal k, and L.a then R.b are selected, so each row
     * reads 'a-b'.
     */
    static List<String> join(String type) throws Exception {
        JoinRecipePayloadParams params = JSON.parse("{\"virtualInputs\":[{\"index\":0,\"name\":\"L\"},{\"index\":1,\"name\":\"R\"}],"
                + "\"joins\":[{\"table1\":0,\"table2\":1,\"type\":\"" + type + "\",\"on\":[{\"column1\":{\"table\":0,\"name\":\"k\"},"
                + "\"column2\":{\"table\":1,\"name\":\"k\"},\"type\":\"EQ\"}]}],"
                + "\"selectedColumns\":[{\"table\":0,\"name\":\"a\"},{\"table\":1,\"name\":\"b\"}]}", JoinRecipePayloadParams.class);
        // the table aliases, as the recipe's helper sets them before the query is generated
        JoinRecipeHelper.unicizeTableAliases(params);
        // The selected columns are resolved against the source schemas before the generator reads
        // them.
        params.resolveSelectedColumns(sources, false);
        JoinQueryGenerator generator = new JoinQueryGenerator(params, sources,
                Map.of("L", new SQLUtils.SQLTable("L"), "R", new SQLUtils.SQLTable("R")), output, JoinOutputRole.MAIN);
        generator.setVirtualColumns(Map.of());
        List<String> out = new ArrayList<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(generator.generateSQL(new H2SQLDialect()))) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are 1-based. A SQL NULL comes back from getString as null, and
                // String.join writes it as 'null', which gives '2-null'.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                out.add(String.join("-", row));
            }
        }
        // Natural-order sorting makes the result independent of the order in which the query
        // returns rows.
        out.sort(null);
        return out;
    }

    @Test
    void eachTypeKeepsItsUnmatchedRows() throws Exception {
        // INNER keeps only key x, so a=1 with b=10; LEFT adds y as 2-null, and RIGHT adds z as
        // null-30.
        assertEquals(List.of("1-10"), join("INNER"));
        assertEquals(List.of("1-10", "2-null"), join("LEFT"));
        assertEquals(List.of("1-10", "null-30"), join("RIGHT"));
        // (H2 has no FULL OUTER JOIN)
        assertEquals(List.of("2"), join("LEFT_ANTI"));
    }

    @Test
    void autoNonConflictingSkipsAComputedColumnWhoseNameIsTaken() {
        // R's computed column a and its k both take names that L's columns already use, so the
        // expected selection leaves them out and keeps only 0.k, 0.a and 1.b. No join condition is
        // needed to resolve the selection.
        JoinRecipePayloadParams params = JSON.parse("{\"virtualInputs\":[{\"index\":0,\"name\":\"L\",\"outputColumnsSelectionMode\":\"AUTO_NON_CONFLICTING\"},"
                + "{\"index\":1,\"name\":\"R\",\"outputColumnsSelectionMode\":\"AUTO_NON_CONFLICTING\","
                + "\"computedColumns\":[{\"name\":\"a\",\"mode\":\"GREL\",\"expr\":\"1\"}]}],"
                + "\"joins\":[{\"table1\":0,\"table2\":1,\"type\":\"LEFT\"}]}", JoinRecipePayloadParams.class);
        params.resolveSelectedColumns(sources, false);
        List<String> names = new ArrayList<>();
        // Each selected column is written as table index, a dot, then its name.
        params.getSelectedColumns().forEach(c -> names.add(c.table + "." + c.name));
        assertEquals(List.of("0.k", "0.a", "1.b"), names);
    }
}
