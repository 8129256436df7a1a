package com.daltetra.dip.recipes;

import com.daltetra.dip.code.CodeEnvModel;

/**
 * Meta for recipes that can select a code env for their language
 */
public interface MetaWithSelectableCodeEnv {
    /**
     * Language whose code envs the recipe may select from.
     */
    public CodeEnvModel.EnvLang getEnvLang();
}
