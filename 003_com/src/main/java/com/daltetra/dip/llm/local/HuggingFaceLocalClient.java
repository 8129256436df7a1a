/*
 * Runs a local Hugging Face model inside a Python kernel and answers completion, streaming,
 * embedding and image-generation requests by delegating each one to a HuggingFaceKernelClient.
 * startKernel must run first: it builds and starts the kernel on a single dedicated thread, blocks
 * until that finishes, and only then sets the kernel client that the query methods call. A
 * SmartLogTail builder is shared by startup and query failures, so error messages end up in the
 * same tail that getKernelLog returns. Static helpers turn a chat history into one "prompt"
 * message laid out in the template of the configured model family.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Each instance owns one kernel, identified by kernelId, and releases it in close.
 */
public class HuggingFaceLocalClient extends AbstractLLMClient implements LLMClient {

    private final HuggingFaceLocalConnection connection;
    private final HuggingFaceLocalConnection.HFLocalModel model;
    private final HuggingFaceKernelBuilder kernelBuilder;
    private final AuthCtx authCtx;
    private final String projectKey;
    private final HuggingFaceKernelClient.KernelConfig kernelConfig;
    private final String kernelId;
    /**
     * Single-thread executor that only runs the startup task. close calls shutdownNow on it, so an
     * instance cannot be started again after close.
     */
    private final ExecutorService startThread = Executors.newSingleThreadExecutor();
    /**
     * Only used as a field in the tracking event published once the kernel has started.
     */
    private final boolean forReservedCapacity;

    /**
     * Stays null until the startup task has finished starting the kernel, so isAlive reports false
     * both before startKernel and while startup is still running.
     */
    private HuggingFaceKernelClient kernelClient;
    /**
     * Starts out empty so that getKernelLog and failure logging work before any kernel exists. The
     * startup task swaps it for the kernel's own builder.
     */
    private DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
    /**
     * Only set when the kernel is a KubernetesSimplePythonKernel. For any other kernel type it
     * stays null.
     */
    private String podName;

    public HuggingFaceLocalClient(AuthCtx authCtx, String projectKey, HuggingFaceLocalConnection connection, LLMModelHandle<HuggingFaceLocalConnection.HFLocalModel> modelHandle, HuggingFaceKernelBuilder kernelBuilder, HuggingFaceKernelClient.KernelConfig kernelConfig, boolean forReservedCapacity) {
        super(modelHandle.getEnrichedRef());
        // Built once per instance from a fixed "llm-hf-" prefix plus a generated key, and passed
        // to createKernel.
        this.kernelId = "llm-hf-" + SecretKeyGenerator.generateSmall();
        this.authCtx = authCtx;
        this.connection = connection;
        this.model = modelHandle.getModel();
        this.kernelBuilder = kernelBuilder;
        this.projectKey = projectKey;
        this.kernelConfig = kernelConfig;
        this.forReservedCapacity = forReservedCapacity;
    }

    /**
     * Blocks the caller until the startup task on startThread completes. On interruption or any
     * failure in the task, the message is appended to the log tail, close releases whatever was
     * created, and an IOException is thrown.
     */
    public void startKernel() throws Exception {
        try {
            startThread.submit(() -> {
                // Kernel creation and startup run on the dedicated start thread
                SimplePythonKernel kernel = kernelBuilder.createKernel(authCtx, projectKey, kernelConfig, kernelId);
                // From here on, the error lines appended by this class go into the kernel's own
                // log tail, which keeps at most 500 lines.
                smartLogTailBuilder = kernel.getSmartLogTailBuilder();
                smartLogTailBuilder.setMaxLines(500);

                if (kernel instanceof KubernetesSimplePythonKernel kubeKernel) {
                    podName = kubeKernel.getPodName();
                }

                kernelBuilder.startKernel(kernel, kernelConfig);
                // The client is assigned only after kernelBuilder.startKernel has returned, so a
                // kernel that fails to start never gets a client.
                kernelClient = new HuggingFaceKernelClient(kernel);
                // The tracking data reported by the kernel client is extended with the kernel type
                // and the reserved-capacity flag, then published as a "hf-kernel-started" event.
                JsonObject trackingData = kernelClient.collectTrackingData();
                trackingData.addProperty("exec", kernel.getType());
                trackingData.addProperty("reserved_capacity", forReservedCapacity);
                IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent("hf-kernel-started", trackingData);
                SpringUtils.getBean(IReflectedEventsService.class).publish(event);
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            smartLogTailBuilder.appendLine(e.getMessage());
            close();
            // For an ExecutionException the real failure from the task is its cause, so that cause
            // is wrapped. An InterruptedException is wrapped as it is.
            throw new IOException("Failed to start HuggingFace LLM", e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    @Override
    public void close() throws Exception {
        // shutdownNow interrupts a startup task that may still be running. The kernel client is
        // closed only if startup got far enough to create it.
        startThread.shutdownNow();
        if (kernelClient != null) {
            kernelClient.close();
        }
    }

    public boolean isAlive() {
        // False when startKernel has not completed. Otherwise it reflects the kernel client's own
        // liveness check.
        return kernelClient != null && kernelClient.isAlive();
    }

    @Override
    public boolean supportNativeBatch() {
        // Batches sent to this client are handled by completeBatch and embedBatch instead.
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        // Local models report no usage cost, which fits getTotalCRU returning null.
        return false;
    }

    @Override
    public String getProviderId() {
        return "HuggingFaceLocal";
    }

    @Override
    public HuggingFaceLocalConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        // This instance-level value is fixed at 1 whatever the query, unlike the static
        // getBatchSize overload, which reads the model settings.
        return 1;
    }

    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        // Always 1 regardless of query type or ref. The model-dependent size comes from the static
        // overload below.
        return 1;
    }

    /**
     * A batch size set on the model wins over the defaults. For example, a model with batch size 4
     * gets 4 even for embeddings; with none set, textEmbedding or imageEmbedding gets 8 and every
     * other query type gets 2.
     */
    public static int getBatchSize(HuggingFaceLocalConnection.HFLocalModel model, AbstractLLMConnection.QueryType queryType) {
        // Default batch size is 2, and 8 for embeddings
        if (model.getBatchSize().isPresent()) {
            logger.info("Using user defined batch size");
            return model.getBatchSize().getAsInt();
        }
        switch (queryType) {
            case textEmbedding:
            case imageEmbedding:
                return 8;
            default:
                return 2;
        }
    }

    public String getKernelId() {
        return kernelId;
    }

    public String getPodName() {
        return podName;
    }


    /**
     * Only the Llama 2, Llama Guard and Mistral modes change the message list. Llama 2 and Llama
     * Guard pass through convertExtraSystemMessageToUser, Mistral has every "system" role renamed
     * to "user", and both paths then merge adjacent messages with the same role. Every other mode
     * returns the list unchanged.
     */
    private static List<ChatMessage> getFormattedChatMessages(List<ChatMessage> chatMessages, HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode) {
        switch (handlingMode) {
            case TEXT_GENERATION_LLAMA_2:
            case TEXT_GENERATION_LLAMA_GUARD:
                chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
                return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
            case TEXT_GENERATION_MISTRAL:
                chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
                return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
            case TEXT_GENERATION_DOLLY:
            case TEXT_GENERATION_LLAMA_3:
            case TEXT_GENERATION_MPT:
            case TEXT_GENERATION_FALCON:
            case TEXT_GENERATION_ZEPHYR:
            case TEXT_GENERATION_PHI_3:
            case TEXT_GENERATION_GEMMA:
            case TEXT_GENERATION_GENERIC:
            case TEXT_GENERATION_AUTO:
            case T5:
            default:
                return chatMessages;
        }
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Uses the handling mode configured on this client's model.
        return getFormattedPrompt(chatMessages, model.handlingMode);
    }

    @Override
    public SmartLogTail getKernelLog() {
        // Reads whichever builder is current: the initial empty one, or the kernel's builder once
        // startup has replaced it.
        return smartLogTailBuilder.get();
    }

    public String getModelId() {
        return model.getId();
    }

    /**
     * Returns a list that always holds exactly one message. Its role is "prompt" and its content
     * is the full template text built from the adjusted chat history.
     */
    public static List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages, HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode) {
        chatMessages = getFormattedChatMessages(chatMessages, handlingMode);
        List<ChatMessage> formattedPromptMessages = new ArrayList<>();
        ChatMessage formattedPrompt = new ChatMessage("prompt", getFormattedPromptContent(chatMessages, handlingMode));
        formattedPromptMessages.add(formattedPrompt);
        return formattedPromptMessages;
    }
    /**
     * Renders the messages as a single string in the template of the given mode. Roles other than
     * system, user and assistant are skipped in most branches, but Llama 3, Phi-3 and Zephyr write
     * any role into their headers verbatim. Modes not listed in the switch throw
     * IllegalArgumentException.
     */
    public static String getFormattedPromptContent(List<ChatMessage> chatMessages, HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode) {
        StringBuilder sb = new StringBuilder();
        switch (handlingMode) {
            case TEXT_GENERATION_LLAMA_2:
            case TEXT_GENERATION_LLAMA_GUARD: {
                // System messages are wrapped in <<SYS>> tags inside the instruction block
                sb.append("<s>[INST] ");
                // Example: system "S" then user "U" gives "<s>[INST] <<SYS>>\nS\n<</SYS>>\n\nU
                // [/INST]". A system message therefore has to come before the user text it belongs
                // to.
                for (int idx = 0; idx < chatMessages.size(); idx++) {
                    ChatMessage msg = chatMessages.get(idx);
                    if ("system".equals(msg.role)) {
                        sb.append("<<SYS>>\n");
                        sb.append(msg.getText());
                        sb.append("\n<</SYS>>\n\n");
                    }
                    if ("user".equals(msg.role)) {
                        sb.append(msg.getText());
                        sb.append(" [/INST]");
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append(" ");
                        sb.append(msg.getText());
                        sb.append("</s>");
                        // A new "<s>[INST]" is opened only when more messages follow, so a history
                        // that ends on an assistant reply ends with "</s>".
                        if (idx < chatMessages.size() - 1) {
                            sb.append("<s>[INST]");
                        }
                    }
                }
                break;
            }
            case TEXT_GENERATION_LLAMA_3: {
                // Every message, whatever its role, gets a role header and ends with "<|eot_id|>".
                // For example, user "Hi" becomes
                // "<|start_header_id|>user<|end_header_id|>\n\nHi<|eot_id|>".
                sb.append("<|begin_of_text|>");
                for (ChatMessage msg : chatMessages) {
                    sb.append("<|start_header_id|>").append(msg.role).append("<|end_header_id|>");
                    sb.append("\n\n");
                    sb.append(msg.getText());
                    sb.append("<|eot_id|>");
                }
                // append assistant header as final message to invoke the model to take its turn
                sb.append("<|start_header_id|>assistant<|end_header_id|>\n");
                break;
            }
            case TEXT_GENERATION_PHI_3: {
                // Example: user "Hi" gives "<s><|user|>Hi<|end|>\n<|assistant|>".
                sb.append("<s>");
                for (ChatMessage msg : chatMessages) {
                    sb.append("<|").append(msg.role).append("|>");
                    sb.append(msg.getText()).append("<|end|>\n");
                }
                // append assistant header as final message to invoke the model to take its turn
                sb.append("<|assistant|>");
                break;
            }
            case TEXT_GENERATION_GEMMA: {
                // System messages are sent as user turns

                sb.append("<bos>");
                // Example: user "Hi" then assistant "Yo" gives
                // "<bos><start_of_turn>user\nHi<end_of_turn>\n<start_of_turn>model\nYo<end_of_turn>\n<start_of_turn>model".
                for (int idx = 0; idx < chatMessages.size(); idx++) {
                    ChatMessage msg = chatMessages.get(idx);
                    if ("system".equals(msg.role) || "user".equals(msg.role)) {
                        sb.append("<start_of_turn>user\n");
                        sb.append(msg.getText());
                        sb.append("<end_of_turn>\n");
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append("<start_of_turn>model\n");
                        sb.append(msg.getText());
                        sb.append("<end_of_turn>\n");
                    }
                }
                sb.append("<start_of_turn>model");
                break;
            }
            case TEXT_GENERATION_MISTRAL: {
                // Example: system "S" then user "U" gives "<s>[INST] \nS\nU [/INST]". An assistant
                // reply is followed by "</s> ", and "[INST] " is added only if more messages come
                // after it.
                sb.append("<s>[INST] ");
                for (int idx = 0; idx < chatMessages.size(); idx++) {
                    ChatMessage msg = chatMessages.get(idx);
                    if ("system".equals(msg.role)) {
                        sb.append("\n");
                        sb.append(msg.getText());
                        sb.append("\n");
                    }
                    if ("user".equals(msg.role)) {
                        sb.append(msg.getText());
                        sb.append(" [/INST]");
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append(msg.getText());
                        sb.append("</s> ");
                        if (idx < chatMessages.size() - 1) {
                            sb.append("[INST] ");
                        }
                    }
                }
                break;
            }
            case TEXT_GENERATION_MPT:
                // Each message ends with a newline even when its role matches none of the three
                // checks. The trailing "### Response:\n" asks the model for its next reply.
                for (ChatMessage msg : chatMessages) {
                    if ("system".equals(msg.role)) {
                        sb.append(msg.getText());
                    }
                    if ("user".equals(msg.role)) {
                        sb.append("### Instruction:\n");
                        sb.append(msg.getText());
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append("### Response:\n");
                        sb.append(msg.getText());
                    }
                    sb.append("\n");
                }
                sb.append("### Response:\n");
                break;
            case TEXT_GENERATION_DOLLY:
                // Same layout as MPT, but no closing "### Response:" header is added after the
                // last message.
                for (ChatMessage msg : chatMessages) {
                    if ("system".equals(msg.role)) {
                        sb.append(msg.getText());
                    }
                    if ("user".equals(msg.role)) {
                        sb.append("### Instruction:\n");
                        sb.append(msg.getText());
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append("### Response:\n");
                        sb.append(msg.getText());
                    }
                    sb.append("\n");
                }
                break;
            case TEXT_GENERATION_FALCON:
                // Tags go directly in front of the text with no separator, for example user "Q"
                // becomes ">>QUESTION<<Q\n". The prompt always starts with the fixed title block.
                sb.append(">>TITLE<<\nFlawless answer\n");
                for (ChatMessage msg : chatMessages) {
                    if ("system".equals(msg.role)) {
                        sb.append(">>CONTEXT<<");
                        sb.append(msg.getText());
                    }
                    if ("user".equals(msg.role)) {
                        sb.append(">>QUESTION<<");
                        sb.append(msg.getText());
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append(">>ANSWER<<");
                        sb.append(msg.getText());
                    }
                    sb.append("\n");
                }
                sb.append(">>ANSWER<<\n");
                break;
            case TEXT_GENERATION_ZEPHYR: {
                // Example: user "Hi" gives "<|user|>\nHi</s>\n<|assistant|>\n".
                for (ChatMessage msg : chatMessages) {
                    sb.append("<|").append(msg.role).append("|>\n");
                    sb.append(msg.getText());
                    sb.append("</s>\n");
                }
                // append assistant header as final message to invoke the model to take its turn
                sb.append("<|assistant|>\n");
                break;
            }
            case TEXT_GENERATION_GENERIC: {
                // Roles are dropped and only the texts are joined with newlines, so an empty
                // history yields an empty prompt.
                sb.append(chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
                break;
            }
            case TEXT_GENERATION_AUTO:
                // Each message becomes a labelled line, for example user "Hi" gives "User message:
                // Hi\n". No closing cue for the assistant is added.
                for (ChatMessage msg : chatMessages) {
                    if ("system".equals(msg.role)) {
                        sb.append("System message: ");
                        sb.append(msg.getText());
                    }
                    if ("user".equals(msg.role)) {
                        sb.append("User message: ");
                        sb.append(msg.getText());
                    }
                    if ("assistant".equals((msg.role))) {
                        sb.append("Assistant message: ");
                        sb.append(msg.getText());
                    }
                    sb.append("\n");
                }
                break;
            case T5: {
                // Formats the same way as the generic mode: the texts joined by newlines.
                sb.append(chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
                break;
            }
            default:
                // Reached for any handling mode not listed above, including modes that the
                // chat-message step simply leaves unchanged.
                throw new IllegalArgumentException("Not a handling mode that needs to format a prompt: " + handlingMode);
        }
        return sb.toString();
    }


    /**
     * Delegates directly without logging or touching the log tail. Like every query method, it
     * relies on startKernel having set kernelClient.
     */
    public CompletableFuture<SimpleCompletionResponse> asyncComplete(SingleCompletionQuery query, CompletionSettings settings) {
        return kernelClient.asyncComplete(query, settings);
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        try {
            // Settings are serialized to JSON only for this log line.
            logger.infoV("Sending %s completion queries, settings: %s", queries.size(), JSON.json(settings));
            List<SimpleCompletionResponse> ret = kernelClient.complete(queries, settings);
            logger.infoV("Received %s completion responses", ret.size());
            return ret;
        } catch (Exception e) {
            smartLogTailBuilder.appendLine(e.getMessage());
            throw new IOException("Failed to query HuggingFace LLM", e);
        }
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        logger.infoV("Sending stream completion query, settings: %s", JSON.json(settings));
        // The consumer receives chunks from the kernel client. This method blocks until the stream
        // future completes and then logs the chunk count it returned.
        CompletableFuture<Integer> streamFuture = kernelClient.asyncStreamComplete(query, settings, consumer);
        Integer nChunks = DKUCompletableFuture.collectResponse(streamFuture);
        logger.infoV("Fully received streamed completion response with %s chunks", nChunks);
    }

    public CompletableFuture<Integer> asyncStreamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) {
        // Unlike streamComplete, this returns without waiting, so failures only surface through
        // the returned future.
        return kernelClient.asyncStreamComplete(query, settings, consumer);
    }

    public CompletableFuture<SimpleEmbeddingResponse> asyncEmbed(EmbeddingQuery query, EmbeddingSettings settings) {
        return kernelClient.asyncEmbed(query, settings);
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        try {
            logger.infoV("Sending %s embedding queries, settings: %s", queries.size(), JSON.json(settings));
            List<SimpleEmbeddingResponse> ret = kernelClient.embed(queries, settings);
            logger.infoV("Received %s embedding responses", ret.size());
            return ret;
        } catch (Exception e) {
            smartLogTailBuilder.appendLine(e.getMessage());
            throw new IOException("Failed to query HuggingFace LLM", e);
        }
    }

    public CompletableFuture<ImageGenerationResponse> asyncGenerateImages(ImageGenerationQuery query) {
        // Delegates directly, with none of the logging or failure wrapping done by generateImages.
        return kernelClient.asyncGenerateImages(query);
    }

    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        try {
            // Only a sample of the query's JSON, capped at MAX_JSON_SAMPLE_LOG_LENGTH characters,
            // is logged.
            logger.infoV("Sending '%s' image generation query.", JSON.sampleJson(query, MAX_JSON_SAMPLE_LOG_LENGTH));
            ImageGenerationResponse response = kernelClient.generateImages(query);
            logger.infoV("Received %s generated images", response.images.size());
            return response;
        } catch (Exception e) {
            smartLogTailBuilder.appendLine(e.getMessage());
            throw new IOException("Failed to query HuggingFace LLM", e);
        }
    }

    /**
     * Returns null rather than a usage object, so callers have to handle a null result.
     */
    @Override
   public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        // No CRU for local models
        return null;
    }

    /**
     * One static logger shared by every instance, also used by the static getBatchSize.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface");

    /**
     * Character cap applied to the query sample logged by generateImages.
     */
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;

}
