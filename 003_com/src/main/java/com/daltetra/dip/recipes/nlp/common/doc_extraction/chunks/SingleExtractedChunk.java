/*
 * Base class that gives each extracted chunk a string uuid and lets subclasses generate random
 * UUID strings.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import java.util.UUID;

public abstract class SingleExtractedChunk {

    public String uuid;

    SingleExtractedChunk() {}

    protected static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
