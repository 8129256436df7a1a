/*
 * Checks the PostgreSQL dialect on fixed inputs: identifier and string quoting, type mapping from
 * JDBC metadata, statement splitting, and where the splitter reports a marker. A single dialect is
 * created once, after the app is configured on a temporary home, and all tests share it.
 */
package com.daltetra.dip.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import java.nio.file.Path;
import java.sql.Types;
import java.time.Duration;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PostgreSQL dialect's quoting and its mapping of database types to schema types. */
class PostgreSQLDialectTest {
    static PostgreSQLDialect dialect;

    @BeforeAll
    static void create(@TempDir Path home) {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        dialect = new PostgreSQLDialect();
    }

    @Test
    void quotesIdentifiersAndStringsByDoublingTheirQuote() {
        // Each inner double quote is doubled and the whole name is wrapped, so my "col" becomes
        // "my ""col""".
        assertEquals("\"my \"\"col\"\"\"", dialect.quoteIdentifier("my \"col\""));
        assertEquals("'O''Brien'", dialect.quoteString("O'Brien"));
    }

    @Test
    void mapsDatabaseTypesToSchemaTypes() {
        assertEquals(Type.BIGINT, dialect.fromSQLType("n", Types.BIGINT, "int8", 19, 0, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS).getType());
        assertEquals(Type.DOUBLE, dialect.fromSQLType("n", Types.NUMERIC, "numeric", 10, 2, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS).getType());
        assertEquals(Type.STRING, dialect.fromSQLType("n", Types.VARCHAR, "text", 0, 0, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS).getType());
        assertEquals(Type.GEOMETRY, dialect.fromSQLType("g", Types.OTHER, "geography", 0, 0, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS).getType());
    }

    @Test
    void splitsStatementsThatUsePositionalParameters() {
        // The $1 and $2 placeholders stay inside the first statement, the split happens only at
        // the semicolon, and the space after it is dropped from the second statement.
        assertArrayEquals(new String[]{"SELECT $1 + $2", "SELECT 3"}, dialect.getSplitter().split("SELECT $1 + $2; SELECT 3"));
    }

    /** As the SQL recipe looks for its insertion marker: only in comments, and the insert goes before the comment. */
    @Test
    void findsNoMarkerInCommentsWhenItStandsOutsideThem() {
        Pattern marker = Pattern.compile("\\bdku_main_statement\\b", Pattern.CASE_INSENSITIVE);
        String outside = "SELECT 1 AS dku_main_statement";
        String both = outside + "\n-- dku_main_statement\nSELECT 2";
        // The preemptive timeout runs both searches on another thread and fails after ten seconds,
        // so a search that never ends fails the test instead of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // With no comment in the text, the result is the text's length, which stands for no
            // match.
            assertEquals(outside.length(), dialect.getSplitter().findFirstMatch(outside, marker, 0, true, false, false));
            // The SELECT line's occurrence is passed over, and the result is the start of the --
            // comment, not the start of the word inside it.
            assertEquals(both.indexOf("--"), dialect.getSplitter().findFirstMatch(both, marker, 0, true, false, false));
        });
    }
}
