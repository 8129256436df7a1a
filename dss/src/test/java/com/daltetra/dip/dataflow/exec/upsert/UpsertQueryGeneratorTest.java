/*
 * Builds the upsert recipe's source select for H2, copying from S into T, both with columns id and
 * country, and upserting on the key id. It checks that once the target is partitioned on country
 * by exact value, the select refers to the destination partition variable for country. The
 * partitioning is set before generateSourceSelect, so the select is generated with it.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The source select of the upsert recipe, as the upsert queries embed it. */
class UpsertQueryGeneratorTest {

    @Test
    void aPartitionedTargetGetsTheDestinationPartitionValue(@TempDir Path home) {
        // The app is configured on this test's temporary directory before the datasets are built
        // from JSON.
        DKUApp.configureNoConfig(home.toString(), home.toString());
        String schema = "{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"country\",\"type\":\"string\"}]}";
        Dataset source = Dataset.fromSerialized("P.S", JSON.parse("{\"type\":\"H2\",\"projectKey\":\"P\",\"name\":\"S\",\"schema\":" + schema + "}", SerializedDataset.class));
        Dataset target = Dataset.fromSerialized("P.T", JSON.parse("{\"type\":\"H2\",\"projectKey\":\"P\",\"name\":\"T\",\"schema\":" + schema + "}", SerializedDataset.class));
        UpsertRecipePayloadParams params = new UpsertRecipePayloadParams();
        params.keys.add(new UpsertRecipePayloadParams.UpsertKey("id"));
        UpsertQueryGenerator generator = new UpsertQueryGenerator(params, source, null, new SQLUtils.SQLTable("S"), target, null, new SQLUtils.SQLTable("T"));
        // The two nulls leave the first arguments unset, and the scheme has one exact-value
        // dimension on country.
        generator.setPartitioning(null, null, new PartitioningScheme().addDimension(new ExactValueDimension("country")));

        String select = generator.generateSourceSelect(new H2SQLDialect());

        assertTrue(select.contains("$DKU_DST_country"), select);
    }
}
