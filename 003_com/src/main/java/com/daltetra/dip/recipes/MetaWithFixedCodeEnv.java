package com.daltetra.dip.recipes;

import com.daltetra.dip.code.CodeEnvModel;

/**
 * Meta for recipes that are associated with a specific language like python or R.
 * These recipes have params implementing ParamsWithFixedCodeEnv
 */
public interface MetaWithFixedCodeEnv {
    public CodeEnvModel.EnvLang getEnvLang();
    /**
     * Params class of such recipes, which must implement ParamsWithFixedCodeEnv.
     */
    public Class<? extends ParamsWithFixedCodeEnv> getCodeEnvBearingParamsClass();
}
