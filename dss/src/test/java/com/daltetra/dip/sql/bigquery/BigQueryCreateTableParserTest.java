/*
 * Parses CREATE TABLE statements into a map from column name to type text. The tests check one
 * full statement, and two malformed ones whose error messages are matched by prefix.
 */
package com.daltetra.dip.sql.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The column types that the BigQuery dialect reads from a dataset's custom CREATE TABLE statement,
 * to cast the values it inserts.
 */
public class BigQueryCreateTableParserTest {
    @Test
    public void readsColumnTypesOfACustomCreateStatement() {
        Map<String, String> types = new BigQueryCreateTableParser(
                "CREATE TABLE IF NOT EXISTS `proj.ds.t` (id INT64 NOT NULL, `my col` STRING, "
                + "price NUMERIC(10, 2), date DATE, tags ARRAY<STRUCT<name STRING, score FLOAT64>>) "
                + "PARTITION BY date OPTIONS(description='x')").getFieldTypes();

        // Backticks are removed from names. The space after a comma inside a type is dropped, so
        // NUMERIC(10, 2) gives NUMERIC(10,2), while the space between a nested field and its type
        // stays. PARTITION BY and OPTIONS after the column list add no entry.
        assertEquals(Map.of("id", "INT64", "my col", "STRING", "price", "NUMERIC(10,2)", "date", "DATE",
                "tags", "ARRAY<STRUCT<name STRING,score FLOAT64>>"), types);
    }

    @Test
    public void failsOnAStatementItCannotRead() {
        RuntimeException truncated = assertThrows(RuntimeException.class,
                () -> new BigQueryCreateTableParser("CREATE TABLE t (id INT64").getFieldTypes());
        assertTrue(truncated.getMessage().startsWith("Unexpected end of expression, expected : "), truncated.getMessage());

        RuntimeException wrong = assertThrows(RuntimeException.class,
                () -> new BigQueryCreateTableParser("CREATE TABLE t (id INT64,, x STRING)").getFieldTypes());
        // The second comma of ",," is the token that is not recognized, and the position after
        // "1:" is left out of the check.
        assertTrue(wrong.getMessage().startsWith("Did not recognize expression \",\" at 1:"), wrong.getMessage());
    }
}
