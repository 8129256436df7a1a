package com.daltetra.dip.shaker.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnNumericalRange;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-database translation of the numerical range filter, on the chain that the prepare recipe builds */
class SqlFilterAndFlagOnNumericalRangeTest {

    /** With neither bound, the range is open on both sides: every row with a number is kept */
    @Test
    void aRangeWithoutBoundsKeepsEveryNumber(@TempDir Path home) {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        PostgreSQLDialect dialect = new PostgreSQLDialect();
        SQLQueryWithSchema chain = new SQLQueryWithSchema();
        chain.setDialect(dialect);
        chain.from(new SQLUtils.SQLTable("prices"), "__input_table");
        chain.initWithSchema(new Schema(List.of(new SchemaColumn("price", Type.DOUBLE)), false));
        chain.select("price");
        FilterAndFlagOnNumericalRange.Parameter params = new FilterAndFlagOnNumericalRange.Parameter();
        params.appliesTo = AppliesToProcessor.AppliesTo.SINGLE_COLUMN;
        params.columns = List.of("price");
        String sql = new SqlFilterAndFlagOnNumericalRange(chain, params).apply().toSQL(dialect);
        assertEquals("WHERE \"price\" IS NOT NULL", sql.substring(sql.indexOf("WHERE")).trim());
    }
}
