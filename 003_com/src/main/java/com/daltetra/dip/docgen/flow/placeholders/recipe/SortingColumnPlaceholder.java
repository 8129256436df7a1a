/*
 * Lets a template loop over the sort columns of a Sort or Top N recipe and print each column's
 * name and direction. SortingColumnsIterable parses the recipe's cached payload with the class
 * that matches its type. It copies each payload order into the common Order type, so both recipe
 * types feed the same per-column placeholders. Name and Direction then take one Order, bound in
 * the loop as "$sorted_column", and render its column or an Ascending/Descending label.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.stream.Collectors;

public abstract class SortingColumnPlaceholder implements FlowPlaceholder.TextPlaceholder<SortingColumnPlaceholder.Order> {
    /**
     * Common form of one sort entry, so the two payload order classes can be handled by a single
     * set of placeholders.
     */
    public static class Order {
        String column;
        boolean desc;

        public Order(SortRecipePayloadParams.Order order) {
            this.column = order.column;
            this.desc = order.desc;
        }

        public Order(TopNRecipePayloadParams.Order order) {
            this.column = order.column;
            this.desc = order.desc;
        }
    }

    public static class SortingColumnsIterable implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, Order> {
        @Override
        public IterableDescription<SerializedRecipe, Order> getDescription() {
            // Each Order in the result is bound in the template as "$sorted_column".
            return IterableDescription.iterablePlaceholder(SerializedRecipe.class, Order.class, "$sorted_column");
        }

        @Override
        public Collection<Order> resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // The recipe type selects the payload class to parse. The orders are copied in the
            // same sequence as the payload lists them.
            if (recipe.type.equals(SortRecipeMeta.META.getType())) {
                return ((SortRecipePayloadParams)JSON.parse(context.getCachedPayload(recipe), SortRecipePayloadParams.class)).orders.stream()
                        .map(Order::new)
                        .collect(Collectors.toList());
            } else if (recipe.type.equals(TopNRecipeMeta.META.getType())) {
                return ((TopNRecipePayloadParams)JSON.parse(context.getCachedPayload(recipe), TopNRecipePayloadParams.class)).orders.stream()
                        .map(Order::new)
                        .collect(Collectors.toList());
            }

            // Any recipe type other than Sort or Top N ends here with a template error that names
            // both accepted types.
            throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.getDisplayName() + " (" + recipe.type + "). Expected " + TopNRecipeMeta.META.getType() + " or " + SortRecipeMeta.META.getType() + " recipe");
        }
    }

    @Override
    public Class<Order> getInputType() {
        // Both Name and Direction accept only Order values, so they can be used only inside the
        // sorted column loop.
        return Order.class;
    }

    public static class Name extends SortingColumnPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, Order order) throws PlaceholderExpectedException {
            return new PlaceholderOutput.Text(order.column);
        }
    }

    public static class Direction extends SortingColumnPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, Order order) throws PlaceholderExpectedException {
            // A desc flag of true prints "Descending" and false prints "Ascending".
            return new PlaceholderOutput.Text(order.desc ? "Descending" : "Ascending");
        }
    }
}
