/*
 * Holds an interactive model reply: a kernel error plus an array of results whose score,
 * explanation and synthetic data stay as untyped JSON elements.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;

public class InteractiveModelResponse {
    @UIModel
    public static class InteractiveModelResult {
        JsonElement score;
        JsonElement explanation;
        JsonElement[] syntheticData;
        JsonElement[] syntheticMetadata;
    }

    public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    /**
     * Package-private, unlike error, so outside code reaches it only through reflection, such as a
     * reflective serializer.
     */
    InteractiveModelResult[] results;
}
