/*
 * Plain data holder with one public, mutable field and no behavior.
 */
package com.daltetra.dip.codestudio.object;

public class CodeStudioObjectParams {
    /**
     * Starts null until assigned; nothing here validates it.
     */
    public String runAs;
}
