package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;

/**
 * Gives format extractors a way to adapt detected schema and user defined schema when they are compared for change
 */
public interface SchemaTweakingExtractor {

    /**
     * Implementations of format extractor may override behaviour here.
     */
    default public Schema preTreatBeforeSchemaComparison(Schema userModifiedSchema) {
        // By default the user-modified schema is compared exactly as given.
        return userModifiedSchema;
    }

}
