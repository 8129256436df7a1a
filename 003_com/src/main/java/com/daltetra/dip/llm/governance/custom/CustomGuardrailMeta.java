/*
 * Plugs a loaded plugin guardrail into the guardrail framework. It names the type, tells the
 * pipeline which stages the guardrail takes part in, and builds a runner for each pipeline
 * element. getFlags reads the descriptor held in loaded and, for conditional flags, the element's
 * own config. buildRunner checks licensing before handing off to CustomGuardrailRunner, which
 * resolves this meta again from the element type.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.EnumSet;

public class CustomGuardrailMeta extends GuardrailMeta implements IPluginifiedMeta {
    private static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.custom");

    /**
     * Source of the descriptor that getFlags reads here and that CustomGuardrailRunner reads,
     * through getLoadedDesc, when it starts the kernel.
     */
    public final LoadedCustomGuardrail loaded;

    public CustomGuardrailMeta(LoadedCustomGuardrail loaded) {
        this.loaded = loaded;
    }

    @Override
    public String getType() {
        // For example, a loaded type "pii" becomes "Custom_pii". The runner resolves its meta from
        // elt.type through GuardrailsRegistry.
        return "Custom_" + loaded.getType();
    }

    @Override
    public Class<? extends GuardrailParams> paramsClass() {
        return CustomGuardrailRunner.CustomGuardrailParams.class;
    }

    /**
     * Each flag is decided on its own: an unconditional true wins. Otherwise, if a parameter name
     * is declared, the element's params are copied and the value under that name is compared as a
     * string to the declared value. Example with name "mode" and value "strict": config
     * {"mode":"strict"} sets the flag, while {"mode":"loose"} or no "mode" key leaves it unset. A
     * number 1 matches a declared "1", since getAsString renders it as "1".
     */
    @Override
    public EnumSet<GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
        EnumSet<GuardrailFlag> es = EnumSet.noneOf(GuardrailFlag.class);

        if (loaded.desc.operatesOnQueries) {
            es.add(GuardrailFlag.OPERATES_ON_QUERIES);
        } else if (loaded.desc.operatesOnQueriesBasedOnParameterName != null) {
            JsonObject config = elt.getParamsCopyAs(CustomGuardrailRunner.CustomGuardrailParams.class).config;
            // A missing key leaves the flag off. A present value must be a JSON primitive, because
            // getAsJsonPrimitive throws for objects, arrays and JSON null.
            if (config.get(loaded.desc.operatesOnQueriesBasedOnParameterName) != null) {
                JsonPrimitive val = config.get(loaded.desc.operatesOnQueriesBasedOnParameterName).getAsJsonPrimitive();

                logger.info("Conditional operates on queries: " + val.getAsString());
                if (loaded.desc.operatesOnQueriesBasedOnParameterValue.equals(val.getAsString())) {
                    es.add(GuardrailFlag.OPERATES_ON_QUERIES);
                }
            }
        }
        if (loaded.desc.operatesOnResponses) {
            es.add(GuardrailFlag.OPERATES_ON_RESPONSES);
        } else if (loaded.desc.operatesOnResponsesBasedOnParameterName != null) {
            JsonObject config = elt.getParamsCopyAs(CustomGuardrailRunner.CustomGuardrailParams.class).config;
            if (config.get(loaded.desc.operatesOnResponsesBasedOnParameterName) != null) {
                JsonPrimitive val = config.get(loaded.desc.operatesOnResponsesBasedOnParameterName).getAsJsonPrimitive();
                if (loaded.desc.operatesOnResponsesBasedOnParameterValue.equals(val.getAsString())) {
                    es.add(GuardrailFlag.OPERATES_ON_RESPONSES);
                }
            }
        }

        // The retry and direct-response flags follow the same rule as the two flags above.
        if (loaded.desc.mayRequestRetryOnResponses) {
            es.add(GuardrailFlag.MAY_REQUEST_RETRY_ON_RESPONSES);
        } else if (loaded.desc.mayRequestRetryOnResponsesBasedOnParameterName != null) {
            JsonObject config = elt.getParamsCopyAs(CustomGuardrailRunner.CustomGuardrailParams.class).config;
            if (config.get(loaded.desc.mayRequestRetryOnResponsesBasedOnParameterName) != null) {
                JsonPrimitive val = config.get(loaded.desc.mayRequestRetryOnResponsesBasedOnParameterName).getAsJsonPrimitive();
                if (loaded.desc.mayRequestRetryOnResponsesBasedOnParameterValue.equals(val.getAsString())) {
                    es.add(GuardrailFlag.MAY_REQUEST_RETRY_ON_RESPONSES);
                }
            }
        }

        if (loaded.desc.mayRespondDirectlyToQueries) {
            es.add(GuardrailFlag.MAY_RESPOND_DIRECTLY_TO_QUERIES);
        } else if (loaded.desc.mayRespondDirectlyToQueriesBasedOnParameterName != null) {
            JsonObject config = elt.getParamsCopyAs(CustomGuardrailRunner.CustomGuardrailParams.class).config;
            if (config.get(loaded.desc.mayRespondDirectlyToQueriesBasedOnParameterName) != null) {
                JsonPrimitive val = config.get(loaded.desc.mayRespondDirectlyToQueriesBasedOnParameterName).getAsJsonPrimitive();
                if (loaded.desc.mayRespondDirectlyToQueriesBasedOnParameterValue.equals(val.getAsString())) {
                    es.add(GuardrailFlag.MAY_RESPOND_DIRECTLY_TO_QUERIES);
                }
            }
        }
        return es;
    }

    /**
     * Licensing is checked each time a runner is built, so a guardrail already configured fails at
     * build time when the add-on is not allowed. The message uses the component label, or
     * "unknown" when the descriptor has no metadata.
     */
    @Override
    public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt, String bypassToken) throws Exception {
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = GuardrailsPipelineUtils.getLicensing();
        if (!featuresStatus.advancedLLMMeshAllowed) {
            var label = getLoadedDesc().desc.meta == null ? "unknown" : getLoadedDesc().desc.meta.label;
            throw new LicenseRestrictionException(
                    "Guardrail '" + label + "' requires the \"Advanced LLM Mesh\" add-on");
        }
        // The cast requires callers to pass a DSSAuthCtx; any other AuthCtx type causes a
        // ClassCastException.
        return new CustomGuardrailRunner((DSSAuthCtx) authCtx, projectKey, elt, bypassToken);
    }

    public String getOwnerPluginId() {
        return loaded.ownerPluginId;
    }

    /**
     * Covariant override that exposes the concrete descriptor type the runner needs.
     */
    @Override
    public LoadedCustomGuardrail getLoadedDesc() {
        return loaded;
    }
}
