/*
 * JSON payload of the fine-tuning recipe. It names the prompt and completion columns, says how the
 * system message is supplied, and holds the container selection. It also carries the
 * hyperparameters and two deployment flags. The hyperparameters are grouped into a shared epoch
 * count, a local Hugging Face LoRA group and a remote group. Most hyperparameter fields start as
 * null until setDefaultHyperparameters fills them, which the creator does when a recipe is
 * created.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;

public class FineTuningRecipePayloadParams extends NLPRecipePayloadParams implements ParamsWithContainerizable {
    public String promptColumn;
    public String completionColumn;
    public SystemMessageMode systemMessageMode;
    public String systemMessage;
    public String systemMessageColumn;

    /**
     * These accessors expose the field so code that only knows ParamsWithContainerizable can read
     * or replace the selection.
     */
    @Override
    public ContainerExecSelection getContainerSelection() {
        return containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.containerSelection = selection;
    }

    public enum SystemMessageMode {
        NONE,
        STATIC,
        DYNAMIC,
    }

    /**
     * Starts as an empty selection object rather than null.
     */
    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    public static class FineTuningHyperparameters {

        /**
         * Starts as true and is not changed by setDefaultHyperparameters.
         */
        public boolean useDefaults = true;
        public Integer nbEpochs;

        public static class LocalHuggingFaceHyperparameters {
            public enum QuantizationMode {
                NONE,
                Q_4BIT,
                Q_8BIT
            }

            public enum CheckpointMode {
                KEEP_ALL_EVAL,
                KEEP_BEST_ONLY,
                KEEP_BEST_AND_LAST_ONLY
            }

            public Integer r;
            public Integer loraAlpha;
            public Double loraDropout;
            public Boolean useRsLora;
            public Double neftuneNoiseAlpha;
            public Double initialLearningRate;
            public QuantizationMode quantization;
            public CheckpointMode checkpointMode;

            /**
             * Overwrites all eight local fields, including any already set.
             */
            public void setDefaultLocalHFHyperparameters(){
                this.quantization = QuantizationMode.Q_4BIT;
                this.checkpointMode = CheckpointMode.KEEP_BEST_ONLY;

                this.r = 256;
                this.loraAlpha = 32;
                this.loraDropout = 0.05;
                this.useRsLora = true;
                this.neftuneNoiseAlpha = 5.0;
                this.initialLearningRate = 5e-5;
            }
            
        }
        public LocalHuggingFaceHyperparameters localHuggingFace = new LocalHuggingFaceHyperparameters();

        public static class RemoteHyperparameters {
            public Float learningRateMultiplier;
            public Integer batchSize;

            /**
             * Overwrites both remote fields, giving a learning-rate multiplier of 2.0 and a batch
             * size of 4.
             */
            public void setDefaultRemoteHyperparameters() {
                this.learningRateMultiplier = 2.f;
                this.batchSize = 4;
            }
        }
        public RemoteHyperparameters remoteHyperparameters = new RemoteHyperparameters();

        /**
         * One call fills the epoch count and both nested groups. useDefaults and the deployment
         * flags stay unchanged.
         */
        public void setDefaultHyperparameters() {
            this.nbEpochs = 3;

            localHuggingFace.setDefaultLocalHFHyperparameters();
            remoteHyperparameters.setDefaultRemoteHyperparameters();
        }
    }

    /**
     * The nested groups are created eagerly, so setDefaultHyperparameters works on a fresh
     * instance without null checks.
     */
    public FineTuningHyperparameters hyperparameters = new FineTuningHyperparameters();

    /**
     * Both deployment flags start as true in a new payload.
     */
    public boolean deployFinetunedModel = true;
    public boolean cleanInactiveSMVDeployments = true;
}
