/*
 * Checks the MySQL dialect against fixed expected strings: backtick quoting, the LIMIT suffix,
 * string column lengths read and written, and date formatting through the expression builder. A
 * single dialect is created once, after the app is configured on a temporary home, and all tests
 * share it.
 */
package com.daltetra.dip.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Locale;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MySQL dialect (MySQL and MariaDB connections): its quoting, limits and string columns. */
class MySQLDialectTest {
    static MySQLDialect dialect;

    @BeforeAll
    static void create(@TempDir Path home) {
        // Runs once before the tests, and the dialect is created only after the app has been
        // configured on the temporary directory.
        DKUApp.configureNoConfig(home.toString(), home.toString());
        dialect = new MySQLDialect();
    }

    @Test
    void quotesIdentifiersWithBackticksAndLimitsWithLimit() {
        assertEquals("`order`", dialect.quoteIdentifier("order"));
        // Runs of whitespace are collapsed and the ends trimmed, so only the words and their order
        // are compared, not the dialect's line breaks or padding.
        assertEquals("SELECT * FROM t LIMIT 10", dialect.getLimitedQuery("SELECT * FROM t", 10).replaceAll("\\s+", " ").trim());
    }

    @Test
    void keepsBoundedStringLengthsAndRefusesUnlimitedOnes() {
        assertEquals(20, dialect.fromSQLType("n", Types.VARCHAR, "VARCHAR", 20, 0, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS).maxLength);
        SchemaColumn text = new SchemaColumn("t", Type.STRING);
        text.maxLength = 30;
        assertEquals("varchar(30)", dialect.getSQLType(text, null).sqlDecl);
        // The two negative lengths are separate cases: -2 gives longtext, while -1 throws.
        text.maxLength = -2;
        assertEquals("longtext", dialect.getSQLType(text, null).sqlDecl);
        text.maxLength = -1;
        assertThrows(RuntimeException.class, () -> dialect.getSQLType(text, null));
    }

    /** As a prepare step formats dates in the database: an apostrophe in the format's text stays inside the literal. */
    @Test
    void formatsDatesWithAnApostropheInTheFormatsText() {
        ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
        // The pattern HH 'o''clock' becomes %H followed by the quoted text o'clock, and that
        // apostrophe is doubled again inside the SQL literal.
        assertEquals("DATE_FORMAT(`d`, '%H o''clock')",
                ef.col("d").format(ef.cst(Type.DATEONLY), ef.cst("HH 'o''clock'"), ef.cst(Locale.US), ef.cst("UTC")).toSQL(dialect));
    }
}
