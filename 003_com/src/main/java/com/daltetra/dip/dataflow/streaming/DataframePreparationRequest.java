/*
 * Mutable holder pairing a serialized script with requested input and output schemas and a project
 * key.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

public class DataframePreparationRequest {
    /**
     * Public fields start null until assigned; nothing here validates them.
     */
    public SerializedShakerScript script;

    public Schema requestedInputSchema;
    public Schema requestedOutputSchema;

    public String contextProjectKey;
}
