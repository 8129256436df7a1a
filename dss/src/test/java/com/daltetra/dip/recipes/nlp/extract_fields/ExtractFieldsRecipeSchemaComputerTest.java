package com.daltetra.dip.recipes.nlp.extract_fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The output schema of the extract fields recipe: its fixed columns, then one column for each field of the extraction schema. */
class ExtractFieldsRecipeSchemaComputerTest {
    @Test
    void fieldsNamedLikeFixedColumnsGetColumnsOfTheirOwn() throws Exception {
        Schema schema = ExtractFieldsRecipeSchemaComputer.getMainOutputSchema(
                "{\"type\":\"object\",\"properties\":{\"extraction_status\":{\"type\":\"string\"},\"invalid_fields\":{\"type\":\"integer\"}}}", false);
        List<String> names = schema.getColumns().stream().map(SchemaColumn::getName).toList();
        assertEquals(9, names.size(), names.toString());
        assertEquals(9, new HashSet<>(names).size(), names.toString());
    }
}
