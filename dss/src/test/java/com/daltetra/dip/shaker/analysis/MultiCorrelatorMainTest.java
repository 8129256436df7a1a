package com.daltetra.dip.shaker.analysis;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.backend.dss.ShakerToLino;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * MultiCorrelator's main on a lino cache folder as the chart engine writes it: two numeric columns are paired by
 * Pearson, a numeric and a categorical one by ANOVA, two categorical ones by chi-squared.
 */
class MultiCorrelatorMainTest {
    @Test
    void printsThePairwiseCorrelationsOfALinoCache(@TempDir File dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        MemTable mt = new MemTable();
        String[][] data = {{"Lyon", "20", "1000", "no"}, {"Paris", "30", "2100", "no"}, {"Oslo", "40", "2900", "yes"},
                {"Lyon", "50", "4200", "yes"}, {"Oslo", "60", "5000", "yes"}, {"Paris", "25", "1500", "no"}};
        String[] names = {"city", "age", "income", "owner"};
        for (String[] d : data) {
            Row row = mt.row();
            for (int i = 0; i < names.length; i++) row.with(mt.column(names[i]), d[i]);
            mt.appendRow(row);
        }
        ShakerToLino.fromPredictedMemTable(mt, dir, "cache", Arrays.asList(new SchemaColumn("city", Type.STRING),
                new SchemaColumn("age", Type.DOUBLE), new SchemaColumn("income", Type.DOUBLE), new SchemaColumn("owner", Type.STRING)), 100);

        ChildJvm run = ChildJvm.run(null, Map.of(), 120, MultiCorrelator.class.getName(), dir.getPath());
        String out = run.output();
        assertEquals(0, run.process.exitValue(), out);
        JsonObject result = JsonParser.parseString(out.substring(out.indexOf("{\n"))).getAsJsonObject();
        assertEquals("[\"city\",\"age\",\"income\",\"owner\"]", result.get("variables").toString());
        JsonArray lines = result.getAsJsonArray("lines");
        JsonObject incomeAge = cell(lines, 2, 1);
        assertEquals("NUM_NUM_PEARSON", incomeAge.get("type").getAsString());
        assertEquals(0.997894, incomeAge.get("pearson").getAsDouble(), 1e-6);
        assertEquals(3, incomeAge.get("grade").getAsInt());
        // age by city: means 35, 27.5, 50 around 37.5; between groups 525 on 3 - 1, within 662.5 on 6 - 3
        JsonObject ageCity = cell(lines, 1, 0);
        assertEquals("NUM_CAT_ANOVA", ageCity.get("type").getAsString());
        assertEquals((525 / 2.0) / (662.5 / 3), ageCity.get("anovaF").getAsDouble(), 1e-9);
        // Cohen's f: the groups' weighted squared spread, 525 / 6, over the within-group variance 662.5 / 6
        assertEquals(Math.sqrt(525 / 662.5), ageCity.get("cohenF").getAsDouble(), 1e-9);
        // owner by city: every expected count is 2 * 3 / 6 = 1; Lyon has one of each, Paris two "no", Oslo two "yes"
        JsonObject ownerCity = cell(lines, 3, 0);
        assertEquals("CAT_CAT_CHI2", ownerCity.get("type").getAsString());
        assertEquals(4.0, ownerCity.get("chi2").getAsDouble(), 1e-9);
    }

    private static JsonObject cell(JsonArray lines, int x, int y) {
        return lines.get(x).getAsJsonObject().getAsJsonArray("correlations").get(y).getAsJsonObject();
    }
}
