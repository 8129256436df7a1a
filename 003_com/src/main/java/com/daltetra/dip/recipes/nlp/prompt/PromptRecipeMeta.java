/*
 * Describes the prompt recipe type: its type name, params class, JSON payload, creator, runner,
 * schema computer, status computer and input roles. Payloads are parsed by the NLP base class
 * through loadPayload. The connection, LLM-id and remapping overrides extend the base results with
 * whatever the prompt's guardrails pipeline settings refer to, but only when a prompt is set. One
 * shared instance is exposed as META.
 */
package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.llm.governance.GuardrailsConnectionRemapper;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.nlp.common.NLPRecipeMeta;
import com.daltetra.dip.security.AuthCtx;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PromptRecipeMeta extends NLPRecipeMeta<PromptRecipePayloadParams> {

    public PromptRecipeMeta() {
        super(PromptRecipePayloadParams.class);
    }

    @Override
    public String getType() {
        return "prompt";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new PromptRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        // The output schema is declared statically computable. This matches the creator, which
        // builds it from the input columns plus the fixed prompt-recipe columns.
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        // The base result is copied into a new HashSet so that guardrail connections can be added
        // without changing the parent's set. Duplicate names collapse.
        Set<String> connections = new HashSet<>(super.underlyingConnectionNames(serializedRecipe, payload));
        PromptRecipePayloadParams params = loadPayload(payload);
        if (params.prompt != null) {
            connections.addAll(GuardrailsConnectionRemapper.collectConnections(params.prompt.guardrailsPipelineSettings));
        }
        return connections;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        // Works like underlyingConnectionNames: the base LLM ids plus the guardrail LLM ids, with
        // duplicates removed by the set.
        Set<String> llmIds = new HashSet<>(super.underlyingLLMIds(serializedRecipe, payload));
        PromptRecipePayloadParams params = loadPayload(payload);
        if (params.prompt != null) {
            llmIds.addAll(GuardrailsConnectionRemapper.collectLLMIds(params.prompt.guardrailsPipelineSettings));
        }
        return llmIds;
    }

    @Override
    public PromptRecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload,
                                                      Map<String, String> replacements) {
        // The base class applies the replacements first. The guardrails settings of the returned
        // params are then remapped in place with the same map.
        PromptRecipePayloadParams params = super.remapConnections(serializedRecipe, payload, replacements);
        if (params.prompt != null) {
            GuardrailsConnectionRemapper.remapConnections(params.prompt.guardrailsPipelineSettings, replacements);
        }
        return params;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new PromptRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx,JobActivity activity) {
        return new PromptRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // The status is built only from fixed labels; the recipe and payload are ignored.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory",
                "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from the standard single-input, single-output description. It then adds a model
        // role whose editable flags are both false, and an image folder role that the creator
        // reads to turn on image viewing.
        RecipeDesc desc = RecipeDesc.newSisoDesc("prompt", null);
        RecipeDesc.IORoleDef modelRole = RecipeDesc.IORoleDef.newUnaryPromptableModel("model", "").withEditable(false, false);
        desc.inputRoles.add(modelRole);
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryFolder("images", "Image Folder"));
        return desc;
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags().withNlp();
    }

    /**
     * Shared instance of this meta.
     */
    public static final PromptRecipeMeta META = new PromptRecipeMeta();

}
