package com.daltetra.dip.server.cobuild.models;

/**
 * Constant names are lower case, and name() and valueOf use them exactly as written.
 */
public enum RuntimeMessageRole {
    system, // on system message
    user, // on user message
    assistant, // on assistant message with or without tool calls
    tool    // on tool result message
}
