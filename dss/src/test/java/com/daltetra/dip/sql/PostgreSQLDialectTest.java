package com.daltetra.dip.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import java.nio.file.Path;
import java.sql.Types;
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
}
