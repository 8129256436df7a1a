package com.daltetra.dip.datasets.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** A map cell of a dataset, as its JSON text is written into an Iceberg map column. */
class IcebergValueConverterTest {
    @Test
    void keepsLargeNumbersAndNullValuesOfAMapCell() {
        Types.MapType type = Types.MapType.ofOptional(1, 2, Types.StringType.get(), Types.LongType.get());
        Map<?, ?> map = (Map<?, ?>) new IcebergValueConverter().toIcebergValue("{\"views\":12345678901,\"likes\":null}", type);
        assertEquals(12345678901L, map.get("views"));
        assertTrue(map.containsKey("likes"));
        assertNull(map.get("likes"));
    }
}
