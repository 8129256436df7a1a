/*
 * Adds nothing to EmbeddingDriftParams, so text drift takes exactly the embedding drift
 * parameters.
 */
package com.daltetra.dip.mec.drift;

public class TextDriftParams extends EmbeddingDriftParams {
}
