/*
 * Provides template placeholders that report, as booleans, whether a Filter/Sample recipe samples
 * its input and whether it filters it. The static helpers first check the recipe's type. They then
 * read settings either from the params object held on the recipe or from its cached JSON payload
 * parsed as a FilterDesc. IsSampled uses the params and IsFiltered the payload, so a recipe of
 * another type fails with a template error before any cast is attempted.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

public class SamplingRecipePlaceholders {
    private SamplingRecipePlaceholders() {}

    public static void assertIsSamplingRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        // Calling equals on the constant means a recipe whose type is null fails this check
        // instead of throwing here.
        if (!SamplingRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Filter/Sample recipe. " + sr.name + " has type " + sr.type + ".");
        }
    }

    public static SamplingRecipeMeta.SamplingRecipeParams getParams(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        assertIsSamplingRecipe(sr);
        // The cast is reached only after the type check, because the params of other recipe types
        // are of different classes.
        return (SamplingRecipeMeta.SamplingRecipeParams)sr.params;
    }

    public static FilterDesc getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsSamplingRecipe(sr);
        // The cached payload text is parsed again on every call; nothing parsed is kept here.
        return (FilterDesc)JSON.parse(context.getCachedPayload(sr), FilterDesc.class);
    }

    public static class IsSampled implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // Any method other than FULL counts as sampled and gives true, and a null sampling
            // method also gives true; only FULL gives false.
            return PlaceholderOutputFactory.makeBoolean(!SamplingParam.SamplingMethod.FULL.equals(getParams(recipe).selection.samplingMethod));
        }
    }

    public static class IsFiltered implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // This reads the filter's enabled flag from the payload and does not depend on the
            // sampling settings.
            return PlaceholderOutputFactory.makeBoolean(getPayload(context, recipe).enabled);
        }
    }
}
