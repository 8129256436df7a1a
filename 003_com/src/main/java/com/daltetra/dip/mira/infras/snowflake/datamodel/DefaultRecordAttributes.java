package com.daltetra.dip.mira.infras.snowflake.datamodel;

import com.daltetra.dip.llm.online.LLMClient;

import org.jspecify.annotations.NonNull;

/**
 * <p>Snowflake observability record attributes that only carry the common attributes.</p>
 */
record DefaultRecordAttributes(
    RecordAttributes.@NonNull CommonRecordAttributes common
) implements RecordAttributes {

  /**
   * Only the common attributes are added. This type is used when a record matches no planning,
   * tool or agent pattern.
   */
  @SuppressWarnings("java:S2447")
  @Override
  public void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span) {
    common.enrichedLLMMeshTraceSpan(span);
  }
}
