/*
 * Checks that canonicalizeProjectedColumns gives every projected column an alias that no other
 * column's alias or name repeats.
 */
package com.daltetra.dip.llm.retrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.retrieval.SnowflakeDatasetCreatedKnowledgeBankService.ProjectedColumn;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The aliases that a Snowflake Cortex search service projects for the dataset's columns. */
class SnowflakeDatasetCreatedKnowledgeBankServiceTest {

    @Test
    void givesDistinctAliasesWhenASuffixedAliasIsAlsoAColumnName() {
        List<ProjectedColumn> columns = SnowflakeDatasetCreatedKnowledgeBankService.canonicalizeProjectedColumns(List.of(
                new ProjectedColumn("Title", null, Type.STRING, true),
                new ProjectedColumn("title", null, Type.STRING, false),
                new ProjectedColumn("title_2", null, Type.STRING, false)));
        // Trace of the expected aliases: Title becomes title; the second title then collides and
        // gets title_2; the real title_2 column collides with that alias, so it gets title_2_2
        // rather than a duplicate.
        assertEquals(List.of("title", "title_2", "title_2_2"), columns.stream().map(ProjectedColumn::normalizedName).toList());
    }
}
