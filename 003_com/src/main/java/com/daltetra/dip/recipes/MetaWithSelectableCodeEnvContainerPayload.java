/*
 * Meta exposing a recipe's env language and its SelectableCodeEnvContainer-typed code env params
 * class.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.code.CodeEnvModel;

public interface MetaWithSelectableCodeEnvContainerPayload {
    public CodeEnvModel.EnvLang getEnvLang();
    public Class<? extends SelectableCodeEnvContainer> getCodeEnvBearingParamsClass();

}
