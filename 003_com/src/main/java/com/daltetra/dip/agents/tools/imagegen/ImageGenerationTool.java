/*
 * Defines an agent tool that turns a prompt argument into one or more generated images. META
 * describes the tool to an LLM with a single "prompt" input, reads and writes the model id held in
 * the tool's params, and builds a Runner from those params. The Runner checks the settings and
 * resolves the configured model reference. It then sends a query through an LLM client, with an
 * optional instruction prompt ahead of the user prompt. It returns the images as an inline
 * artifact, as output parts for the LLM, or both, depending on the image handling mode.
 */
package com.daltetra.dip.agents.tools.imagegen;

import com.daltetra.dip.agents.tools.AbstractLLMAgentToolMeta;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolRunner.AgentToolOutputImageHandlingMode;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ImageGenerationTool {
    public static final AgentToolMeta META = new AbstractLLMAgentToolMeta(false) {
        @Override
        public String getType() {
            return "ImageGeneration";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        protected String getLLMId(AgentTool tool) {
            // Returns null when the tool has no readable params, so callers get no model id rather
            // than an exception.
            Params params = tool.getParamsCopyAs(Params.class);
            if (params == null) {
                return null;
            }
            return params.llmId;
        }

        @Override
        protected void setLLMId(AgentTool tool, String llmId) {
            // The edited params are written back with setParams, which is what stores the new id
            // on the tool; with no readable params the tool is left unchanged.
            Params params = tool.getParamsCopyAs(Params.class);
            if (params == null) {
                return;
            }
            params.llmId = llmId;
            tool.setParams(params);
        }

        @Override
        public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) {
            // The assertion runs before any work, so a caller still holding an attached
            // transaction fails here instead of building a descriptor.
            TransactionContext.assertNoAttachedTransaction();
            ToolDescriptor td = new ToolDescriptor(tool.name);
            td.description = "Generates an image using an image generation model.";
            // Extra guidance is appended after a blank line only when it has visible text; a
            // whitespace-only value leaves the fixed description alone.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }
            td.inputSchema = JsonSchema.newObject("https://vendor.example/agents/tools/imagegen/generate", "Generate an image");
            // "prompt" is the only declared property and is not marked required here, so run()
            // rejects a missing or blank prompt itself.
            td.inputSchema.properties.put("prompt", JsonSchemaElement.string("The prompt describing the image to generate"));

            return td;
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devMode) throws CodedException {
            // Both the calling project key and the project that owns the tool are passed, so the
            // runner can re-resolve saved-model references when the tool is used from another
            // project.
            return new Runner(authCtx, projectKey, tool.projectKey, tool.getParamsCopyAs(Params.class));
        }
    };

    public static class Params implements AgentToolParams {
        public String llmId;
        public String systemPromptPrepend;
        /**
         * Default of one image; run() also treats a null value as 1 and rejects anything below 1.
         */
        public Integer nbImagesToGenerate = 1;
        public Integer height;
        public Integer width;
        /**
         * run() falls back to this same mode when the field is null, and rejects IGNORE.
         */
        public AgentToolOutputImageHandlingMode imageHandlingMode = AgentToolOutputImageHandlingMode.ADD_AS_ARTIFACT_AND_SEND_TO_LLM;
    }

    public static class Runner implements AgentToolRunner {
        private final AuthCtx authCtx;
        private final String contextProjectKey;
        private final String sourceProjectKey;
        private final Params params;

        public Runner(AuthCtx authCtx, String contextProjectKey, String sourceProjectKey, Params p) {
            this.authCtx = authCtx;
            this.contextProjectKey = contextProjectKey;
            this.sourceProjectKey = sourceProjectKey;
            this.params = p;
        }

        @Override
        public void init() throws IOException {
            // Lets Spring inject any autowired members into this runner before it is used.
            SpringUtils.getInstance().autowire(this);
        }

        /**
         * Validates and decodes the configured model id, throwing IllegalArgumentException when it
         * is blank or cannot be decoded.
         */
        private LLMStructuredRef getLLMRef() {
            if (StringUtils.isBlank(params.llmId)) {
                throw new IllegalArgumentException("No image generation LLM selected");
            }

            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(params.llmId);
            if (llmRef == null) {
                throw new IllegalArgumentException("Invalid image generation LLM selected");
            }

            // Only when the calling project differs from the tool's project is a saved-model
            // reference resolved against the tool's project and replaced by its full name. That
            // way the reference still points at the same model when the client is opened in the
            // calling project.
            if (!Objects.equals(this.contextProjectKey, this.sourceProjectKey)) {
                if (llmRef.savedModelSmartId != null) {
                    AnyLoc llmLoc = AnyLoc.resolveSmart(this.sourceProjectKey, llmRef.savedModelSmartId);
                    llmRef.savedModelSmartId = llmLoc.getFullName();
                    // The id must be re-encoded after changing savedModelSmartId, otherwise
                    // query.llmId would still carry the unresolved reference.
                    llmRef.id = llmRef.encodeToId();
                }
            }

            return llmRef;
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            String prompt = safeReadStringArgument(input, "prompt");
            if (StringUtils.isBlank(prompt)) {
                throw new IllegalArgumentException("Empty prompt");
            }
            // A null mode uses the same default as the Params field.
            AgentToolRunner.AgentToolOutputImageHandlingMode imageHandlingMode = params.imageHandlingMode != null ? params.imageHandlingMode : AgentToolRunner.AgentToolOutputImageHandlingMode.ADD_AS_ARTIFACT_AND_SEND_TO_LLM;
            // IGNORE is rejected before any model is resolved or called.
            if (imageHandlingMode == AgentToolRunner.AgentToolOutputImageHandlingMode.IGNORE) {
                throw new IllegalArgumentException("Image generation tool does not support ignoring images");
            }

            LLMStructuredRef llmRef = getLLMRef();
            // Null means one image; 0 or a negative count is rejected, while for example 3 is
            // passed through unchanged.
            int nbImagesToGenerate = params.nbImagesToGenerate == null ? 1 : params.nbImagesToGenerate;
            if (nbImagesToGenerate < 1) {
                throw new IllegalArgumentException("Number of images to generate must be greater than or equal to 1");
            }
            LLMClient.ImageGenerationQuery query = new LLMClient.ImageGenerationQuery();
            query.llmId = llmRef.id;
            query.nbImagesToGenerate = nbImagesToGenerate;
            // Height and width may be null and are passed through as they are.
            query.height = params.height;
            query.width = params.width;

            // Prompt order matters: with systemPromptPrepend "flat style" and prompt "a cat", the
            // query holds ["flat style", "a cat"]; a blank prepend gives just ["a cat"].
            if (StringUtils.isNotBlank(params.systemPromptPrepend)) {
                LLMClient.ImageGenerationPrompt instructionPrompt = new LLMClient.ImageGenerationPrompt();
                instructionPrompt.prompt = params.systemPromptPrepend;
                query.prompts.add(instructionPrompt);
            }

            LLMClient.ImageGenerationPrompt userPrompt = new LLMClient.ImageGenerationPrompt();
            userPrompt.prompt = prompt;
            query.prompts.add(userPrompt);

            LLMClient.ImageGenerationResponse response = runImageGenerationQuery(query, llmRef);
            // A null response, a null image list and an empty image list all fail the call, so the
            // code below can assume at least one image.
            if (response == null || response.images == null || response.images.isEmpty()) {
                throw new IllegalStateException("No images were generated");
            }

            // One artifact collects every image; its name is singular for exactly one image and
            // plural otherwise.
            LLMClient.Artifact artifact = new LLMClient.Artifact();
            if (response.images.size() == 1) {
                artifact.name = "Generated image";
            } else {
                artifact.name = "Generated images";
            }
            artifact.type = "DATA_INLINE";

            List<LLMClient.ToolOutputPart> parts = new ArrayList<>();
            // Every image is labelled image/png whatever format the model returned, and its base64
            // data is reused as-is for the artifact and the LLM part.
            for (LLMClient.ImageGenerationImage image : response.images) {
                if (imageHandlingMode.isAddAsArtifact()) {
                    LLMClient.SourceItem artifactPart = new LLMClient.SourceItem();
                    artifactPart.type = "DATA_INLINE";
                    artifactPart.mimeType = "image/png";
                    artifactPart.dataBase64 = image.data;
                    artifact.parts.add(artifactPart);
                }
                if (imageHandlingMode.isSendToLLM()) {
                    LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                    part.withInlineImage(image.data, "image/png");
                    parts.add(part);
                }
            }

            AgentToolOutput o = new AgentToolOutput();
            int imageCount = response.images.size();
            // For example 1 gives "Generated 1 image." and 3 gives "Generated 3 images."
            String responseMessage = imageCount == 1 ? "Generated 1 image." : String.format("Generated %d images.", imageCount);
            o.output = JF.obj()
                    .with("response", responseMessage)
                    .with("imageCount", imageCount)
                    .get();
            // The artifact and the LLM parts are attached only when the mode asks for them and
            // they hold at least one image.
            if (imageHandlingMode.isAddAsArtifact() && !artifact.parts.isEmpty()) {
                o.artifacts.add(artifact);
            }
            if (imageHandlingMode.isSendToLLM() && !parts.isEmpty()) {
                o.parts.addAll(parts);
            }
            return o;
        }

        /**
         * Nothing to release here: each query opens and closes its own LLM client.
         */
        @Override
        public void close() throws Exception {}

        /**
         * A client is opened for each query in the calling project and is closed by
         * try-with-resources even when generation throws.
         */
        private LLMClient.ImageGenerationResponse runImageGenerationQuery(LLMClient.ImageGenerationQuery generationQuery, LLMStructuredRef llmRef) throws Exception {
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, contextProjectKey, llmRef)) {
                return llmClient.generateImages(generationQuery);
            }
        }
    }
}
