package com.daltetra.dip.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Hive delimited text of complex columns, as written and read back. */
class HiveBasicSerDeParserTest {
    @Test
    void aStructWithAnEmptyFieldReadsBackAsWritten() {
        SchemaColumn col = new SchemaColumn("address", Type.OBJECT);
        col.objectFields = new ArrayList<>(List.of(new SchemaColumn("street", Type.STRING),
                new SchemaColumn("unit", Type.STRING), new SchemaColumn("city", Type.STRING)));
        char[] separators = {'\u0002', '\u0003', '\u0004'};
        JSONObject address = new JSONObject().put("street", "1 Main St").put("unit", "").put("city", "Paris");

        String text = HiveBasicSerDeParser.serializeStruct(address, col, separators, 0);
        JSONObject read = HiveBasicSerDeParser.parseStruct(text, col, separators, 0);

        assertEquals(3, read.length(), text);
        assertEquals("1 Main St", read.getString("street"));
        assertEquals("", read.getString("unit"));
        assertEquals("Paris", read.getString("city"));
    }
}
