/*
 * Describes how a Stack recipe merges the schemas of its inputs. getPayload checks the recipe type
 * and parses the cached JSON payload into VStackRecipePayloadParams. Mode prints the merge mode's
 * UI description and, when the schema is copied from a named dataset, appends that dataset's name.
 * A recipe of another type gives a template error.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

public class VStackRecipePlaceholders {
    private VStackRecipePlaceholders() {}

    public static void assertIsStackRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        if (!VStackRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Stack recipe. " + sr.name + " has type " + sr.type + ".");
        }
    }

    public static VStackRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsStackRecipe(sr);
        // The payload text is parsed on every call; nothing is kept between placeholders.
        return (VStackRecipePayloadParams)JSON.parse(context.getCachedPayload(sr), VStackRecipePayloadParams.class);
    }

    public static class Mode implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            VStackRecipePayloadParams payload = getPayload(context, recipe);
            String baseDesc = payload.mode.uiDescription;
            // A dataset name is appended only in FROM_DATASET mode, separated by one space, so a
            // description D with dataset orders prints "D orders".
            if (VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET.equals(payload.mode)) {
                baseDesc = baseDesc + " " + payload.copySchemaFromDatasetWithName;
            }
            // Every other mode prints its description alone.
            return new PlaceholderOutput.Text(baseDesc);
        }
    }
 }
