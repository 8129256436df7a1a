/*
 * Runs one fine-tuning recipe on a remote provider: it turns the training and optional validation
 * datasets into JSONL temp files, uploads them, starts a remote job and blocks until it ends. It
 * then builds LLMSavedModelInfo from the input LLM, the recipe settings and the finished remote
 * job, and deletes the remote files. The job id, running flag and fine-tuning client are set by
 * runFineTuning and read by cancelFineTuning, which may run on another thread and acts only while
 * a job is known to be running. Rows are streamed through a ProcessorOutput that turns each row
 * into one JSON line using the client's jsonifier.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRunnerInterface;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class RemoteFineTuningRunner implements FineTuningRunnerInterface {
    private final AuthCtx authCtx;

    private final Dataset trainingDataset;
    private final Optional<Dataset> validationDataset;

    private final FineTuningRecipePayloadParams desc;
    private final LLMStructuredRef llmRef;
    private final ModelTrainInfo mti;
    private final FullModelId outputFMI;
    private final SavedModel savedModel;
    private final File tmpDir;

    // the id of the LLM used as input for this fine-tuning
    private final String originalLLMId;

    /**
     * Volatile because cancelFineTuning reads these fields from a thread other than the one
     * running runFineTuning.
     */
    private volatile String remoteJobId;
    private volatile boolean remoteJobRunning = false;
    private volatile RemoteFineTuningClient ftClient;

    public RemoteFineTuningRunner(AuthCtx authCtx, Dataset trainingDataset, Optional<Dataset> validationDataset, FineTuningRecipePayloadParams desc, LLMStructuredRef llmRef, ModelTrainInfo mti, FullModelId outputFMI, SavedModel savedModel, File tmpDir, String originalLLMId) {
        // Spring injection runs before the fields below are set.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;

        this.trainingDataset = trainingDataset;
        this.validationDataset = validationDataset;

        this.desc = desc;
        this.llmRef = llmRef;
        this.mti = mti;
        this.outputFMI = outputFMI;
        this.savedModel = savedModel;
        this.tmpDir = tmpDir;
        this.originalLLMId = originalLLMId;
    }

    @Override
    public LLMSavedModelInfo runFineTuning() throws Exception {
        // Per-second timestamp used in the temp file names and passed to each upload and to the
        // job start.
        String runId = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        LLMClient client = getLLMClient();
        EnrichedLLMStructuredRef enrichedLLMRef = client.getEnrichedRef();
        this.ftClient = client.newFineTuningClient();


        logger.info("Starting fine-tuning");
        logger.info("runId: " + runId);
        logger.info("llmId: " + desc.llmId);
        logger.info("llmRef: " + JSON.log(enrichedLLMRef));

        // The row count comes from the dataset pusher and is stored as the number of training
        // rows.
        Pair<File, Long> fileHolder = getTrainingJSONL(runId, ftClient.getJsonifyFunction());
        mti.trainRows = fileHolder.second;
        logger.info("Built fine-tuning training file: " + fileHolder.first);

        logger.info("Validating fine-tuning training file");
        // Only the training file goes through this check; the validation file is uploaded without
        // it.
        ftClient.assertTrainingFileIsValid(fileHolder.first);
        logger.info("Training file is valid");

        logger.info("Uploading fine-tuning training file");
        String remoteTrainingFileURI = ftClient.uploadFile(fileHolder.first, runId, true);
        logger.info("File uploaded: " + remoteTrainingFileURI);
        // The local copy is deleted once uploaded; later steps use only the remote URI.
        DKUFileUtils.delete(fileHolder.first);

        Optional<String> remoteValidationFileURI = Optional.empty();

        if (validationDataset.isPresent()) {
            fileHolder = getValidationJSONL(runId, ftClient.getJsonifyFunction());
            mti.testRows = fileHolder.second;
            logger.info("Built fine-tuning validation file: " + fileHolder);
            logger.info("Uploading fine-tuning validation file");
            remoteValidationFileURI = Optional.of(ftClient.uploadFile(fileHolder.first, runId, false));
            logger.info("File uploaded: " + remoteValidationFileURI);
            DKUFileUtils.delete(fileHolder.first);
        }

        String baseModel = ftClient.getBaseModel();
        logger.info("Starting a fine-tuning job based on " + baseModel);

        // The flag is set before the start call, but remoteJobId stays null until that call
        // returns, so a cancel in that gap does nothing.
        remoteJobRunning = true;
        remoteJobId = ftClient.startFineTuning(baseModel, remoteTrainingFileURI, remoteValidationFileURI, runId, desc.hyperparameters, desc.hyperparameters.useDefaults);
        logger.info("Remote fine-tuning job started: " + remoteJobId + ", waiting for completion");

        // If the job ends badly, both remote files are deleted; any delete error is attached as
        // suppressed so the job's own exception is what gets thrown.
        try {
            ftClient.waitForJobCompletion(remoteJobId);
        } catch (Exception e) {
            logger.info("Deleting remote fine-tuning files after unsuccessful job: " + remoteJobId);
            try {
                ftClient.deleteFile(remoteTrainingFileURI);
                if (remoteValidationFileURI.isPresent()) {
                    ftClient.deleteFile(remoteValidationFileURI.get());
                }
            } catch (Exception de) {
                e.addSuppressed(de);
            }
            throw e;
        }
        logger.info("Fine-tuning job completed");
        // From here on cancelFineTuning is a no-op.
        remoteJobRunning = false;

        // model now exists
        logger.info("Storing new saved model info");
        LLMSavedModelInfo llmSmi = new LLMSavedModelInfo();
        llmSmi.handlesSystemMessage =ftClient.isChatModel();
        llmSmi.inputLLMName = enrichedLLMRef.friendlyNameShort;
        llmSmi.promptColumn = desc.promptColumn;
        llmSmi.completionColumn = desc.completionColumn;
        llmSmi.embeddingSize = enrichedLLMRef.embeddingSize;
        llmSmi.maxTokensLimit = enrichedLLMRef.maxTokensLimit;
        // Null when there is no validation dataset.
        llmSmi.validationDataset = validationDataset.map(ds -> ds.getName()).orElse(null);
        llmSmi.originalLLMId = originalLLMId;
        llmSmi.originalLLMIsUnreferenced = enrichedLLMRef.originalLLMIsUnreferenced;
        logger.info("Adding post fine-tuning metadata");
        llmSmi.remoteJobId = remoteJobId;
        // The job is fetched again after it finishes so the client can copy its final details into
        // llmSmi.
        JsonObject remoteJob = ftClient.getJob(llmSmi.remoteJobId);
        ftClient.enrichSavedModelPostFinetuning(llmSmi.remoteJobId, enrichedLLMRef, remoteJob, llmSmi, outputFMI);
        logger.info("Deleting remote fine-tuning training file: " + remoteTrainingFileURI);
        // On success the remote files are deleted only after the saved model info has been
        // enriched.
        ftClient.deleteFile(remoteTrainingFileURI);
        if (remoteValidationFileURI .isPresent()) {
            logger.info("Deleting remote fine-tuning validation file: " + remoteValidationFileURI.get());
            ftClient.deleteFile(remoteValidationFileURI.get());
        }

        return llmSmi;
    }

    @Override
    public LLMClient getLLMClient() throws Exception {
        // The client is resolved in the saved model's project; each call builds a new one.
        LLMClient client = LLMClientFactory.get(authCtx, savedModel.projectKey, llmRef);
        return client;
    }

    @Override
    public void cancelFineTuning() throws Exception {
        // All three conditions must hold: before the job starts the id or client is null, and
        // after a successful wait the flag is false.
        if (remoteJobId != null && ftClient != null && remoteJobRunning) {
            logger.info("Canceling fine-tuning job: " + remoteJobId);
            ftClient.cancelJob(remoteJobId);
        }
    }

    /**
     * Builds a chat-format record: a messages array with a system entry only when a system message
     * is given, then the user prompt and the assistant completion.
     */
    private static JsonObject jsonifyForChatModel(String prompt, String completion, String systemMessage) {
        JsonObject res = new JsonObject();
        JsonArray messagesArray = new JsonArray();
        res.add("messages", messagesArray);
        if (systemMessage != null) {
            JsonObject systemMessageObject = new JsonObject();
            systemMessageObject.addProperty("role", "system");
            systemMessageObject.addProperty("content", systemMessage);
            messagesArray.add(systemMessageObject);
        }
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", prompt);
        messagesArray.add(userMessage);
        JsonObject assistantMessage = new JsonObject();
        assistantMessage.addProperty("role", "assistant");
        assistantMessage.addProperty("content", completion);
        messagesArray.add(assistantMessage);
        return res;
    }

    private static JsonObject jsonifyForPromptModel(String prompt, String completion) {
        JsonObject res = new JsonObject();
        res.addProperty("prompt", prompt);
        res.addProperty("completion", completion);
        return res;
    }

    /**
     * Builds the whole JSONL text in memory, one line per dataset row, and returns it with the
     * number of rows the pusher processed.
     */
    private Pair<String, Long> getJSONLFromDataset(Dataset dataset, DatasetRowJsonifier processFunc) throws Exception {
        StringBuilder sb = new StringBuilder();
        ColumnFactory scf = new StreamColumnFactory();
        RowFactory srf = new StreamRowFactory();
        Column promptCD = scf.column(desc.promptColumn);
        Column completionCD = scf.column(desc.completionColumn);
        // The system message column is resolved only in DYNAMIC mode; in other modes it is never
        // read.
        Column systemMessageCD = desc.systemMessageMode == FineTuningRecipePayloadParams.SystemMessageMode.DYNAMIC ? scf.column(desc.systemMessageColumn) : null;
        UniversalSingleThreadPusher threadPush = new UniversalSingleThreadPusher(
                authCtx,
                dataset, new ProcessorOutput() {
            @Override
            public void setMaxMemoryUsed(long size) {}

            @Override
            public void lastRowEmitted() throws Exception {}

            @Override
            public void emitRow(Row row) throws Exception {
                String prompt = row.get(promptCD);
                String completion = row.get(completionCD);

                // A missing prompt or completion throws from inside the push and aborts the whole
                // file, naming the column and the row.
                if (prompt == null) {
                    throw new IllegalArgumentException("Prompt column `" + promptCD.getName() + "` is empty in dataset row: " + row);
                }
                if (completion == null) {
                    throw new IllegalArgumentException("Completion column `" + completionCD.getName() + "` is empty in dataset row: " + row);
                }

                // Stays null for modes other than DYNAMIC and STATIC; in DYNAMIC mode it is also
                // null when the row's cell is empty, and then the jsonifier gets an empty
                // Optional.
                String systemMessageforRow = null;
                if (desc.systemMessageMode == FineTuningRecipePayloadParams.SystemMessageMode.DYNAMIC) {
                    systemMessageforRow = row.get(systemMessageCD);
                } else if (desc.systemMessageMode == FineTuningRecipePayloadParams.SystemMessageMode.STATIC) {
                    systemMessageforRow = desc.systemMessage;
                }

                JsonObject jo = processFunc.apply(prompt, completion, Optional.ofNullable(systemMessageforRow));

                sb.append(JSON.json(jo));
                sb.append("\n");
            }

            @Override
            public void cancel() throws Exception {
            }
        }, scf, srf, true);

        // push streams the dataset and calls emitRow for each row before returning, so the text is
        // complete when it is read below.
        threadPush.push();
        return new Pair<>(sb.toString(), threadPush.getProcessedRowCount());
    }

    private Pair<File, Long> getTrainingJSONL(String runId, DatasetRowJsonifier processFunc) throws Exception {
        // The file name includes runId, so the training and validation files of one run sit side
        // by side in tmpDir, written as UTF-8.
        File f = new File(tmpDir, "training-" + runId + ".jsonl");
        Pair<String, Long> res = getJSONLFromDataset(trainingDataset, processFunc);
        DKUFileUtils.writeFileUTF8(f, res.first);
        return new Pair<>(f, res.second);
    }

    private Pair<File, Long> getValidationJSONL(String runId, DatasetRowJsonifier processFunc) throws Exception {
        // runFineTuning calls this only when a validation dataset is present; the check guards
        // other callers.
        if (validationDataset.isEmpty()) {
            throw new IllegalArgumentException("No validation file was provided");
        }
        File f = new File(tmpDir, "validation-" + runId + ".jsonl");

        Pair<String, Long> res = getJSONLFromDataset(validationDataset.get(), processFunc);
        DKUFileUtils.writeFileUTF8(f, res.first);
        return new Pair<>(f, res.second);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.finetuning");
}
