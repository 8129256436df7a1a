/*
 * Holds a free-text description for an LLM model.
 */
package com.daltetra.dip.connections;

public class LLMModelMetadata {
    public String description;
}
