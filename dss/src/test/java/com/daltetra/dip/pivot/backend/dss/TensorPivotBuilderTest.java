/*
 * Builds a small two-column table in memory, writes it as a Lino cache in a temporary directory,
 * and runs aggregated pivot requests on one alphanumeric axis through LinoUtils.fromLino, reading
 * the cache with a LinoReader. Each test checks the response's axis labels, per-bin counts and
 * aggregation values. The cases are subtotals on and off, a value cap larger than the number of
 * distinct values, and an exclude filter.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TensorPivotBuilderTest {

    @Test
    void sumsAndAveragesEachBinOfAnAlphanumAxis(@TempDir File dir) throws Exception {
        // Every test configures the app against its own temporary directory before any table or
        // cache is built.
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        MemTable mt = new MemTable();
        // Binned by cat, a gets 1 + 2 + 3 = 6 over 3 rows and b gets 10 + 20 = 30 over 2 rows, so
        // b averages 15.
        String[][] data = {{"a", "1"}, {"b", "10"}, {"a", "2"}, {"b", "20"}, {"a", "3"}};
        for (String[] d : data) {
            Row row = mt.row();
            row.with(mt.column("cat"), d[0]);
            row.with(mt.column("amount"), d[1]);
            mt.appendRow(row);
        }
        List<SchemaColumn> columns = Arrays.asList(new SchemaColumn("cat", Type.STRING), new SchemaColumn("amount", Type.DOUBLE));
        // Writes the rows under the name "cache" in dir, with cat as a string and amount as a
        // double; this is the name the reader opens below.
        ShakerToLino.fromPredictedMemTable(mt, dir, "cache", columns, 100);

        // One axis alone goes through SimplePivotBuilder; with subtotals, through TensorPivotBuilder.
        for (boolean subTotals : new boolean[]{false, true}) {
            // A fresh request on each pass, so the subtotal flag is the only difference between
            // the two runs.
            PivotTableTensorRequest request = new PivotTableTensorRequest();
            request.type = PivotTableTensorRequest.RequestType.AGGREGATED_ND;
            request.computeSubTotals = subTotals;
            AxisDef axis = new AxisDef();
            axis.column = "cat";
            axis.type = AxisDef.Type.ALPHANUM;
            request.axes = new AxisDef[]{axis};
            request.aggregations.add(new Aggregation(Aggregation.Function.SUM, "amount", AxisDef.Type.NUMERICAL));
            request.aggregations.add(new Aggregation(Aggregation.Function.AVG, "amount", AxisDef.Type.NUMERICAL));

            PivotTableTensorResponse resp;
            // Try-with-resources closes the reader once the response is built, before the
            // assertions.
            try (LinoReader reader = new LinoReader(dir, "cache")) {
                resp = (PivotTableTensorResponse) LinoUtils.fromLino(request, reader, null);
            }
            // The test does not rely on the order of the bins: it looks up the slot of "a" by its
            // label, and with two bins "b" is in slot 1 - a.
            int a = resp.axisLabels[0].get(0).label.equals("a") ? 0 : 1;
            assertEquals(3, resp.counts.tensor[a]);
            assertEquals(2, resp.counts.tensor[1 - a]);
            assertEquals(6.0, resp.aggregations.get(0).getAsDouble(a));
            assertEquals(30.0, resp.aggregations.get(0).getAsDouble(1 - a));
            // Aggregation 1 is the AVG, following the order in which aggregations were added to
            // the request: 30 / 2 = 15.
            assertEquals(15.0, resp.aggregations.get(1).getAsDouble(1 - a));
            if (subTotals) {
                // With subtotals on, the grand total follows the two bins in slot 2: 6 + 30 = 36.
                assertEquals(36.0, resp.aggregations.get(0).getAsDouble(2));
            }
        }
    }

    @Test
    void aValueCapAboveTheValueCountAddsNoEmptySlotWithSubtotals(@TempDir File dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        MemTable mt = new MemTable();
        for (String cat : new String[]{"a", "b", "a"}) {
            Row row = mt.row();
            row.with(mt.column("cat"), cat);
            row.with(mt.column("amount"), "1");
            mt.appendRow(row);
        }
        ShakerToLino.fromPredictedMemTable(mt, dir, "cache",
                Arrays.asList(new SchemaColumn("cat", Type.STRING), new SchemaColumn("amount", Type.DOUBLE)), 100);

        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableTensorRequest.RequestType.AGGREGATED_ND;
        request.computeSubTotals = true;
        AxisDef axis = new AxisDef();
        axis.column = "cat";
        axis.type = AxisDef.Type.ALPHANUM;
        // Ten is above the two distinct values a and b, so pruning keeps both.
        axis.sortPrune.maxValues = 10;
        request.axes = new AxisDef[]{axis};
        request.aggregations.add(new Aggregation(Aggregation.Function.SUM, "amount", AxisDef.Type.NUMERICAL));

        PivotTableTensorResponse resp;
        try (LinoReader reader = new LinoReader(dir, "cache")) {
            resp = (PivotTableTensorResponse) LinoUtils.fromLino(request, reader, null);
        }
        // "a", "b" and the total, and as many slots in the counts.
        assertEquals(3, resp.axisLabels[0].size());
        assertEquals(3, resp.counts.tensor.length);
    }

    @Test
    void anExcludeFilterKeepsTheRowsOfOtherValues(@TempDir File dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        MemTable mt = new MemTable();
        for (String cat : new String[]{"a", "b", "a", "b"}) {
            Row row = mt.row();
            row.with(mt.column("cat"), cat);
            row.with(mt.column("amount"), "1");
            mt.appendRow(row);
        }
        ShakerToLino.fromPredictedMemTable(mt, dir, "cache",
                Arrays.asList(new SchemaColumn("cat", Type.STRING), new SchemaColumn("amount", Type.DOUBLE)), 100);

        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableTensorRequest.RequestType.AGGREGATED_ND;
        AxisDef axis = new AxisDef();
        axis.column = "cat";
        axis.type = AxisDef.Type.ALPHANUM;
        request.axes = new AxisDef[]{axis};
        request.aggregations.add(new Aggregation(Aggregation.Function.SUM, "amount", AxisDef.Type.NUMERICAL));
        RowFilter filter = new RowFilter();
        filter.filterType = ChartFilter.FilterType.ALPHANUM;
        filter.column = "cat";
        filter.columnType = AxisDef.Type.ALPHANUM;
        // With excludeOtherValues false, only the listed values are dropped: the two rows of "a"
        // go and the two of "b" stay.
        filter.excludeOtherValues = false;
        filter.excludedValues = List.of("a");
        request.filters.add(filter);

        PivotTableTensorResponse resp;
        try (LinoReader reader = new LinoReader(dir, "cache")) {
            resp = (PivotTableTensorResponse) LinoUtils.fromLino(request, reader, null);
        }
        // The excluded value yields no axis label at all, rather than an empty bin.
        assertEquals(1, resp.axisLabels[0].size());
        assertEquals("b", resp.axisLabels[0].get(0).label);
        // Both remaining rows fall in b's single slot.
        assertEquals(2, resp.counts.tensor[0]);
    }
}
