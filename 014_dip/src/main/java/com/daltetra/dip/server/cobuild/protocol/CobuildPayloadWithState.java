package com.daltetra.dip.server.cobuild.protocol;

import com.daltetra.dip.server.cobuild.CobuildState;

import org.jspecify.annotations.Nullable;

/**
 * A payload that carries the new state of the conversation, stored along with the event.
 */
public interface CobuildPayloadWithState {
    @Nullable CobuildState getState();
}
