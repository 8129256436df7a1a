/*
 * Holds one reply read as JSON from the interactive kernel: an error if the command failed,
 * otherwise a payload of explanation and score elements.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.google.gson.JsonElement;

import java.util.List;

public class InteractiveKernelResponse {
    SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    InteractiveKernelResponsePayload payload;

    public class InteractiveKernelResponsePayload {
        List<JsonElement> explanations;
        List<JsonElement> scores;
    }
}
