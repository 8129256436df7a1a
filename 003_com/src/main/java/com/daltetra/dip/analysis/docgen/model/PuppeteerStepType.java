/*
 * Lists the seven kinds of step that a step sequence may name.
 */
package com.daltetra.dip.analysis.docgen.model;

public enum PuppeteerStepType {
    CLICK, SCREENSHOT, RESET_LOADED_STATE,
    EXECUTE_PREPARE_EXPORT_FUNCTION,
    TEXT_EXTRACTION,
    JSON_EXTRACTION,
    REFRESH
}
