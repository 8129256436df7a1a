/*
 * Stores code reports as files in a project's transaction-backed file tree. Each report's metadata
 * is a JSON file, and its R Markdown script sits beside it under the same id. Reads use the
 * current read transaction and writes the current write transaction from TransactionContext, so
 * callers must run inside one. For example, project P and id r1 give
 * projects/P/code-reports/r1.json and projects/P/code-reports/r1.Rmd. The id and project key on a
 * loaded report come from the file's location, not from the JSON contents.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.dao.AbstractStandardDAO;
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
public class FilesBasedReportsDAO extends AbstractStandardDAO<Report> implements ReportsDAO {

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.REPORT.toHumanReadableString();
    }

    /**
     * Returns null instead of throwing when the JSON file is absent; the unsafe flag chooses
     * readObjectUnsafe over readObject.
     */
    @Override
    protected Report getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile reportFile = getDAOFile(projectKey, id);
        if (!t.isFile(reportFile)) {
            return null;
        }

        Report report = unsafe
                ? t.readObjectUnsafe(reportFile, Report.class)
                : t.readObject(reportFile, Report.class);
        // Overwrites any id and project key stored in the JSON with the ones used to find the
        // file, so they always match its path.
        report.id = id;
        report.projectKey = projectKey;
        return report;
    }

    /**
     * Returns null when no script file exists, as for a report that was saved with a null script.
     */
    @Override
    public String getPayloadOrNull(String projectKey, String id) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile scriptFile = getScriptFile(projectKey, id);
        if (! t.isFile(scriptFile)) {
            return null;
        }

        String script = t.readStringUTF8(scriptFile);
        logger.info("Script: " + script);
        return script;
    }

    /**
     * Calls the parent save for the report first, then writes the script; a null script leaves any
     * existing .Rmd file as it was.
     */
    @Override
    public void save(Report report, String script) throws IOException {
        super.save(report);
        
        RWTransactionRef t = TransactionContext.retrieveWrite();

        logger.info("Write report with script: " + script);
        if (script != null) {
            RelFile scriptFile = getScriptFile(report.projectKey, report.id);
            t.writeStringUTF8(scriptFile, script);
       }
    }
    
    @Override
    protected List<Report> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        List<Report> ret = new ArrayList<>();

        RelFile reportsFolder = getReportsFolder(projectKey);
        // A project with no code-reports folder gives an empty list.
        if (!t.exists(reportsFolder)) {
            return ret;
        }

        // Only .json files are taken, so the .Rmd scripts in the same folder are never parsed as
        // reports.
        for (RelFile file : t.listFiles(reportsFolder, FileFilter.json())) {
            try {
                // Removes the suffix to get the id, e.g. r1.json becomes r1.
                String id = StringUtils.removeEnd(file.getLeafName(), ".json");
                Report report = unsafe
                        ? t.readObjectUnsafe(file, Report.class)
                        : t.readObject(file, Report.class);
                report.id = id;
                report.projectKey = projectKey;
                ret.add(report);
            } catch (Exception e) {
                // A file that fails to parse is logged and skipped, so one bad report does not
                // hide the others from the list.
                logger.error("Failed to read report file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    /**
     * Counts the JSON files without parsing them, so the count can include files that list_noTag
     * would skip; returns 0 when the folder is missing.
     */
    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile reportsFolder = getReportsFolder(projectKey);
        if (!t.exists(reportsFolder)) {
            return 0;
        }

        return t.listFiles(reportsFolder, FileFilter.json()).size();
    }

    /**
     * Throws NotFoundException when the JSON file is missing; the script is deleted only if
     * present, so a report without a script is removed without error.
     */
    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) {
            throw new NotFoundException("Report does not exist: " + projectKey + "." + id);
        }
        t.deleteFile(file);
        RelFile scriptFile = getScriptFile(projectKey, id);
        if (t.isFile(scriptFile)) {
            t.deleteFile(scriptFile);
        }
    }

    private RelFile getScriptFile(String projectKey, String id) {
        // checkArgument throws IllegalArgumentException for a null, empty or whitespace-only id.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Report id is not specified");
        return new RelFile(getReportsFolder(projectKey), id + ".Rmd");
    }

    private RelFile getReportsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Report project key is not specified");
        return new RelFile("projects", projectKey, "code-reports");
    }

    /**
     * Used by getOrNull_noTag and delete to find the metadata file, with the same blank-id check
     * as the script path.
     */
    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Report id is not specified");
        return new RelFile(getReportsFolder(projectKey), id + ".json");
    }

}
