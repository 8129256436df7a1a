/*
 * Serializable value describing how a code env is chosen: a mode, plus a name that is only set by
 * the explicit-env factory. Equality compares name and mode, and hashCode uses the same two
 * fields, so instances can serve as map keys. Static factories build one instance for each mode.
 */
package com.daltetra.dip.code;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CodeEnvSelection implements Serializable {
    
    public static final String BUILTIN_ENV_NAME = "__BUILTIN_ENV__";

    private static final long serialVersionUID = 1L;

    public enum EnvMode implements Serializable {
        USE_BUILTIN_MODE,
        INHERIT,
        EXPLICIT_ENV
    }
    /**
     * A fresh instance defers to the project setting until changed.
     */
    public EnvMode envMode = EnvMode.INHERIT;
    public @Nullable String envName;

    public CodeEnvSelection() {
    }

    /**
     * Copies both fields, so later changes to one instance's fields do not affect the other.
     */
    public CodeEnvSelection(CodeEnvSelection other) {
        this.envMode = other.envMode;
        this.envName = other.envName;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CodeEnvSelection)) {
            return false;
        }
        CodeEnvSelection env = (CodeEnvSelection) other;
        // StringUtils.equals treats two null names as equal, so two builtin selections compare
        // equal.
        return StringUtils.equals(this.envName, env.envName)
            && this.envMode == env.envMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.envName, this.envMode);
    }

    /**
     * envName stays null, which the selector never reads for this mode.
     */
    public static CodeEnvSelection builtInEnvSelection() {
        CodeEnvSelection ret = new CodeEnvSelection();
        ret.envMode = EnvMode.USE_BUILTIN_MODE;
        return ret;
    }

    public static CodeEnvSelection inherit() {
        CodeEnvSelection ret = new CodeEnvSelection();
        ret.envMode = EnvMode.INHERIT;
        return ret;
    }

    public static CodeEnvSelection explicitEnv(String envName) {
        CodeEnvSelection ret = new CodeEnvSelection();
        ret.envMode = EnvMode.EXPLICIT_ENV;
        ret.envName = envName;
        return ret;
    }

}
