/*
 * Stores worksheets as JSON files, one per worksheet, named after its id inside a
 * statistics_worksheets folder under the project's folder. Reads use the thread's read transaction
 * and delete uses its write transaction, both taken from TransactionContext, so a transaction must
 * already be attached. Listing derives each id from a file name and reads the file through the
 * single-worksheet read, so both paths set projectKey and id the same way. A missing folder yields
 * an empty list and a count of zero rather than an error.
 */
package com.daltetra.dip.eda.worksheets;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class WorksheetsDAO extends AbstractStandardDAO<Worksheet> {

    @Override
    protected Worksheet getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(projectKey, id);
        // A missing file gives null rather than an exception; delete, by contrast, throws for a
        // missing file.
        if (!t.isFile(file)) return null;
        // The unsafe flag selects readObjectUnsafe instead of readObject.
        Worksheet worksheet = unsafe ? t.readObjectUnsafe(file, Worksheet.class) : t.readObject(file, Worksheet.class);
        // projectKey and id are overwritten from the lookup arguments, so the returned worksheet
        // always matches the file it came from, whatever the JSON held.
        worksheet.projectKey = projectKey;
        worksheet.id = id;
        return worksheet;
    }

    @Override
    protected List<Worksheet> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<Worksheet> ret = new ArrayList<>();
        RelFile worksheetsFolder = getWorksheetsFolder(projectKey);
        // A project with no worksheets folder yields an empty list.
        if (!t.exists(worksheetsFolder)) return ret;
        for (RelFile file : t.listFiles(worksheetsFolder, FileFilter.json())) {
            try {
                // The id is the file name minus its extension, so a file named abc123.json is read
                // back with id abc123.
                String id = StringUtils.removeEnd(file.getLeafName(), ".json");
                ret.add(getOrNull_noTag(projectKey, id, unsafe));
            } catch (Exception e) {
                logger.error("Failed to read worksheet file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    public RelFile getWorksheetsFolder(String projectKey) {
        // A blank or null project key is rejected with IllegalArgumentException before any path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile(new String[] {"projects", projectKey, "statistics_worksheets"});
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String worksheetId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(worksheetId), "Worksheet ID is not specified");
        // Both checks run here: a blank worksheet id fails first, then getWorksheetsFolder checks
        // the project key.
        return new RelFile(getWorksheetsFolder(projectKey), new String[] {worksheetId + ".json"});
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.STATISTICS_WORKSHEET.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(projectKey, id);
        // Deleting a missing worksheet throws NotFoundException with the project key and id joined
        // by a dot.
        if (!t.isFile(file)) throw new NotFoundException("Worksheet does not exist: " + projectKey + "." + id);
        t.deleteFile(file);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile worksheetsFolder = getWorksheetsFolder(projectKey);
        if (!t.exists(worksheetsFolder)) return 0;
        // Counts .json files without reading them, so unreadable files still count even though
        // listing skips them.
        return t.listFiles(worksheetsFolder, FileFilter.json()).size();
    }
}
