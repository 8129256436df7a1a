/*
 * Turns a table with one header and one data cell into TSV while asking for zero rows, and checks
 * that the text is just the header name, with no trailing line break.
 */
package com.daltetra.dip.server.cobuild.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.utils.JSON;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CobuildFormattingUtilsTest {

    @BeforeAll
    static void configure(@TempDir Path home) {
        // The class reads its default limits from the backend's params when it loads.
        if (!DKUApp.isConfigured()) {
            // Both arguments get the same temporary directory, and the call is skipped when an
            // earlier test in the same JVM has already configured the app.
            DKUApp.configureNoConfig(home.toString(), home.toString());
        }
    }

    @Test
    void zeroDesiredRowsGiveTheHeaderLineOnly() {
        SerializedMemTableV2.Header header = new SerializedMemTableV2.Header();
        header.name = "city";
        SerializedMemTableV2 table = new SerializedMemTableV2();
        table.headers = List.of(header);
        // The chunk does hold one row, so the header-only result shows that the zero row count is
        // honoured, not that the table is empty.
        table.initialChunk = JSON.parse("{\"nbRows\":1,\"nbCols\":1,\"content\":[\"Paris\"]}", SerializedTableChunk.class);

        assertEquals("city", CobuildFormattingUtils.toTsv(0, table, Set.of(), 4000, 60000).tsv());
    }
}
