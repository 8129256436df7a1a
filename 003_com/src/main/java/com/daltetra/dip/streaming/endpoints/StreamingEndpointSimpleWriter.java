/*
 * A single-input row processor that also exposes factories and adds an init step that may throw.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;

public interface StreamingEndpointSimpleWriter extends SingleInputRowProcessor, WithFactories {

    void init() throws Exception;

}
