/*
 * Validates one serialized recipe and records every problem found as a fatal message in the
 * caller's InfoMessages instead of throwing. The constructor autowires the lookup services and
 * keeps the recipe. check first confirms the recipe type is registered and stops there if it is
 * not. It then scans input and output references for duplicates, and finally walks each input's
 * partition dependencies. It resolves the datasets, managed folders or saved models they name
 * through resolvePartitionable and tests their dimensions against the rules of each dependency
 * function. An element that cannot be found escapes as a NotFoundException and ends the whole
 * check.
 */
package com.daltetra.dip.recipes.consistency;

import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_INCONSISTENT_PDEP;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.DimensionDependencyType;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks for:
 * - unknown recipe type
 * - inconsistent recipes (duplicate inputs, duplicate outputs)
 * - inconsistent partition dependencies:
 *   - missing or invalid field in a pdep
 *   - input or output not partitioned
 *   - idim not in input or odim not in output
 *   - non compatible dimensions involved in a pdep
 */
public class BasicRecipeConsistencyChecker {
    /**
     * Injected by the autowire call in the constructor and used only by resolvePartitionable; they
     * stay null until that call has run.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private KernelsManagedFolderService managedFoldersService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    
    /**
     * Fixed at construction, so a checker instance validates exactly one recipe and check can be
     * called repeatedly on it.
     */
    private final SerializedRecipe recipe;
    
    public BasicRecipeConsistencyChecker(SerializedRecipe recipe) {
        // This call fills the @Autowired fields. Without it, resolvePartitionable would hit null
        // services as soon as a recipe had a dependency to verify.
        SpringUtils.getInstance().autowire(this);
        this.recipe = recipe;
    }
    
    
    /**
     * Messages accumulate, so one call can report many problems. Only an unknown type returns
     * early. IOException and NotFoundException come from resolving elements.
     */
    public void check(InfoMessages messages) throws IOException {
        RecipeMeta meta = RecipeRegistry.getMeta(recipe.type);
        // With no metadata there is nothing to check the rest against, so exactly one message is
        // emitted and nothing else is examined.
        if (meta == null) {
            messages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "Unknown recipe type: "+ recipe.type);
            return;
        }
        
        // Refs are compared as raw strings, not resolved locations. One set is shared by all input
        // roles, so ref "a" used in two different roles counts as a duplicate. Inputs and outputs
        // use separate sets, so a dataset that is both input and output is not flagged.
        Set<String> inputs = new HashSet<String>();
        Set<String> outputs = new HashSet<String>();
        for(InputRole irole : recipe.getInputsUnsafe().values()) {
            for(RecipeInput i : irole.items) {
                if(inputs.contains(i.ref)) {
                    messages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "Dataset %s appears several times in inputs", i.ref);
                }
                // Adding an existing ref is a no-op. A ref listed three times therefore yields two
                // messages, one per repeat.
                inputs.add(i.ref);
            }
        }
        
        for(OutputRole orole : recipe.getOutputsUnsafe().values()) {
            for(RecipeOutput o : orole.items) {
                if(outputs.contains(o.ref)) {
                    messages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "Dataset %s appears several times in outputs", o.ref);
                }
                outputs.add(o.ref);
            }
        }
        
        // check the pdeps
        for(InputRole irole : recipe.getInputsUnsafe().values()) {
            // Dependencies hang off each input item, and each names its output through sdep.out
            // and sdep.odim. Every failing check below ends with continue or break, so each
            // dependency produces at most one message.
            for(RecipeInput i : irole.items) {
                for(SerializedRecipe.SDep sdep : i.deps) {
                    // idim and func are required before anything can be resolved. Checking them
                    // first avoids needless lookups.
                    if (sdep.idim == null) {
                        messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "A partition dependency is missing its input dimension");
                        continue;
                    }
                    if (sdep.func == null) {
                        messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "A partition dependency is missing its function");
                        continue;
                    }
                    
                    DimensionDependencyType type = null;
                    
                    try {
                        // An unrecognized func string makes forType throw. The exception text is
                        // reused as the message and the dependency is skipped.
                        type = DimensionDependencyType.forType(sdep.func);
                    } catch(IllegalArgumentException e) {
                        messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Failed to verify dependency: %s", e.getMessage());
                        continue;
                    }
                    
                    // The ref may point into another project, so it is resolved relative to the
                    // recipe's project before lookup.
                    DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, i.ref);
                    Partitionable input = resolvePartitionable(inputLoc.getProjectKey(), inputLoc.getId());
                    PartitioningScheme inputPartitioning = input.getPartitioningSchema();
                    Dimension inputDimension = null;
                    
                    // An unpartitioned input has no dimension for idim to name, so there is
                    // nothing further to check.
                    if(!inputPartitioning.isPartitioned()) {
                        messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dataset '%s' is not partitioned", i.ref);    
                        continue;
                    } 
                    
                    if(inputPartitioning.getDimension(sdep.idim)==null) {
                        messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dataset '%s' does not contain partitioning dimension '%s'", i.ref, sdep.idim);
                        continue;
                    }

                    // Logged only after the dimension is known to exist.
                    logger.infoV("Getting dimension %s on input %s", sdep.idim, inputLoc.getFullName());
                    inputDimension = inputPartitioning.getDimension(sdep.idim);

                    // these dependency functions do not involve an output dimension
                    boolean pdepNeedsOutput = true;
                    // These raw func names are matched as strings. For them the output is never
                    // resolved, so outputDimension stays null even when sdep.out is set.
                    switch (sdep.func) {
                        case "values":
                        case "latest_available":
                        case "all_available":
                        case "time_range":
                            pdepNeedsOutput = false;
                            break;
                    }

                    Dimension outputDimension = null;                    
                    // The output id is looked up directly in the recipe's project, unlike the
                    // input, which goes through resolveSmart. If out is set but odim is null, the
                    // output is still resolved, and may throw, but no dimension is read.
                    if (sdep.out != null && pdepNeedsOutput) {
                        Partitionable output = resolvePartitionable(recipe.projectKey, sdep.out);
                        PartitioningScheme outputPartitioning = output.getPartitioningSchema();

                        if(sdep.odim != null) {
                            if(!outputPartitioning.isPartitioned()) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dataset '%s' is not partitioned", sdep.out);    
                                continue;
                            }
    
                            if(outputPartitioning.getDimension(sdep.odim)==null) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dataset '%s' does not contain partitioning dimension '%s'", sdep.out, sdep.odim);
                                continue;
                            }
    
                            outputDimension = outputPartitioning.getDimension(sdep.odim);
                        }
                    }
                    
                    // Functions with no case here are accepted after the generic checks above.
                    switch(type) {
                        case CURRENT_MONTH:
                        case CURRENT_WEEK:
                        case SLIDING_DAYS:
                            // If odim is set but out is null, outputDimension is null. That case
                            // then fails at the output time-dimension test rather than here.
                            if(sdep.odim == null) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "%s dependency needs an output dimension", type.getDescription());
                                continue;
                            }
                            if(!(inputDimension instanceof TimeDimension) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dimension of a %s dependency must be a time dimension", type.getDescription());
                                continue;
                            }
                            if(!(outputDimension instanceof TimeDimension) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dimension of a %s dependency must be a time dimension", type.getDescription());
                                continue;
                            }
                            // Per the message text, hasDay accepts day-level or hour-level inputs.
                            if(!(((TimeDimension)inputDimension).hasDay()) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dimension of a %s dependency must be DAY or HOUR level", type.getDescription());
                                continue;
                            }
                            // The output must map exactly DAY. For example, HOUR input with DAY
                            // output passes, but DAY input with MONTH output fails here.
                            if(((TimeDimension)outputDimension).mappedPeriod != TimeDimension.Period.DAY ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dimension of a %s dependency must be DAY level", type.getDescription());
                                continue;
                            }
                            break;
                            
                        // Same checks as the group above, except that the output must be MONTH
                        // level.
                        case WHOLE_MONTH:
                            if(sdep.odim == null) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "%s dependency needs an output dimension", type.getDescription());
                                continue;
                            }
                            if(!(inputDimension instanceof TimeDimension) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dimension of a %s dependency must be a time dimension", type.getDescription());
                                continue;
                            }
                            if(!(outputDimension instanceof TimeDimension) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dimension of a %s dependency must be a time dimension", type.getDescription());
                                continue;
                            }
                            if(!(((TimeDimension)inputDimension).hasDay()) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dimension of a %s dependency must be DAY or HOUR level", type.getDescription());
                                continue;
                            }
                            if(((TimeDimension)outputDimension).mappedPeriod != TimeDimension.Period.MONTH ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Output dimension of a %s dependency must be MONTH level", type.getDescription());
                                continue;
                            }
                            break;

                        case EQUALS:
                            // Testing outputDimension rather than odim catches a missing out and a
                            // missing odim alike.
                            if(outputDimension == null) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "%s dependency needs an output dimension", type.getDescription());
                                continue;
                            }
                            // Classes are compared exactly, so two different Dimension subclasses
                            // never match, even if related.
                            if(inputDimension.getClass() != outputDimension.getClass()) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "For a %s dependency, input and output must be of the same type (in:%s out:%s)", type.getDescription(), inputDimension.getClass(), outputDimension.getClass());
                                continue;
                            }
                            // The output cast follows from the class check above. A DAY input with
                            // a MONTH output gets a message. No continue is needed because this is
                            // the last test for the case.
                            if(inputDimension instanceof TimeDimension && ((TimeDimension)inputDimension).mappedPeriod != ((TimeDimension)outputDimension).mappedPeriod) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "For a %s dependency, time input and time output must be on the same period of time, but input is %s while output is %s", type.getDescription(), ((TimeDimension)inputDimension).mappedPeriod, ((TimeDimension)outputDimension).mappedPeriod);
                            }
                            break;
                            
                        case TIME_RANGE:
                            // Only the input is constrained, since the output is never resolved
                            // for this function.
                            if(!(inputDimension instanceof TimeDimension) ) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "Input dimension of a %s dependency must be a time dimension", type.getDescription()); 
                            }
                            break;
                            
                        case VALUES:
                            // Only a null value list is rejected here.
                            if(sdep.values == null) {
                                messages.withFatalV(ERR_RECIPE_INCONSISTENT_PDEP, "You selected a '%s' partition dependency, but did not provide any value", type.getDescription());
                            }
                            break;
                        
                    }
                    
                }
            }
        }
    }
    
    /**
     * Lookup order is datasets, then managed folders, then saved models, and the first non-null
     * result wins. An id that exists in more than one kind therefore resolves as a dataset. Used
     * for both inputs and outputs, and throws when all three lookups return null.
     */
    private Partitionable resolvePartitionable(String projectKey, String elementId) throws IOException {
        Partitionable output = datasetAccessService.getOrNull(projectKey, elementId);
        if (output == null) {
            output = managedFoldersService.getOrNull(projectKey, elementId);
            if (output == null) {
                output = savedModelsDAO.getOrNull(projectKey, elementId);
                if (output == null) {
                    throw new NotFoundException("Output element not found: " + elementId);
                }
            }
        }
        return output;    
    }
 
    
    /**
     * Static and shared by all instances. It only records the dimension lookup in check.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.consistency");


}
