/*
 * Reply carrying one flag, ok, which is false unless set.
 */
package com.daltetra.dip.llm.io.commands;

public class StartResponse {
    public boolean ok;
}
