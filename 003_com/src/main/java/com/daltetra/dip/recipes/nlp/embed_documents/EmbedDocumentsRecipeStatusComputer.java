/*
 * Computes the status shown for the embed-documents recipe on top of the shared
 * document-extraction status computer. getFullStatus_NT opens a read transaction and takes the
 * base fast status, which it casts to EmbedDocumentsRecipeStatus. It then fills the common
 * extraction checks and adds a fatal output error when the "images" folder's partitioning does not
 * suit an unpartitioned output. Last, it checks the optional "metadata_dataset" input against the
 * payload and the "knowledge_bank" output. The status subclass folds the messages from this extra
 * metadata step into the combined list, and isOutputFolderRequired tells the base class when the
 * extraction settings need an output folder.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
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

public class EmbedDocumentsRecipeStatusComputer extends DocExtractionRecipesStatusComputerBase {
    /**
     * Injected; used to load the knowledge bank output so its metadata fields can be compared with
     * the payload.
     */
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    /**
     * Injected; used to load the images output folder and read its partitioning schema.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    /**
     * Status with one extra step, metadataDataset, which stays null when the recipe has no
     * metadata dataset input.
     */
    public static class EmbedDocumentsRecipeStatus extends DocExtractionRecipesStatusComputerBase.DocExtractionRecipesStatus {
        RecipeStatus.StepStatus metadataDataset;

        /**
         * Adds the metadata step's messages to those the base status gathers; a null step is
         * skipped, so recipes without a metadata input report only the base messages.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = super.gatherAllMessages();

            if (metadataDataset != null) ret.mergeFrom(metadataDataset);

            return ret;
        }
    }

    /**
     * Factory for the status object; getFullStatus_NT casts the fast status to
     * EmbedDocumentsRecipeStatus, which holds only if that status comes from this method.
     */
    @Override public DocExtractionRecipesStatusComputerBase.DocExtractionRecipesStatus buildStatus() {
        return new EmbedDocumentsRecipeStatus();
    }

    public EmbedDocumentsRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // Every DAO read below runs inside this read transaction, and try-with-resources closes it
        // even when a check throws.
        try (Transaction t = transactionService.beginRead()) {
            // compute status
            EmbedDocumentsRecipeStatus status = (EmbedDocumentsRecipeStatus) fastStatusIgnorePartitions(authCtx);

            fillDocExtractionCommonStatus(status, authCtx);

            // A partitioning problem is recorded on the output step, not on the metadata step.
            checkOutputFolderPartitioning(status);

            // The payload is parsed only for the metadata settings: the path column here and,
            // through the warning helper, the fields compared with the knowledge bank.
            EmbedDocumentsRecipePayloadParams desc = JSON.parse(payload, EmbedDocumentsRecipePayloadParams.class);

            // Only the presence of a first input in this role matters; the dataset itself is not
            // read here.
            if (recipe.getInputsForRole("metadata_dataset").stream().findFirst().isPresent()) {
                status.metadataDataset = new RecipeStatus.StepStatus();

                // A missing path column is a fatal inconsistency, but the knowledge-bank check
                // below still runs, so the step can carry both an error and a warning.
                if (desc.filePathMetadataColumn == null) {
                    status.metadataDataset.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "Metadata dataset requires the selection of a path column");
                }

                // Check the metadata fields (warning only)
                SerializedRecipe.RecipeOutput kbOutput = recipe.getOutputsForRole("knowledge_bank").stream().findFirst().orElse(null);

                // With no knowledge bank output, the field check is skipped and the step keeps at
                // most the path-column error.
                if (kbOutput != null) {
                    RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatory(kbOutput.getLoc(recipe.getProjectKey()));

                    EmbedDocumentsMetadataAdditionWarningHelper.MetadataAdditionWarning metadataWarning = EmbedDocumentsMetadataAdditionWarningHelper.analyze(desc, rk);

                    // The field mismatch is only a warning, so it does not by itself stop the
                    // recipe from running.
                    if (metadataWarning.shouldShowUiWarning()) {
                        status.metadataDataset.withWarning(RecipeCodes.WARN_RECIPE_EMBED_DOCUMENTS_NEW_METADATA_FIELDS, metadataWarning.message);
                    }
                }
            } else status.metadataDataset = null;

            return status;
        }
    }

    /**
     * Returns without a message when there is no "images" output; otherwise it adds a fatal error
     * on the output step when the first such folder's partitioning schema fails the
     * unpartitioned-compatibility check.
     */
    private void checkOutputFolderPartitioning(EmbedDocumentsRecipeStatus status) throws Exception {
        SerializedRecipe.RecipeOutput folderOutput = recipe.getOutputsForRole("images").stream().findFirst().orElse(null);
        if (folderOutput == null) return;

        ManagedFolder outputFolder = managedFolderDAO.getMandatory(folderOutput.getLoc(recipe.getProjectKey()));

        if (!DocExtractionOutputPartitioning.UNPARTITIONED_OUTPUT_FOLDER.isPartitioningCompatible(null, outputFolder.getPartitioningSchema())) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_DOC_EXTRACTION_INCOMPATIBLE_OUTPUT_PARTITIONING, DocExtractionOutputPartitioning.UNPARTITIONED_OUTPUT_FOLDER.getIncompatibilityMessage());
        }
    }

    /**
     * Returns true in three cases: MANAGED_VISUAL_ONLY, MANAGED_TEXT_ONLY when the default image
     * handling is VLM_ANNOTATE, and CUSTOM_RULES when at least one rule needs the folder. Any
     * other mode gives false; for example, MANAGED_TEXT_ONLY with any other image handling mode
     * returns false.
     */
    @Override
    protected boolean isOutputFolderRequired(DocExtractionRecipesParams params, List<DocExtractionRule> allCustomRules) {
        DocExtractionRecipesParams.ExtractionMode extractionMode = params.extractionMode;

        boolean managedVisualOnly = extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_VISUAL_ONLY;
        boolean managedTextOnlyWithVlmAnnotate = extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_TEXT_ONLY && ContentExtractor.ManagedImageHandlingMode.VLM_ANNOTATE.equals(params.defaultImageHandlingMode);
        // anyMatch stops at the first rule that needs the folder.
        boolean customRulesRequireOutputFolder = (extractionMode == DocExtractionRecipesParams.ExtractionMode.CUSTOM_RULES) && params.getAllCustomRules().stream().anyMatch(this::isOutputFolderRequiredForCustomRule);

        return managedVisualOnly || managedTextOnlyWithVlmAnnotate || customRulesRequireOutputFolder;
    }

    /**
     * A rule needs the folder if it is a VLM rule that stores IMAGES in the multimodal column, or
     * a STRUCTURED rule whose image handling mode is VLM_ANNOTATE.
     */
    private boolean isOutputFolderRequiredForCustomRule(DocExtractionRule customRule) {
        return (customRule.actionToPerform == DocExtractionRule.ActionToPerform.VLM && customRule.storeInMultimodalColumn.equals(DocExtractionRule.MultimodalContentType.IMAGES))
            || (customRule.actionToPerform == DocExtractionRule.ActionToPerform.STRUCTURED && ContentExtractor.ImageHandlingMode.VLM_ANNOTATE.equals(customRule.structuredSettings.imageHandlingMode));
    }
}
