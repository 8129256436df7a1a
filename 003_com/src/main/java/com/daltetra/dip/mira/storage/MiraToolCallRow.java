/*
 * Carries one tool call of an agent interaction as a plain record, with the tool reference kept as
 * a JSON object.
 */
package com.daltetra.dip.mira.storage;

import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Components marked Nullable may hold null; the record adds no checks of its own.
 */
public record MiraToolCallRow(String infraId,
                              String agentId,
                              String interactionId,
                              @Nullable String conversationId,
                              @Nullable String user,
                              String beginTime,
                              String startTime,
                              @Nullable Long durationMs,
                              String status,
                              @Nullable Double cost,
                              @Nullable String toolCallId,
                              JsonObject toolRef) {
}
