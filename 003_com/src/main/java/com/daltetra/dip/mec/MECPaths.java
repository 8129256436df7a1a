/*
 * Builds the on-disk folders for evaluation stores and single evaluations under the
 * model_evaluation_stores root resolved through the application configuration. A store folder is
 * root/projectKey/storeId, and an evaluation folder adds the evaluation id; each overload only
 * takes those parts from a different holder.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

public class MECPaths {
    public static File modelEvaluationStoreBaseFolder(ModelEvaluationStore mes) {
        return modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
    }
    
    public static File modelEvaluationStoreBaseFolder(String projectKey, String evaluationStoreId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("model_evaluation_stores"), projectKey, evaluationStoreId);
    }
    
    /**
     * Reads the evaluation's transient ref, so that ref has to be set before this is called.
     */
    public static File modelEvaluationBaseFolder(AbstractModelEvaluation modelEvaluation) {
        return modelEvaluationBaseFolder(modelEvaluation.ref);
    }

    public static File modelEvaluationBaseFolder(ModelEvaluationStore mes, String evaluationId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("model_evaluation_stores"), mes.projectKey, mes.id, evaluationId);
    }

    public static File modelEvaluationBaseFolder(FullModelEvaluationId fmeId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("model_evaluation_stores"), fmeId.getProjectKey(), fmeId.id, fmeId.evaluationId);
    }
    
    /**
     * Restricts access on each direct subfolder only, not on the store folder itself or on plain
     * files; a null or non-directory argument does nothing.
     */
    public static void restrictPermissionsMESFolder(File mesFolder) throws IOException, InterruptedException {
        if (mesFolder != null && mesFolder.isDirectory()) {
            for (File meFolder : mesFolder.listFiles()) {
                if (meFolder.isDirectory()) {
                    FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(meFolder);
                }
            }
        }


    }
}
