/*
 * Typed definition of a sampling recipe. Its config holds a filter parsed from the payload and a
 * sampling definition taken from the recipe's selection params. validate checks that filter
 * against the input schema held in the update context. updateWithDefinition writes the roles, the
 * selection and the filter payload back to the recipe.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SamplingRecipeDefinition extends RecipeDefinition<SamplingRecipeDefinition.Config, SamplingRecipeDefinition.UpdateContext> {

    public static class Config extends RecipeConfig {
        public FilterDefinition  filter;
        public CobuildStreamableSamplingDefinition  sampling;

        public Config(RecipeWithPayload rp) {
            super(rp);
            // This payload is parsed directly as a FilterDesc, not as a wrapper object around one.
            this.filter = FilterDefinition.toDefinition(JSON.parse(rp.payload, FilterDesc.class));
            this.sampling = CobuildStreamableSamplingDefinition.toDefinition(rp.recipe.getParamsAs(SamplingRecipeMeta.SamplingRecipeParams.class).selection);

        }

        protected Config() {
        }
    }

    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext{
        public Schema inputDatasetSchema;
    }

    public SamplingRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    /**
     * Returns error messages instead of throwing, and an empty list means valid. A missing config
     * or filter, or a disabled filter, yields no errors.
     */
    public List<String> validate(UpdateContext context) {
        List<String> errors = new ArrayList<>();

        if (config == null || config.filter == null) {
            return errors;
        }

        FilterDefinition filterDef = config.filter;
        FilterDesc filterDesc = FilterDefinition.fromDefinition(filterDef);

        if (!filterDesc.enabled) {
            return errors;
        }

        switch (filterDef.mode) {
            case FORMULA -> {
                // A blank formula is accepted. Otherwise, building an Expression against the input
                // schema serves as the check, and IllegalArgumentException is reported with its
                // own message prefix, separate from other failures.
                try {
                    String grelExpr = FilterDescUtils.getGrelExpression(filterDesc);
                    if (!StringUtils.isBlank(grelExpr)) {
                        new Expression(grelExpr, context.inputDatasetSchema);
                    }
                } catch (IllegalArgumentException e) {
                    errors.add("Invalid formula: " + e.getMessage());
                } catch (Exception e) {
                    errors.add("Formula validation failed: " + e.getMessage());
                }
            }
            // Condition modes are checked twice: first by translating them to GREL, then against
            // the schema when one is known. Both messages can be added for the same filter.
            case CONDITIONS_AND, CONDITIONS_OR -> {
                try {
                    FilterDescUtils.translateAstToGrel(filterDesc);
                } catch (Exception e) {
                    errors.add("Invalid filter conditions: " + e.getMessage());
                }

                if (context.inputDatasetSchema != null) {
                    try {
                        FilterDescUtils.checkAstWrtSchema(filterDesc, context.inputDatasetSchema);
                    } catch (Exception e) {
                        errors.add("Filter references unknown column: " + e.getMessage());
                    }
                }
            }
            default -> {
            }
        }

        return errors;
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, UpdateContext context) {
        super.updateWithDefinition(rp, context);
        // The base class writes metadata and roles first, then the sampling selection is updated
        // in the recipe params.
        this.config.sampling.updateWithDefinition(rp.recipe.getParamsAs(SamplingRecipeMeta.SamplingRecipeParams.class).selection);
        // The payload is overwritten entirely by the filter rebuilt from config.
        rp.payload = JSON.pretty(FilterDefinition.fromDefinition(config.filter));
    }


    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

}
