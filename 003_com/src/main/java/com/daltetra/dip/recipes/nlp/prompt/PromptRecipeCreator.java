/*
 * Sets up a new single-input, single-output prompt recipe. It builds the stored payload from the
 * creation data and gives the output dataset the input schema plus the fixed prompt-recipe
 * columns. When an image folder input is present, it also turns on image viewing for the output
 * dataset and saves that dataset. create_NT runs the parent creation first, loads the output
 * dataset in a read transaction and saves it in a separate write transaction. Both
 * makeInitialPayload overrides call one private helper, so both creation paths build the payload
 * the same way.
 */
package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.joinlike.VirtualInputBasedRecipeCreationService;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class PromptRecipeCreator extends SISORecipeCreator {

    public PromptRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset)
            throws Exception {
        // The input columns are copied first. Then one column is added for each PromptRecipeColumn
        // constant, using that constant's name and type.
        ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
        Schema schema = outputDataset.getSchema();
        for (PromptRecipeSchemaComputer.PromptRecipeColumn column : PromptRecipeSchemaComputer.PromptRecipeColumn.values()) {
            schema.withColumn(column.name, column.type);
        }
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // The parent creation runs first. Its result is what this method returns, with any
        // messages from the dataset save below merged into it.
        RecipeCreator.CreationResult creationResult = super.create_NT(recipe, creationData);
        if (!recipe.getInputsForRole("images").isEmpty()) {
            // Only the first input in the images role is used. Its ref becomes the managed folder
            // id for image viewing.
            String imageFolderId = recipe.getInputsForRole("images").get(0).ref;

            SerializedDataset outputSD;
            // This read transaction is closed before the write transaction below is opened, so the
            // lookup and the save never share a transaction.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                outputSD = datasetsDAO.getMandatory(AnyLoc.resolveSmart(recipe.projectKey, recipe.getOutputsForRole("main").get(0).ref));
            }

            // Requires creationData to hold an initialPayload object with a prompt in it. The
            // private makeInitialPayload accepts a missing initialPayload, but this line does not.
            JsonElement prompt = creationData.get("initialPayload").getAsJsonObject().get("prompt");
            PromptDef promptDef = JSON.parse(prompt, PromptDef.class);
            List<PromptStudio.PromptTemplateInput> promptTemplateInputList = promptDef.getInputs();
            // Picks the first prompt template input of type IMAGE. Its datasetColumnName becomes
            // the path column for image viewing.
            Optional<PromptStudio.PromptTemplateInput> imageInput = promptTemplateInputList.stream().filter((input) -> input.type == PromptStudio.PromptTemplateInputType.IMAGE).findFirst();

            // If the prompt has no image input, the output dataset is left unchanged, even when an
            // image folder was supplied.
            if (imageInput.isPresent() && outputSD != null) {
                ImageViewSettings imageViewSettings = new ImageViewSettings();
                imageViewSettings.enabled = true;
                imageViewSettings.managedFolderSmartId = imageFolderId;
                imageViewSettings.pathColumn = imageInput.get().datasetColumnName;
                outputSD.imageViewSettings = imageViewSettings;

                // The save runs as the logged-in user. Its messages are added to the creation
                // result before the commit.
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    WithMessages<SerializedDataset> datasetWithMessages = datasetSaveService.save(outputSD.getProjectKey(), outputSD.getId(), outputSD, t.getUser());
                    creationResult.messages.mergeFrom(datasetWithMessages.getMessages());
                    t.commitV("Saved output dataset '%s' in project '%s'", outputSD.getId(), outputSD.getProjectKey());
                }
            }
        }
        return creationResult;
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe,JsonObject data,
                                        Dataset outputDataset) throws Exception {
        return makeInitialPayload(data);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset,
                                        JsonObject data) {
        return makeInitialPayload(data);
    }

    /**
     * With no initialPayload, or one that has onlySetLLMId, this builds default params: raw
     * queries are output without full images and raw responses without traces. In that case llmId
     * is copied only when initialPayload exists. In every other case the supplied payload is
     * stored unchanged as pretty-printed JSON. For example, {"onlySetLLMId":true,"llmId":"m1"}
     * gives default params with llmId "m1".
     */
    private String makeInitialPayload(JsonObject data) {
        JsonElement initialPayload = data.get("initialPayload");
        if (initialPayload == null || initialPayload.getAsJsonObject().has("onlySetLLMId")) {
            PromptRecipePayloadParams params = new PromptRecipePayloadParams();
            params.rawQueryOutputMode = RawQueryOutputMode.RAW_WITHOUT_FULL_IMAGES;
            params.rawResponseOutputMode = RawResponseOutputMode.RAW_WITHOUT_TRACES;
            if (initialPayload != null) {
                // When onlySetLLMId is present, llmId must also be present, because getAsString is
                // called on it directly.
                params.llmId = initialPayload.getAsJsonObject().get("llmId").getAsString();
            }
            return JSON.json(params);
        } else {
            return JSON.pretty(initialPayload);
        }
    }

    /**
     * These services are set by field injection, not through the constructor.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private VirtualInputBasedRecipeCreationService creationService;
}
