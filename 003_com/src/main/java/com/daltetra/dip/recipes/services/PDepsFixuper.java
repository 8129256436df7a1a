/*
 * Keeps a recipe's partition dependencies (the SDep lists on each input) consistent with how its
 * inputs and outputs are actually partitioned, looking each ref up as a dataset, a managed folder
 * or a saved model. fixupInPlace snapshots the recipe and then runs three passes in order. It
 * drops deps whose output dimension no longer exists, drops deps whose input dimension is gone,
 * and then adds a dep for each input dimension left uncovered. It reports a change by comparing
 * JSON forms with the snapshot. handleRecipeCopy separately repoints deps in a copied recipe to
 * outputs holding the same role and position.
 */
package com.daltetra.dip.recipes.services;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PDepsFixuper {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelDAO;

    /**
     * The instance autowires itself through SpringUtils, so a plain new PDepsFixuper() gets its
     * three DAO fields filled.
     */
    public PDepsFixuper() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Pairs an output ref with one of that output's dimension names. It has no equals or hashCode,
     * so the fixup compares both fields by hand when scanning the list.
     */
    static class ODim {
        ODim(String out, String odim) {
            this.out = out;
            this.odim = odim;
        }
        String out;
        String odim;
    }

    /**
     * These functions are not tied to an output dimension. The fixup keeps them with out and odim
     * cleared, and handleRecipeCopy leaves them untouched. Matching is exact and case-sensitive.
     */
    private boolean neverNeedsOutput(SerializedRecipe.SDep pdep) {
        return Lists.newArrayList("values", "all_available", "latest_available", "custom_python").contains(pdep.func);
    }

    /**
     * A time_range dep with no matching output dimension is kept rather than dropped in the first
     * pass.
     */
    private boolean mayWorkWithoutOutput(SerializedRecipe.SDep pdep) {
        return pdep.func.equals("time_range");
    }

    // Returns whether anything was changed
    public boolean fixupInPlace(SerializedRecipe recipe) throws IOException {
        // The snapshot must be taken before any mutation, because the return value is derived by
        // comparing against it.
        SerializedRecipe stateBefore = JSON.deepCopy(recipe);
        logger.info("Pdep fixup start, inputs=" + JSON.json(recipe.getInputsUnsafe()) + "outputs=" + JSON.json(recipe.getOutputsUnsafe()));
        List<ODim> outputDimensions = new ArrayList<ODim>();
        // Each output is checked against all three DAOs, so a ref found in more than one
        // contributes dimensions from each. For example, a dataset output partitioned by day and
        // country adds the pairs (out, day) and (out, country).
        for (SerializedRecipe.RecipeOutput ro :recipe.getFlatOutputs()) {
            AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, ro.ref);
            SerializedDataset sd = datasetsDAO.getOrNull(loc);
            if (sd != null && sd.isPartitioned()) {
                for (String dn : sd.partitioning.getDimensionNames()) {
                    Dimension dim = sd.partitioning.getDimension(dn);
                    ODim key = new ODim(ro.ref, dim.getName());
                    outputDimensions.add(key);
                }
            }

            ManagedFolder mf = managedFolderDAO.getOrNull(loc);
            if (mf != null && mf.isPartitioned()) {
                for (String dn : mf.partitioning.getDimensionNames()) {
                    Dimension dim = mf.partitioning.getDimension(dn);
                    ODim key = new ODim(ro.ref, dim.getName());
                    outputDimensions.add(key);
                }
            }

            SavedModel sm = savedModelDAO.getOrNull(loc);
            if (sm != null && sm.isPartitioned()) {
                for (String dn : sm.partitioning.getDimensionNames()) {
                    Dimension dim = sm.partitioning.getDimension(dn);
                    ODim key = new ODim(ro.ref, dim.getName());
                    outputDimensions.add(key);
                }
            }
        }
        logger.info("odims: " + JSON.json(outputDimensions));

        // Redispatch is only ever switched off here, never on, when no output has a partitioned
        // dimension.
        if (outputDimensions.isEmpty()) {
            recipe.redispatchPartitioning = false;
        }

        // remove bad pdeps

        for (SerializedRecipe.RecipeInput ri : recipe.getFlatInputs()) {
            // The dep list is rebuilt rather than edited in place, and surviving deps keep their
            // original order.
            List<SerializedRecipe.SDep> newDeps = new ArrayList<>();
            for (SerializedRecipe.SDep dep : ri.deps) {
                if (neverNeedsOutput(dep)) {
                    // Special state -> clear output
                    dep.odim = null;
                    dep.out = null;
                    newDeps.add(dep);
                    continue;
                }
                boolean found = false;
                for (ODim od : outputDimensions) {
                    // The ODim fields come from refs and dimension names, so the equals calls are
                    // made on them. A dep with a null odim or out never matches and is dropped
                    // unless it is a time_range.
                    if (od.odim.equals(dep.odim) && od.out.equals(dep.out)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    newDeps.add(dep);
                } else {
                    logger.info("No matching output found for dep: " + JSON.json(dep));
                    if (mayWorkWithoutOutput(dep)) {
                        logger.info("But it can be without output so keep it");
                        newDeps.add(dep);
                    } else {
                        logger.info("Better remove it");
                    }
                }
            }
            ri.deps = newDeps;
        }

        logger.info("After removal-of-bad-outputs phase: " + JSON.json(recipe.getInputsUnsafe()));

        // remove pdeps for which input dim is missing

        for (SerializedRecipe.RecipeInput ri : recipe.getFlatInputs()) {
            // An input that is not partitioned loses every dep, including those kept by the first
            // pass.
            PartitioningScheme isch = getPartitioningScheme(recipe.projectKey, ri.ref);
            if (isch == null) {
                // Not partitioned
                ri.deps.clear();
                continue;
            }
            ListIterator<SerializedRecipe.SDep> it = ri.deps.listIterator();
            while(it.hasNext()) {
                SerializedRecipe.SDep dep = it.next();
                // Deps without an input dimension are left alone in this pass. Only a named idim
                // that the input's scheme no longer has causes removal.
                if (dep.idim != null) {
                    Dimension dim = isch.getDimension(dep.idim);
                    if (dim == null) {
                        logger.infoV("Removing dead pdep on input=%s dim=%s", ri.getLoc(recipe.projectKey).getFullName(), dep.idim);
                        it.remove();
                    }
                }
            }
        }

        logger.info("After removal-of-bad-inputs phase: " + JSON.json(recipe.getInputsUnsafe()));

        // add pdep when missing

        for (SerializedRecipe.RecipeInput ri : recipe.getFlatInputs()) {
            PartitioningScheme isch = getPartitioningScheme(recipe.projectKey, ri.ref);
            if (isch == null) {
                continue;
            }
            // Each input dimension not already set by some dep gets one new dep. Only the first
            // flat output is consulted. Example: an input partitioned by day whose first output is
            // also partitioned by day gets equals day -> (output, day). If that output has only
            // month, the input gets all_available on day with no output.
            for (String dn : isch.getDimensionNames()) {
                Dimension dim = isch.getDimension(dn);
                logger.info("Checking if we have a pdep setting " + dim.getName() + " of " + ri.getLoc(recipe.projectKey).getFullName());
                boolean found = false;
                for (SerializedRecipe.SDep dep : ri.deps) {
                    if (dep.idim != null && dep.idim.equals(dim.getName())) {
                        logger.info("OK found it");
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    logger.info("Not found, will add pdep to set " + dim.getName() + " of " + ri.getLoc(recipe.projectKey).getFullName());
                    SerializedRecipe.SDep newPdep = new SerializedRecipe.SDep();
                    if (recipe.getFlatOutputs().size() > 0) {
                        SerializedRecipe.RecipeOutput ro = recipe.getFlatOutputs().get(0);
                        PartitioningScheme osch = getPartitioningScheme(recipe.projectKey, ro.ref);
                        if (osch != null) {
                            for (String odn : osch.getDimensionNames()) {
                                Dimension odim = osch.getDimension(odn);
                                if (odim.getName().equals(dim.getName())) {
                                    logger.info("Adding equals to " + ro.ref + " / " + dim.getName());
                                    newPdep.func = "equals";
                                    newPdep.idim = dim.getName();
                                    newPdep.out = ro.ref;
                                    newPdep.odim = dim.getName();
                                }
                            }
                        }
                    }
                    // func stays null in three cases: there are no outputs, the first output is
                    // not partitioned, or it has no dimension with the same name. In each case an
                    // all_available dep is added, which needs no output.
                    if (newPdep.func == null) {
                        logger.info("No odim with same name found, adding all_available");
                        newPdep.idim = dim.getName();
                        newPdep.func = "all_available";
                    }
                    ri.deps.add(newPdep);
                }
            }
        }

        // True if any pass altered the recipe, including the redispatchPartitioning flag. Deps
        // rebuilt with identical content count as unchanged.
        return !JSON.jsonEquals(stateBefore, recipe);
    }

    @Nullable
    private PartitioningScheme getPartitioningScheme(String projectKey, String name) throws IOException {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, name);
        SerializedDataset sd;
        if ((sd = datasetsDAO.getOrNullUnsafe(loc)) != null && sd.isPartitioned()) {
            return sd.partitioning;
        }
        ManagedFolder mf;
        if ((mf = managedFolderDAO.getOrNullUnsafe(loc)) != null && mf.isPartitioned()) {
            return mf.partitioning;
        }
        SavedModel sm;
        if ((sm = savedModelDAO.getOrNullUnsafe(loc)) != null && sm.isPartitioned()) {
            return sm.partitioning;
        }
        return null;
    }

    /**
     * For use when copying/macroing a recipe. We expects that the roles of outputs haven't
     * changed between the old and the new recipe, so we replace the now obsolete names of the
     * output datasets from the recipe's partition dependencies by names of outputs in the same role.
     */
    public void handleRecipeCopy(SerializedRecipe recipe, SerializedRecipe copy) {
        // Keyed by output ref and only used to test whether a dep's out still names an output of
        // the copy.
        Map<String, SerializedRecipe.RecipeOutput> copyOutputs = Maps.newHashMap();
        for (SerializedRecipe.RecipeOutput recipeOutput : copy.getFlatOutputs()) {
            copyOutputs.put(recipeOutput.ref, recipeOutput);
        }
        for (SerializedRecipe.RecipeInput recipeInput : copy.getFlatInputs()) {
            for (SerializedRecipe.SDep dep : recipeInput.deps) {
                if (neverNeedsOutput(dep)) {
                    continue;
                }
                // Only deps with a non-blank out that the copy no longer has are translated. Refs
                // already present in the copy are kept as they are.
                if (StringUtils.isNotBlank(dep.out) && !copyOutputs.containsKey(dep.out)) {
                    String oldRole = null;
                    int indexInOldRole = 0;
                    // Scans every role of the original recipe without breaking out early, so if
                    // the ref occurs more than once, its last occurrence decides the role and
                    // index.
                    for (Map.Entry<String, SerializedRecipe.OutputRole> outputRole : recipe.getOutputsUnsafe().entrySet()) {
                        for (int i = 0; i < outputRole.getValue().items.size(); i++) {
                            SerializedRecipe.RecipeOutput recipeOutput = outputRole.getValue().items.get(i);
                            if (recipeOutput.ref.equals(dep.out)) {
                                oldRole = outputRole.getKey();
                                indexInOldRole = i;
                            }
                        }
                    }
                    if (oldRole != null) {
                        List<SerializedRecipe.RecipeOutput> recipeOutputs = copy.getOutputsForRole(oldRole);
                        if (recipeOutputs != null && !recipeOutputs.isEmpty()) {
                            // If the role only as one item, take this one,
                            // Otherwise attempt to find the same index in the list, or return the first output of the role. This is a best effort approach
                            SerializedRecipe.RecipeOutput newOutput = indexInOldRole < recipeOutputs.size() ? recipeOutputs.get(indexInOldRole) : recipeOutputs.get(0);
                            logger.info("Translate partition dependency on " + dep.out + ", to " + newOutput.ref);
                            dep.out = newOutput.ref;
                        } else {
                            // The dep keeps its obsolete out ref in this branch and in the one
                            // below. Nothing is removed here; a later fixupInPlace would drop it
                            // unless it is a time_range.
                            logger.warn("Could not translate partition dependency on " + dep.out + ", because could not locate output role " + oldRole + " in new recipe or it's empty");
                        }
                    } else {
                        logger.warn("Could not translate partition dependency on " + dep.out + ", because could not locate output ref in original recipe");
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances; every pass logs its intermediate state here, which helps trace why
     * a dep was removed or added.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.partitioning.fixup");
}
