/*
 * Identifies a saved model version whose folder is given at construction and returned as is by
 * getModelFolder. It reports no original Python code env name, and it has its own equality and
 * string form.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.partitioning.StratifiedModelUtils;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PackagedFullModelId extends FullModelId {
    private File modelFolder;

    public PackagedFullModelId(String projectKey, String smId, String smVersionId, File modelFolder) {
        super(projectKey, smId, smVersionId);
        this.modelFolder = modelFolder;
    }

    @Override
    public @Nullable String getOriginalPythonCodeEnvName() {
        return null;
    }

    @Override
    public File getModelFolder() {
        return modelFolder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() is used rather than instanceof, so a packaged id never equals a plain
        // FullModelId or another subclass, even when project, model and version match; the folders
        // must match as well.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        PackagedFullModelId that = (PackagedFullModelId) o;
        return Objects.equals(modelFolder, that.modelFolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), modelFolder);
    }

    @Override
    public String toString() {
        // The assert only runs when JVM assertions are enabled. Example: project P, model abc,
        // version v1 and no partition give packaged-S-P-abc-v1; a non-blank partition name appends
        // the partition suffix to the version part.
        assert type == Type.SAVED : String.format("Model %s is not a saved model. This should not happen.", smId);
        String smVersion = smVersionId;
        if (StringUtils.isNotBlank(partitionName)) {
            smVersion = smVersion + StratifiedModelUtils.generatePartitionSuffix(partitionName, partitionVersion);
        }

        return String.format("packaged-S-%s-%s-%s", projectKey, smId, smVersion);
    }
}
