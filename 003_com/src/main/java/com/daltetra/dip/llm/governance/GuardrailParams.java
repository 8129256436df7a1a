package com.daltetra.dip.llm.governance;

/**
 * This used only for typechecking, each GuardrailParams subclass may just wrap a bean.
 */
public interface GuardrailParams {
}
