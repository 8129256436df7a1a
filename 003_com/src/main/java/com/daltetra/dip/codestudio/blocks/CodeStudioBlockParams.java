/*
 * Validation hook for a block's params, run during template validation.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.variables.VariablesContext;

public interface CodeStudioBlockParams {
    void checkValid(VariablesContext templateVariablesContext) throws Exception;
}
