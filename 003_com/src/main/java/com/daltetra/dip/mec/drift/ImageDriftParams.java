/*
 * Image drift settings, adding nothing to the embedding model id they inherit.
 */
package com.daltetra.dip.mec.drift;

public class ImageDriftParams extends EmbeddingDriftParams {
}
