/*
 * Stores labeling tasks as JSON files at projects/<projectKey>/labeling_tasks/<id>.json and reads
 * or writes them through the current transaction from TransactionContext. A read rebuilds a task
 * from its file and restores its id and project key from the path. Listing walks the folder and
 * loads each file by the id taken from its name. Saves and deletes invalidate the flow graph cache
 * before they change files.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedLabelingTasksDAO extends AbstractStandardDAO<LabelingTask> implements LabelingTasksDAO {
    static {
        DKUtils.forceInit(LabelingTask.class);
    }

    @Autowired private FlowGraphService graphService;

    @Override
    protected LabelingTask getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        // A missing file yields null rather than an error.
        if (!tr.isFile(rf)) {
            return null;
        }

        LabelingTask lt = unsafe ? tr.readObjectUnsafe(rf, LabelingTask.class) : tr.readObject(rf, LabelingTask.class);
        // The id and project key come from the file path and overwrite whatever the file's JSON
        // held.
        lt.id = id;
        lt.projectKey = projectKey;
        return lt;
    }

    @Override
    protected List<LabelingTask> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile labelingTasksFolder = labelingTasksFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<LabelingTask> ret = new ArrayList<>();

        if (tr.isDirectory(labelingTasksFolder)) {
            for (RelFile f : tr.listFiles(labelingTasksFolder)) {
                try {
                    // The id is the file name without a trailing .json. A file that fails to load
                    // is logged and skipped, so one bad file does not fail the whole listing.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    LabelingTask task = getMandatory(projectKey, id, unsafe);
                    ret.add(task);
                } catch (Exception e) {
                    logger.error("Failed to read labeling task file: "+f, e);
                }
            }
        }

        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // A blank project key or id fails with IllegalArgumentException from Guava Preconditions
        // before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Labeling task id is not specified");

        return new RelFile(labelingTasksFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.LABELING_TASK.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Requires a write transaction, and clears the flow graph cache before the file is
        // removed.
        graphService.invalidateCache();
        RelFile labelingTaskFile = getDAOFile(projectKey, id);
        t.deleteFile(labelingTaskFile);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile labelingTasksFolder = labelingTasksFolder(projectKey);
        if (!t.exists(labelingTasksFolder)) {
            return 0;
        }

        // Counts every file listed in the folder, whatever its name, without parsing any of them.
        return t.listFiles(labelingTasksFolder).size();
    }

    @Override
    public void save(LabelingTask labelingTask) throws IOException {
        graphService.invalidateCache();
        super.save(labelingTask);
    }

    private RelFile labelingTasksFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

        return new RelFile("projects", projectKey, "labeling_tasks");
    }
}
