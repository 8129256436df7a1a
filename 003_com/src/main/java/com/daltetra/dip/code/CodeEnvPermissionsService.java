/*
 * Checks that a user may use the code env chosen in a recipe's settings, throwing
 * DKUSecurityException if not. The generic entry point casts the meta and params only when the
 * meta carries a selectable code env. The main check first resolves the selection through
 * CodeEnvSelector, so that project settings forbidding an explicit choice surface as a security
 * error. It then asks the permissions service for USE privilege, but only when an explicit,
 * non-blank env name was chosen. Missing privilege is accepted only when the pre-existing params
 * already named the same explicit env. A third overload checks a named env directly.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvSelection.EnvMode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeEnvPermissionsService  {
    
    private static Logger logger = Logger.getLogger("dip.codeenv.permissions");

    @Autowired private IPermissionsService permissionsService;
    
    /**
     * When meta is not a MetaWithSelectableCodeEnv, nothing is checked. Otherwise params and
     * preExisting must be ParamsWithSelectableCodeEnv, or the casts throw ClassCastException. A
     * null preExisting casts fine and reaches the overload below as null.
     */
    public void failIfCodeEnvNotUsable(String projectKey, Object meta, Object params, Object preExisting, AuthCtx authCtx) throws DKUSecurityException {
        if (meta instanceof MetaWithSelectableCodeEnv) {
            MetaWithSelectableCodeEnv metaWithSelectableCodeEnv = (MetaWithSelectableCodeEnv) meta;
            failIfCodeEnvNotUsable(projectKey, metaWithSelectableCodeEnv.getEnvLang(), (ParamsWithSelectableCodeEnv) params, (ParamsWithSelectableCodeEnv) preExisting, authCtx);
        }
    }

    
    public void failIfCodeEnvNotUsable(String projectKey, EnvLang envLang, ParamsWithSelectableCodeEnv params, ParamsWithSelectableCodeEnv preExisting, AuthCtx authCtx) throws DKUSecurityException {
        CodeEnvSelection envSelection = params.getCodeEnvSelection();
        logger.info("Check usability of " + JSON.log(envSelection) + " in " + projectKey);
        // The selector autowires itself in its constructor, so a fresh one per call picks up the
        // current beans.
        CodeEnvSelector codeEnvSelector = new CodeEnvSelector();
        
        // Check usability
        try {
            String envName;
            // A null envLang makes the switch throw NullPointerException. The Error in the default
            // branch is not caught below.
            switch (envLang) {
                case PYTHON:
                    envName = codeEnvSelector.selectForPythonRecipe(projectKey, envSelection);
                    break;
                case JULIA:
                    envName = codeEnvSelector.selectForJuliaRecipe(projectKey, envSelection);
                    break;
                case R:
                    envName = codeEnvSelector.selectForRRecipe(projectKey, envSelection);
                    break;
                default:
                    throw new Error("unreachable");
            }
            logger.info("Would use " + envName + " when running");
        } catch (IOException | IllegalArgumentException e) {
            throw new DKUSecurityException("Selection of code env is prevented by project's settings", e);
        }

        // Check permissions
        if (envSelection.envMode == EnvMode.EXPLICIT_ENV && StringUtils.isNotBlank(envSelection.envName)) {
            logger.info("Env explicitely selected, verify usability");
            if (!permissionsService.hasCodeEnvPrivilege(authCtx, envLang, envSelection.envName, Privileges.CodeEnvLevelPrivilegeType.USE)) {
                logger.info("Not usable by this user, check if it is a pre-existing setup");
                // A brand-new setup has nothing to compare against, so missing privilege fails at
                // once.
                if (preExisting == null) {
                    throw new DKUSecurityException("You cannot use code env " + envSelection.envName + " because its setup does not grant you 'usage' permission.")
                        .withCode(CodeEnvCodes.ERR_CODEENV_NO_USAGE_PERMISSION);
                }
                // For example, an old and a new explicit env both named py39 passes without
                // privilege, while changing the name to py310 fails.
                CodeEnvSelection oldEnvSelection = preExisting.getCodeEnvSelection();
                // The old setting must also be an explicit env with the same name. If the old name
                // is null, the names differ and the call fails.
                if (oldEnvSelection.envMode != EnvMode.EXPLICIT_ENV || !envSelection.envName.equals(oldEnvSelection.envName)) {
                    throw new DKUSecurityException("You cannot use code env " + envSelection.envName + " because its setup does not grant you 'usage' permission.")
                        .withCode(CodeEnvCodes.ERR_CODEENV_NO_USAGE_PERMISSION);
                }
            }
        }
    }

    
    /**
     * Checks privilege only, without any selection resolution or project restrictions.
     */
    public void failIfCodeEnvNotUsable(EnvLang envLang, String envName, AuthCtx authCtx) throws DKUSecurityException {
        if (!permissionsService.hasCodeEnvPrivilege(authCtx, envLang, envName, Privileges.CodeEnvLevelPrivilegeType.USE)) {
            throw new DKUSecurityException("You cannot use code env " + envName + " because its setup does not grant you 'usage' permission.")
                .withCode(CodeEnvCodes.ERR_CODEENV_NO_USAGE_PERMISSION);
        }
    }
}
