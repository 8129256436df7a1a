/*
 * Describes one kind of guardrail: its type name, its parameters class, the flags it enables for a
 * given pipeline element, and a factory that builds its runner for a project.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.security.AuthCtx;

import java.util.EnumSet;

abstract public class GuardrailMeta {
    abstract public String getType();
    abstract public Class<? extends GuardrailParams> paramsClass();
    abstract public EnumSet<GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt);

    abstract public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement pipelineElt, String logPrefix) throws Exception;

    public enum GuardrailFlag {
        OPERATES_ON_QUERIES,
        OPERATES_ON_RESPONSES,
        MAY_REQUEST_RETRY_ON_RESPONSES,
        MAY_RESPOND_DIRECTLY_TO_QUERIES,
        CAN_STREAM_RESPONSES
    }
}
