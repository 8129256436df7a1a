/*
 * Lets a dataset handler create a stream writer for a given source and split.
 */
package com.daltetra.dip.datasets.streamwrite;

public interface StreamWritableDatasetHandler {

    public StreamWriter buildStreamOutput(String sourceId, int splitId);

}
