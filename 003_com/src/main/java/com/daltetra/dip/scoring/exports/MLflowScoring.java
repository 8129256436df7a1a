/*
 * Exports a model as an MLflow-format directory, building on the Python scoring export it extends.
 * writeToDir takes one of two paths. When the original model is requested and the model is an
 * imported external MLflow version, it copies the stored model folder, may put back the backed-up
 * MLmodel file, and then deletes the listed helper files. Otherwise it runs the parent export and
 * then adds MLmodel and conda.yaml files. These are built from sample templates with the version,
 * a timestamp and the training Python version filled in.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class MLflowScoring extends PythonScoring {
    private static final String ML_MODEL_BACKUP_FILE_NAME = "MLmodel_backup";
    /**
     * Files removed after an original-model copy. The backup name is listed so it is dropped even
     * when it was not moved back over MLmodel. After a restore it is already gone, and
     * deleteIfExists tolerates that.
     */
    private static final List<String> DSS_FILES_TO_DELETE = Lists.newArrayList("mlflow_imported_model.json", ML_MODEL_BACKUP_FILE_NAME, "user_meta.json");
    private boolean useOriginalModel;
    private boolean useEnhancedMLmodel;

    /**
     * Defaults useEnhancedMLmodel to false, so original-model exports restore the backed-up
     * MLmodel when one exists.
     */
    public MLflowScoring(FullModelId fullModelId, boolean useOriginalModel) {
        this(fullModelId, useOriginalModel, false);
    }

    public MLflowScoring(FullModelId fullModelId, boolean useOriginalModel, boolean useEnhancedMLmodel) {
        super(fullModelId);
        this.useOriginalModel = useOriginalModel;
        this.useEnhancedMLmodel = useEnhancedMLmodel;
        // Only logs a warning and still keeps the flag. writeToDir checks the model kind again, so
        // such a model falls back to the generated export.
        if (useOriginalModel && !fullModelId.isExternalMLflowModelVersion()) {
            logger.warnV("Model %s is not an MLflow model imported in DSS. Ignoring request to export it as the original MLflow model.", fullModelId.toString());
        }
    }

    @Override
    protected String getSampleFileContent(String samplePath, FullModelId fullModelId) throws IOException {
        // Every MLflow export reads the same sample.py from samples-mlflow and ignores
        // fullModelId, unlike the parent, which picks the script from the model details.
        String mlflowSamplesDirName = "samples-mlflow";
        File mlflowSamplesDir = new File(samplePath, mlflowSamplesDirName);
        String sampleFileName = "sample.py";
        return DKUFileUtils.readFileToStringUTF8(new File(mlflowSamplesDir, sampleFileName));
    }

    @Override
    protected File getRequirementsFileFromSamples(@NonNull String modelRequirementsContent) {
        String samplePath = getSamplesPath();
        // For imported MLflow models, the parent appends the model's own requirements text to this
        // template. A plain, case-sensitive substring test picks the file. For example,
        // "scikit-learn" alone gives requirements_mlflow.txt, while "mlflow==x" gives
        // requirements.txt.
        if (fullModelId.isExternalMLflowModelVersion()) {
            return new File(samplePath, !modelRequirementsContent.contains("mlflow") ? "requirements_mlflow.txt" :
                "requirements.txt");
        } else {
            return new File(samplePath, "requirements_mlflow.txt");
        }
    }

    @Override
    public void writeToDir(File tmpExportDir) throws IOException {
        if (useOriginalModel && fullModelId.isExternalMLflowModelVersion()) {
            writeOriginalModelToDir(tmpExportDir);
        } else {
            // The parent writes model.zip, sample.py and requirements.txt first. The two MLflow
            // files are then added beside them in the same directory.
            super.writeToDir(tmpExportDir);
            String dssVersion = getDssVersion();
            String samplePath = getSamplesPath();
            // Writing DSS MLFlow files
            File exportMLmodel = new File(tmpExportDir.getAbsolutePath(), "MLmodel");
            File exportConda = new File(tmpExportDir.getAbsolutePath(), "conda.yaml");
            String mlModelContent = DKUFileUtils.readFileToStringUTF8(new File(samplePath, "MLmodel"));
            // Every occurrence of each placeholder word in the template is replaced.
            mlModelContent = mlModelContent.replaceAll("DATAIKUSCORING_VERSION", dssVersion);
            // Timestamp.toString renders the current time in the JDBC escape form yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            mlModelContent = mlModelContent.replaceAll("TIMESTAMP", String.valueOf(new Timestamp(System.currentTimeMillis())));
            String pythonVersion = getPythonVersion();
            String condaContent = DKUFileUtils.readFileToStringUTF8(new File(samplePath, "conda.yaml"));
            condaContent = condaContent.replaceAll("DATAIKUSCORING_VERSION", dssVersion);
            // With no known Python version, both files are still written, with the PYTHON_VERSION
            // placeholder left in place.
            if (pythonVersion == null) {
                logger.error("Could not find Python version for model " + fullModelId + ", it might be necessary to manually edit the resulting MLmodel and conda.yaml files to make MLflow compatibility checks work.");
            } else {
                mlModelContent = mlModelContent.replaceAll("PYTHON_VERSION", pythonVersion);
                condaContent = condaContent.replaceAll("PYTHON_VERSION", pythonVersion);
            }
            DKUFileUtils.writeFileUTF8(exportMLmodel, mlModelContent);
            DKUFileUtils.writeFileUTF8(exportConda, condaContent);
        }
    }

    public void writeOriginalModelToDir(File tmpExportDir) throws IOException {
        File mlflowFolder = fullModelId.getModelFolder();
        // Copies the stored model folder as is, including the helper files removed below.
        DKUFileUtils.copyDirectory(mlflowFolder, tmpExportDir);
        // When the enhanced MLmodel is wanted, the copied MLmodel is kept and the backup is simply
        // deleted by the loop below.
        if (!useEnhancedMLmodel) {
            restoreMLModelFile(tmpExportDir);
        }
        for (String fileToDelete : DSS_FILES_TO_DELETE) {
            Files.deleteIfExists(new File(tmpExportDir, fileToDelete).toPath());
        }
    }

    private void restoreMLModelFile(File directory) throws IOException {
        File mlModelBackup = new File(directory, ML_MODEL_BACKUP_FILE_NAME);
        File mlModel = new File(directory, "MLmodel");
        if (mlModelBackup.exists()) {
            // REPLACE_EXISTING is needed because the copied folder normally already holds an
            // MLmodel. With no backup, the copied MLmodel is left unchanged.
            Files.move(mlModelBackup.toPath(), mlModel.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
