/*
 * Descriptor type for Python-coded custom LLM components; it adds nothing to CustomLLMDesc.
 */
package com.daltetra.dip.llm.custom;

public class CustomPythonLLMDesc extends CustomLLMDesc {}
