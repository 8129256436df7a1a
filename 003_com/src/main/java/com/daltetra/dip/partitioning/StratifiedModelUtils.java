package com.daltetra.dip.partitioning;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * Names the parts of a partitioned model and gathers the model ids of its partitions. For analysis
 * models these ids are found by scanning session subfolders. The file also merges one partition's
 * split row counts into a global total.
 */
public class StratifiedModelUtils {

    private static final String PARTITION_INFIX = "-part";

    public static final String BASE_SUFFIX = "-base";
    private static final String MODEL_NAME_SUFFIX = "Partitioned";

    public static String generatePartitionSuffix(String partitionName) {
        // The partition name is encoded without keeping dashes, so the following "-" and version
        // separators remain distinguishable.
        return PARTITION_INFIX + "-" + PartitioningUtils.encode(partitionName);
    }

    public static String generatePartitionSuffix(String partitionName, String partitionVersion) {
        return generatePartitionSuffix(partitionName) + "-" + partitionVersion;
    }

    public static String addSuffixIfAbsent(String modelName) {
        // The marker may appear anywhere in the name. The appended " - Partitioned" contains it,
        // so a repeated call adds nothing.
        if (modelName.contains(MODEL_NAME_SUFFIX)) {
            return modelName;
        }
        return modelName + " - Partitioned";
    }

    public static Set<FullModelId> fetchPartitionFmis(FullModelId baseFmi) throws IOException {
        if (baseFmi.getType() == FullModelId.Type.ANALYSIS) {
            Set<FullModelId> partitionsFmis = new HashSet<>();
            // One matcher is reset for each folder name instead of creating a new one per folder.
            Matcher ppsMatcher = FullModelId.ANALYSIS_PPS_PATTERN.matcher("");
            Collection<File> sessionSubfolders = DKUFileUtils.listSubfoldersOf(baseFmi.getSessionFolder());
            for (File subfolder : sessionSubfolders) {
                String name = subfolder.getName();
                // find() allows the pattern to match inside the name. Folders whose partitionName
                // group is blank are skipped, and the captured name is decoded back with the
                // inverse of encode.
                if (ppsMatcher.reset(name).find() && StringUtils.isNotBlank(ppsMatcher.group("partitionName"))) {
                    String partitionName = PartitioningUtils.decode(ppsMatcher.group("partitionName"));
                    partitionsFmis.add(baseFmi.getModelPartition(partitionName));
                }
            }
            return partitionsFmis;
        } else {
            return baseFmi.getSMPartitionsFmis();
        }
    }

    public static void mergeSplitDesc(SplitDesc globalSplitDesc, SplitDesc partSplitDesc) {
        // The row counts add up across partitions. The schema comes from the first partition that
        // supplies one, and later schemas are ignored.
        globalSplitDesc.fullRows += partSplitDesc.fullRows;
        globalSplitDesc.trainRows += partSplitDesc.trainRows;
        globalSplitDesc.testRows += partSplitDesc.testRows;
        if (globalSplitDesc.schema == null) {
            globalSplitDesc.schema = partSplitDesc.schema;
        }
    }
}
