package com.daltetra.dip.llm.online.openai.api;

/**
 * Constants run from least to most effort and are written in lower case.
 */
public enum ReasoningEffort {
    none,
    minimal,
    low,
    medium,
    high,
    xhigh,
}
