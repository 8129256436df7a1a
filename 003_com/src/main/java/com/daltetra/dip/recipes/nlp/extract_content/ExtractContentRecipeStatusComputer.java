/*
 * Computes the status of the extract-content recipe: whether an output folder is needed and the
 * full recipe status. isOutputFolderRequired decides from the extraction mode, the store flags
 * parsed from the payload and, in custom mode, the rule actions. getFullStatus_NT opens a read
 * transaction, takes a fast status that ignores partitions and lets the base class fill the common
 * document-extraction checks. It then adds one more check, that the main dataset and the images
 * folder have compatible partitioning.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionOutputPartitioning;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesParams;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesStatusComputerBase;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRule;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ExtractContentRecipeStatusComputer extends DocExtractionRecipesStatusComputerBase {

    /**
     * Field-injected, and used only by checkOutputPartitioning, so injection must have happened
     * before getFullStatus_NT runs or the dereference throws NullPointerException.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    public ExtractContentRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    protected boolean isOutputFolderRequired(DocExtractionRecipesParams params, List<DocExtractionRule> allCustomRules) {
        // The payload is parsed again on every call; if parsing yields null, a default-constructed
        // params object supplies the store flags.
        ExtractContentRecipePayloadParams parsedDesc = JSON.parse(this.payload, ExtractContentRecipePayloadParams.class);
        ExtractContentRecipePayloadParams desc = parsedDesc != null ? parsedDesc : new ExtractContentRecipePayloadParams();

        // Visual-only mode needs the folder only for screenshots, text-only mode for images or
        // tables, and fast text-only mode never needs it.
        if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_VISUAL_ONLY) {
            return desc.storeScreenshots;
        } else if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_TEXT_ONLY) {
            return desc.storeImages || desc.storeTables;
        } else if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_TEXT_ONLY_FAST) {
            return false;
        } else {
            // Custom mode needs the folder if any rule matches an enabled flag: VLM with
            // screenshots, STRUCTURED or image-capable RAW with images, and STRUCTURED with
            // tables. For example, a single RAW rule with storeImages false and storeTables true
            // gives false, because tables count only for STRUCTURED rules.
            return allCustomRules.stream()
                    .anyMatch(rule -> (rule.actionToPerform.equals(DocExtractionRule.ActionToPerform.VLM) && desc.storeScreenshots) || ((rule.actionToPerform.equals(DocExtractionRule.ActionToPerform.STRUCTURED) || canStoreRawImages(rule)) && desc.storeImages) || (rule.actionToPerform.equals(DocExtractionRule.ActionToPerform.STRUCTURED) && desc.storeTables));
        }
    }

    private static boolean canStoreRawImages(DocExtractionRule rule) {
        // The null check comes before the supportsImageStorage call, so a RAW rule without raw
        // settings gives false instead of throwing.
        return rule.actionToPerform.equals(DocExtractionRule.ActionToPerform.RAW) && rule.rawSettings != null && rule.rawSettings.supportsImageStorage();
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // Try-with-resources closes the read transaction after the status is returned, and also
        // when any step throws.
        try (Transaction t = transactionService.beginRead()) {
            // The cast assumes the fast status is a DocExtractionRecipesStatus; any other type
            // throws ClassCastException.
            DocExtractionRecipesStatusComputerBase.DocExtractionRecipesStatus status = (DocExtractionRecipesStatusComputerBase.DocExtractionRecipesStatus) this.fastStatusIgnorePartitions(authCtx);
            super.fillDocExtractionCommonStatus(status, authCtx);
            // Runs after the common fill, so its fatal error is added to the same status object.
            checkOutputPartitioning(status);
            return status;
        }
    }

    private void checkOutputPartitioning(DocExtractionRecipesStatusComputerBase.DocExtractionRecipesStatus status) throws Exception {
        // The check is skipped unless both roles have outputs, and only the first output of each
        // role is compared.
        if (recipe.getOutputsForRole("images").isEmpty() || recipe.getOutputsForRole("main").isEmpty()) {
            return;
        }
        SerializedRecipe.RecipeOutput datasetOutput = (SerializedRecipe.RecipeOutput) recipe.getOutputsForRole("main").get(0);
        SerializedDataset outputDataset = this.datasetsDAO.getMandatory(datasetOutput.getLoc(recipe.projectKey));
        SerializedRecipe.RecipeOutput folderOutput = (SerializedRecipe.RecipeOutput) recipe.getOutputsForRole("images").get(0);
        ManagedFolder outputFolder = managedFolderDAO.getMandatory(folderOutput.getLoc(recipe.projectKey));
        // On a mismatch, a fatal error is recorded on the output part of the status; the status is
        // still returned to the caller.
        if (!DocExtractionOutputPartitioning.MATCHING_OUTPUTS.isPartitioningCompatible(outputDataset.partitioning, outputFolder.getPartitioningSchema())) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_DOC_EXTRACTION_INCOMPATIBLE_OUTPUT_PARTITIONING, DocExtractionOutputPartitioning.MATCHING_OUTPUTS.getIncompatibilityMessage());
        }
    }
}
