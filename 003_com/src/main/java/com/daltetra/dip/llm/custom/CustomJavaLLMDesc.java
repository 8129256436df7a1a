/*
 * Java custom LLM descriptor, adding the name of the client class that the wrapper loads.
 */
package com.daltetra.dip.llm.custom;

public class CustomJavaLLMDesc extends CustomLLMDesc {

    public String clientClass;

}
