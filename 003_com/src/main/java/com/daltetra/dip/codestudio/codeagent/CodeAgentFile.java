package com.daltetra.dip.codestudio.codeagent;

/**
 * Represents a single file related to a Code Agent, with forward (DSS -> Code Studio) and reverse (Code Studio -> DSS)
 * compatibility.
 */

public record CodeAgentFile(String dssPath, String codeStudioPath, String fileId, String  version, Type fileType) {
    /**
     * SOURCE and TEST_SOURCE map to .py files on both sides; TEST_QUERY maps to a .json file.
     */
    public enum Type { SOURCE, TEST_SOURCE, TEST_QUERY }
}
