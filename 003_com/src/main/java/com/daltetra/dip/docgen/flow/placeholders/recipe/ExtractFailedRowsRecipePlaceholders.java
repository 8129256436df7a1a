/*
 * Placeholders for the recipe that extracts rows failing data quality rules.
 * AutoSelectAllCompatibleRules checks the recipe type and reports whether column selection is not
 * explicit. RulesIterable finds the recipe in the project flow graph and takes its first dataset
 * input. From that dataset it builds a map from rule id to display name, computes the recipe's
 * full status, and copies each consolidated column rule into an element carrying that display
 * name. RuleId, RuleName, RuleColumn and RuleIsSelected then read single fields of those elements
 * inside the "$rule" loop.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import static com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory.makeBoolean;
import static com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils.defaultIfBlank;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeMeta;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams.ColumnRuleDescWithDisplayName;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeStatusComputer;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeStatusComputer.ExtractFailedRowsRecipeStatus;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder.IterablePlaceholder;
import com.daltetra.dip.docgen.flow.FlowPlaceholder.TextPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput.Text;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Placeholders specific to the "Extract rows that fail quality rules" recipe.
 */
public class ExtractFailedRowsRecipePlaceholders {

    /**
     * Only nested classes are meant to be used, so construction is blocked.
     */
    private ExtractFailedRowsRecipePlaceholders() {
        // Avoid instantiation of the class
    }

    /** Whether all compatible rules are selected && are auto selected rules if any. */
    public static class AutoSelectAllCompatibleRules implements TextPlaceholder<SerializedRecipe> {

        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // The payload is parsed only after the type matches; any other recipe type makes the
            // template itself invalid.
            if(ExtractFailedRowsRecipeMeta.META.getType().equals(recipe.type)) {
                ExtractFailedRowsRecipePayloadParams payload = JSON.parse(context.getCachedPayload(recipe), ExtractFailedRowsRecipePayloadParams.class);
                // Inverted flag: explicitColumnSelection false prints as true, meaning rules are
                // picked automatically.
                return makeBoolean(!payload.explicitColumnSelection);
            } else {
                throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.name + ". It is not an extract failed rows recipe.");
            }
        }

    }

    /**
     * Iterable for all the rules of an input dataset. <br>
     * Some of them may be auto selected or unselected.
     */
    public static class RulesIterable implements IterablePlaceholder<SerializedRecipe, ColumnRuleDescWithDisplayName> {
        @Override
        public IterableDescription<SerializedRecipe, ColumnRuleDescWithDisplayName> getDescription() {
            // Templates reach each rule element through the "$rule" variable.
            return IterableDescription.iterablePlaceholder(SerializedRecipe.class, ColumnRuleDescWithDisplayName.class, "$rule");
        }

        @Override
        public Collection<ColumnRuleDescWithDisplayName> resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // The recipe is looked up by project key and display name.
            FlowRecipe flowRecipe = context.getProjectFlowGraph().getRecipe(recipe.getProjectKey(), recipe.getDisplayName());
            // Predecessors can include nodes other than datasets, so they are filtered and cast.
            // toList gives an unmodifiable list.
            List<FlowDataset> flowDatasets = flowRecipe.getPredecessors().stream().filter(FlowDataset.class::isInstance).map(FlowDataset.class::cast).toList();


            // A recipe with no dataset input produces an empty iterable instead of an error.
            if (!flowDatasets.isEmpty()) {
                // Only the first dataset's rules are used for display names, in the order
                // getSerializedDatasets returns them.
                SerializedDataset dataset = context.getSerializedDatasets(flowDatasets).get(0);
                // Collectors.toMap throws on a duplicate rule id or a null display name, so ids
                // must be unique and every rule must have a name.
                Map<String, String> ruleDisplayNamesById = dataset.getDataQualityRuleSet().getRules().stream()
                        .collect(Collectors.toMap(DataQualityRule::getId, DataQualityRule::getDisplayName));

                // The status computer is built from the same cached payload, so the rule list
                // matches what the other placeholders parse.
                ExtractFailedRowsRecipeStatusComputer statusComputer = ExtractFailedRowsRecipeMeta.META.buildStatusComputer(recipe, context.getCachedPayload(recipe));
                ExtractFailedRowsRecipeStatus status;
                try {
                    // The status is computed as the document context's user.
                    status = statusComputer.getFullStatus_NT(context.user, "");
                } catch (IOException | DKUSecurityException e) {
                    // Checked I/O and security failures become a placeholder exception that names
                    // the recipe.
                    throw new PlaceholderExpectedException("Failed to resolve placeholder for recipe " + recipe.name + ".");
                }

                // Rule id, column and selection state come from the computed status; only the
                // display name comes from the dataset.
                return status.consolidatedColumnRules.stream().map(desc -> {
                    ColumnRuleDescWithDisplayName descWithDisplayName = new ColumnRuleDescWithDisplayName();
                    descWithDisplayName.ruleId = desc.ruleId;
                    descWithDisplayName.ruleColumn = desc.ruleColumn;
                    descWithDisplayName.isSelected = desc.isSelected;
                    // A rule id missing from the dataset's rules leaves the display name null.
                    descWithDisplayName.ruleDisplayedName = ruleDisplayNamesById.get(desc.ruleId);
                    return descWithDisplayName;
                }).toList();
            } else {
                return List.of();
            }
        }
    }

    /** Get the rule ID. */
    public static class RuleId implements TextPlaceholder<ColumnRuleDescWithDisplayName> {
        @Override
        public Class<ColumnRuleDescWithDisplayName> getInputType() {
            return ColumnRuleDescWithDisplayName.class;
        }

        @Override
        public Text resolve(FlowDocumentContext flowDocumentContext, ColumnRuleDescWithDisplayName desc) throws PlaceholderExpectedException {
            return new Text(desc.ruleId);
        }
    }

    /** Get the rule name. */
    public static class RuleName implements TextPlaceholder<ColumnRuleDescWithDisplayName> {
        @Override
        public Class<ColumnRuleDescWithDisplayName> getInputType() {
            return ColumnRuleDescWithDisplayName.class;
        }

        @Override
        public Text resolve(FlowDocumentContext flowDocumentContext, ColumnRuleDescWithDisplayName desc) throws PlaceholderExpectedException {
            // The value is null when the rule id was not found among the dataset's rules.
            return new Text(desc.ruleDisplayedName);
        }
    }

    /** Get the rule column. */
    public static class RuleColumn implements TextPlaceholder<ColumnRuleDescWithDisplayName> {
        @Override
        public Class<ColumnRuleDescWithDisplayName> getInputType() {
            return ColumnRuleDescWithDisplayName.class;
        }

        @Override
        public Text resolve(FlowDocumentContext flowDocumentContext, ColumnRuleDescWithDisplayName desc) throws PlaceholderExpectedException {
            // A null or blank column prints as an empty string.
            return new Text(defaultIfBlank(desc.ruleColumn, ""));
        }
    }


    /** Whether the rule is selected. */
    public static class RuleIsSelected implements TextPlaceholder<ColumnRuleDescWithDisplayName> {
        @Override
        public Class<ColumnRuleDescWithDisplayName> getInputType() {
            return ColumnRuleDescWithDisplayName.class;
        }

        @Override
        public Text resolve(FlowDocumentContext flowDocumentContext, ColumnRuleDescWithDisplayName desc) throws PlaceholderExpectedException {
            // Prints the selection state as computed in the status.
            return makeBoolean(desc.isSelected);
        }
    }

}
