/*
 * Text placeholders describing a pivot recipe. Each one reads the recipe payload through the
 * context's cached typed accessor. RowIdentifiers works from the payload's identifier settings.
 * Pivots and Populate go through getPivot, which demands exactly one pivot element. Lists are
 * rendered as comma-and-space separated text.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.pivot.PivotElement;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class PivotRecipePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
    @Override
    public Class<SerializedRecipe> getInputType() {
        return SerializedRecipe.class;
    }

    private static PivotRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
        // The payload is fetched through the context cache, typed as pivot params and tied to the
        // pivot recipe meta. Every placeholder here calls it instead of parsing JSON itself.
        return context.getCachedPayloadAs(recipe, PivotRecipePayloadParams.class, PivotRecipeMeta.META);
    }

    private static PivotElement getPivot(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
        List<PivotElement> pivots = getPayload(context, recipe).pivots;
        // Both zero and several pivots raise PlaceholderExpectedException. This keeps Pivots and
        // Populate from picking one element arbitrarily.
        if (pivots.size() != 1) {
            throw new PlaceholderExpectedException("Pivot recipe doesn't contain one pivot.");
        }
        return pivots.get(0);
    }

    public static class RowIdentifiers extends PivotRecipePlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            PivotRecipePayloadParams params = getPayload(context, recipe);
            // Only EXPLICIT selection lists column names, for example "id, date". Every other
            // selection mode renders the fixed phrase below.
            if (params.identifierColumnsSelection == PivotRecipePayloadParams.IdentifierColumnsSelection.EXPLICIT) {
                return new PlaceholderOutput.Text(String.join(", ", params.explicitIdentifiers));
            } else {
                return new PlaceholderOutput.Text("All other columns");
            }
        }
    }

    public static class Pivots extends PivotRecipePlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // The key columns of the single pivot are joined with ", ". An empty key list gives
            // empty text.
            return new PlaceholderOutput.Text(String.join(", ", getPivot(context, recipe).keyColumns));
        }
    }

    public static class Populate extends PivotRecipePlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            PivotElement pivot = getPivot(context, recipe);
            // The optional count label always comes before the value column names. For example,
            // globalCount true with value columns price and qty gives "Count of records, price,
            // qty". With no count and no values the text is empty.
            return new PlaceholderOutput.Text(Stream.concat(
                    pivot.globalCount ? Stream.of("Count of records") : Stream.empty(),
                    pivot.valueColumns.stream().map(x -> x.column)
            ).collect(Collectors.joining(", ")));
        }
    }
}
