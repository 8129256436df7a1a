/*
 * Makes augmented versions of an image for a DeepHub prediction task by sending parameters to a
 * Python data augmentation server and parsing its JSON reply. A request first checks the task's
 * code environment. It then builds a cache key from the user and the task location and takes a
 * named lock on that key. Under the lock it gets a live kernel from the inherited cache, or starts
 * a new one, then sends the request and reads the reply. Cached kernels expire after five minutes
 * without access and are closed by the parent cache.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Pair;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataAugmentationService extends CacheableKernelService {

    @Autowired
    PredictionService predictionService;

    /**
     * 5 * 60 = 300 seconds. The parent builds its cache in a field initializer that calls
     * getKernelCacheExpirationTimeInSeconds before this class's instance fields exist, so the
     * value must stay a static constant.
     */
    private static final int KERNEL_CACHE_EXPIRATION_TIME_IN_SECONDS = 5 * 60;

    private static final String DATA_AUGMENTATION_SERVER_MODULE =  "daltetra.doctor.deephub.data_augmentation.server";

    @UIModel
    public enum AugmentationType {
        AFFINE,
        COLOR,
        CROP
    }

    /**
     * Elements of the kernel's JSON reply. failed marks an image the server could not produce.
     */
    @UIModel
    static class AugmentedImage {
        String imgDataAsBase64;
        boolean failed;
    }

    /**
     * Holds everything a single augmentation request sends to the kernel.
     */
    static class DataAugmentationKernelParams {
        final int numAugmentedVersions;
        final DeepHubPreTrainModelingParams.ImageAugmentationParams augmentationParams;
        final AugmentationType augmentationType;
        final boolean applyMaxTransform;
        final String managedFolderId;
        final String imagePath;

        DataAugmentationKernelParams(DeepHubPreTrainModelingParams.ImageAugmentationParams augmentationParams, 
            String managedFolderId, String imagePath, int numAugmentedVersions, AugmentationType augmentationType, boolean applyMaxTransform) {

            this.augmentationParams = augmentationParams;
            this.managedFolderId = managedFolderId;
            this.imagePath = imagePath;
            this.numAugmentedVersions = numAugmentedVersions;
            this.augmentationType = augmentationType;
            this.applyMaxTransform = applyMaxTransform;
        }
    }

    /**
     * Get k augmented versions of an input image in a MLTask folder
     * @param user                      the current user
     * @param taskLoc                   the MLTaskLoc object of the ML task where the input image is stored
     * @param task                      the modeling task
     * @param augmentationParams            the image augmentation params of the modeling task
     * @param imagePath                 path of the image to be augmented
     * @param numAugmentedVersions      the number of augmented versions
     * @param augmentationType          the type of augmentation 
     * @param applyMaxTransform         apply the maximum parameter value
     * @return                          a list of numAugmentedVersions AugmentedImage, with the base64 field populated for images that succeeded
     * @throws Exception                on failure
     */
    public List<AugmentedImage> getAugmentedImages_NT(AuthCtx user, MLTaskLoc taskLoc, PredictionMLTask task, 
            DeepHubPreTrainModelingParams.ImageAugmentationParams augmentationParams, String imagePath, int numAugmentedVersions, AugmentationType augmentationType, Boolean applyMaxTransform) throws Exception {

        // Runs before any kernel is acquired, so an unusable code environment never starts a
        // Python process.
        checkMLTask(task);
        LocalSimplePythonKernelBuilder builder = new LocalSimplePythonKernelBuilder(taskLoc, task);
        // The lock covers acquire, send and receive. Two calls for the same user and task location
        // therefore cannot interleave messages on the shared kernel link.
        String lockName = "analysis.ml.prediction.data_augmentation." + builder.getKey(user);
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            SimplePythonKernel kernel = (SimplePythonKernel)acquireKernel(user, builder);
            // Assumes a DeepHub task. checkMLTask has already made the same cast, so another task
            // type fails before this point.
            String managedFolderId = ((SingleTargetPredictionMLTask.DeepHubPredictionMLTask)task).managedFolderSmartId;
            kernel.getLink().sendRequest(new DataAugmentationKernelParams(augmentationParams, managedFolderId, imagePath, numAugmentedVersions, augmentationType, applyMaxTransform
            ));
            // The anonymous TypeToken keeps the generic list type, so the reply parses into
            // AugmentedImage elements rather than raw maps.
            return kernel.getLink().<List<AugmentedImage>>receiveJsonResponse(new TypeToken<List<AugmentedImage>>() {});
        }
    }


    private void checkMLTask(PredictionMLTask task) throws IOException {
        // An assertion is checked only when assertions are enabled. Otherwise the cast below
        // throws for a task of the wrong type.
        assert task instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask;
        
        InfoMessage checkMessage = predictionService.checkDeepHubCodeEnv((SingleTargetPredictionMLTask.DeepHubPredictionMLTask)task);
        // A null message or one at another severity lets the request go on. Only WARNING or ERROR
        // stops it.
        if (checkMessage != null && (InfoMessage.Severity.WARNING.equals(checkMessage.severity) || InfoMessage.Severity.ERROR.equals(checkMessage.severity))) {
            throw new IllegalArgumentException("Cannot get augmented image because of the selected code-env: " + checkMessage.message);
        }
    }

    /**
     * Builds kernels and cache keys for one task location. The task is used only for its
     * environment name when a kernel is created.
     */
    private static class LocalSimplePythonKernelBuilder implements CacheableKernelBuilder {

        private final MLTaskLoc taskLoc;
        private final MLTask task;

        public LocalSimplePythonKernelBuilder(MLTaskLoc taskLoc, MLTask task) {
            this.taskLoc = taskLoc;
            this.task = task;
        }

        @Override
        public AlivenessCheckableAndClosable createKernel(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException, InterruptedException {
            // Runs the data augmentation module as an ML kernel process in the task's selected
            // code environment.
            LocalSimplePythonKernel kernel = new LocalSimplePythonKernel(authCtx, taskLoc.analysisProjectKey,
                    GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, task.envSelection.envName,
                    DATA_AUGMENTATION_SERVER_MODULE, false, false, null, true, "data-augmentation-server");
            // If start fails, the half-started process is killed and the original exception is
            // rethrown. A failure while killing is only logged, so it does not hide the start
            // error.
            try {
                kernel.start();
            } catch (IOException | CodedException | InterruptedException e) {
                try {
                    kernel.killWithoutMercy();
                } catch (Exception e2) {
                    logger.warn("Unable to clean kernel that failed to start", e2);
                }
                throw e;
            }
            return kernel;
        }

        @Override
        public Pair<String, String> getKey(AuthCtx authCtx) {
            // Built from the string forms of the user context and the task location, so equal
            // strings share one cached kernel.
            return new Pair<>(authCtx.toString(), taskLoc.toString());
        }
    }

    @Override
    protected int getKernelCacheExpirationTimeInSeconds() {
        return KERNEL_CACHE_EXPIRATION_TIME_IN_SECONDS;
    }

}
