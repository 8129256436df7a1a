/*
 * Records which groups of Hadoop settings an override JSON actually specifies, then merges a base
 * with an override. fromJsonObject sets one flag per present, non-null key, and apply copies only
 * the flagged groups from the override onto the result of JSON.deepCopy(base).
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class HadoopOverrideMask {
    public boolean kerberosAuth;
    public boolean properties;
    public boolean validationKernelsExtraEnv;

    public static HadoopOverrideMask fromJsonObject(JsonObject settings) {
        HadoopOverrideMask mask = new HadoopOverrideMask();
        // A null settings object, or keys that are absent or JSON null, leave every flag false, so
        // apply returns just the base copy.
        if (settings == null) return mask;

        if (settings.has("kerberosLoginEnabled") && !settings.get("kerberosLoginEnabled").isJsonNull()) mask.kerberosAuth = true;
        if (settings.has("extraConf") && !settings.get("extraConf").isJsonNull()) mask.properties = true;
        if (settings.has("validationKernelsExtraEnv") && !settings.get("validationKernelsExtraEnv").isJsonNull()) mask.validationKernelsExtraEnv = true;
        return mask;
    }

    /**
     * The override is read only for flagged groups, so overrides may be null when no flag is set.
     */
    public HadoopSettings apply(HadoopSettings base, HadoopSettings overrides) {
        HadoopSettings overriden = JSON.deepCopy(base);

        if (this.kerberosAuth) {
            overriden.kerberosLoginEnabled = overrides.kerberosLoginEnabled;
            overriden.dssKeytabPath = overrides.dssKeytabPath;
            overriden.dssPrincipal = overrides.dssPrincipal;
        }
        if (this.properties) {
            overriden.extraConf = base.extraConf.getOverriden(overrides.extraConf);
        }
        if (this.validationKernelsExtraEnv) {
            overriden.validationKernelsExtraEnv = base.validationKernelsExtraEnv.getOverriden(overrides.validationKernelsExtraEnv);
        }

        return overriden;
    }

}
