/*
 * Parses the JSON of a RECORD_ATTRIBUTES value into one of several record kinds, each of which can
 * fill in a trace span. The factory first extracts the common identifiers. It then picks the kind
 * by checking, in order, for planning keys, tool keys and a root span type, and falls back to a
 * kind that carries only the common attributes. The static helpers combine status fields into one
 * error message and realign a span's end with a recorded duration, for the implementing records to
 * use.
 */
package com.daltetra.dip.mira.infras.snowflake.datamodel;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * <p>Attributes of a Snowflake observability record, parsed from the RECORD_ATTRIBUTES column.</p>
 */
public interface RecordAttributes {

  /**
   * Compared case-insensitively by the implementations to decide whether a step succeeded.
   */
  static final String STATUS_SUCCESS = "SUCCESS";

  @NonNull CommonRecordAttributes common();

  void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span);

  /**
   * Joins the non-blank parts with " | ", e.g. "ERROR", "500" and "timeout" give "ERROR | code=500
   * | timeout"; returns null when all three are blank.
   */
  static @Nullable String buildStatusErrorMessage(
          @Nullable String status,
          @Nullable String statusCode,
          @Nullable String statusDescription
  ) {
    val parts = new ArrayList<String>();
    if (StringUtils.isNotBlank(status)) {
      parts.add(status);
    }
    if (StringUtils.isNotBlank(statusCode)) {
      parts.add("code=" + statusCode);
    }
    if (StringUtils.isNotBlank(statusDescription)) {
      parts.add(statusDescription);
    }

    if (parts.isEmpty()) {
      return null;
    }

    return String.join(" | ", parts);
  }

  /**
   * The recorded duration replaces the span's duration, and the end is recomputed as begin plus
   * duration, e.g. a begin of 10:00:00Z and 1500 ms give an end of 10:00:01.500Z.
   */
  static void updateSpanTiming(LLMClient.@NonNull LLMMeshTraceSpan span, @Nullable Long durationMs) {
    if (durationMs != null) {
      span.duration = durationMs;

      val begin = DKUDateUtils.parseIsoDateTimeToInstantOrNull(span.begin, ZoneOffset.UTC);
      // If the begin time cannot be parsed, the span keeps its previous end, so end and duration
      // may disagree.
      if (begin != null) {
        span.end = DKUDateUtils.toIsoInstant(begin.plusMillis(span.duration));
      }
    }
  }

  /**
   * Every failure, including the empty-input error thrown inside the try, surfaces as one
   * IOException with the original cause attached.
   */
  static RecordAttributes fromJson(String rawRecordAttributes) throws IOException {
    try {
      val recordAttributesJsonObj = JSON.parse(rawRecordAttributes, JsonObject.class);
      if (recordAttributesJsonObj == null) {
        throw new IOException("Snowflake observability column RECORD_ATTRIBUTES is empty or resolves to JSON null.");
      }

      val common = CommonRecordAttributes.fromJson(recordAttributesJsonObj);

      // The order sets precedence: a record with planning keys is a planning step even if it also
      // has tool keys or the root span type. The agent's tool_choice keys do not start with the
      // tool prefix, so they do not make a record a tool call.
      if (RecordAttributes.isPlanningCall(recordAttributesJsonObj)) {
        return PlanningRecordAttributes.fromJson(common, recordAttributesJsonObj);
      } else if (RecordAttributes.isToolCall(recordAttributesJsonObj)) {
        return ToolRecordAttributes.fromJson(common, recordAttributesJsonObj);
      } else if (RecordAttributes.isAgentCall(recordAttributesJsonObj)) {
        return AgentRecordAttributes.fromJson(common, recordAttributesJsonObj);
      } else {
        return new DefaultRecordAttributes(common);
      }
    } catch (Exception e) {
      throw new IOException("Could not parse Snowflake observability column RECORD_ATTRIBUTES.", e);
    }
  }

  private static boolean isPlanningCall(JsonObject obj) {
    // Any single key with the planning prefix is enough.
    return obj.entrySet().stream().map(Map.Entry::getKey).anyMatch(key -> key.startsWith("snow.ai.observability.agent.planning."));
  }

  private static boolean isAgentCall(JsonObject obj) {
    // Only the exact span type "record_root" matches, so a missing span type falls through to the
    // default kind.
    return Objects.equals(JsonUtils.getOrNullStr(obj, "ai.observability.span_type"), "record_root");
  }

  private static boolean isToolCall(JsonObject obj) {
    return obj.entrySet().stream().map(Map.Entry::getKey).anyMatch(key -> key.startsWith("snow.ai.observability.agent.tool."));
  }

  /**
   * <p>Attributes common to all record attributes types.</p>
   */
  record CommonRecordAttributes(
    @Nullable
    String databaseName,

    @Nullable
    String objectName,

    @Nullable
    String objectVersionId,

    @Nullable
    String schemaName,

    @Nullable
    String threadId
  ) {

    /**
     * Each identifier is null when its key is absent.
     */
    static CommonRecordAttributes fromJson(@NonNull JsonObject obj) {
      return new CommonRecordAttributes(
          JsonUtils.getOrNullStr(obj, "snow.ai.observability.database.name"),
          JsonUtils.getOrNullStr(obj, "snow.ai.observability.object.name"),
          JsonUtils.getOrNullStr(obj, "snow.ai.observability.object.version.id"),
          JsonUtils.getOrNullStr(obj, "snow.ai.observability.schema.name"),
          JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.thread_id")
      );
    }

    /**
     * Identifies the agent by database, schema and object name joined with double underscores, and
     * records the object version and the thread as agent version and conversation id.
     */
    void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span) {
      JsonUtils.addFieldIfNotNull(span.attributes, "agentId", databaseName + "__" + schemaName + "__" + objectName);
      JsonUtils.addFieldIfNotNull(span.attributes, "agentVersion", objectVersionId);
      JsonUtils.addFieldIfNotNull(span.attributes, "conversationId", threadId);
    }
  }
}
