/*
 * Keeps each dashboard as its own JSON file in a per-project folder and reads, lists, counts and
 * deletes those files through the transaction bound to the current context, a read transaction for
 * queries and a write transaction for deletion. A dashboard's id and projectKey are set from its
 * file path and override whatever the file content holds. Paths come from getDAOFile and
 * getDashboardsFolder, which reject blank keys before any file is touched.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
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

/**
 * Files-based implementation of DashboardsDAO.
 *
 * Each dashboard is saved to a separate JSON file: projects/<projectKey>/dashboards/<dashboardId>.json
 */
@Service
public class FilesBasedDashboardsDAO extends AbstractStandardDAO<Dashboard> implements DashboardsDAO {

    @Override
    public String getHumanReadableType() {
        return ITaggingService.TaggableType.DASHBOARD.toHumanReadableString();
    }

    @Override
    protected Dashboard getOrNull_noTag(String projectKey, String dashboardId, boolean unsafe) throws IOException {
        final TransactionRef t = TransactionContext.retrieveRead();
        final RelFile dashboardFile = getDAOFile(projectKey, dashboardId);
        logger.trace("Reading dashboard file " + dashboardFile);
        // A missing file yields null rather than an error, leaving the not-found decision to the
        // caller.
        if (!t.isFile(dashboardFile)) {
            return null;
        }
        Dashboard dashboard = unsafe
            ? (Dashboard) t.readObjectUnsafe(dashboardFile, Dashboard.class)
            : (Dashboard) t.readObject(dashboardFile, Dashboard.class);
        // Overwrites the id and project key stored in the JSON, so a file d1.json read for project
        // P comes back with id d1 and project P.
        dashboard.id = dashboardId;
        dashboard.projectKey = projectKey;
        return dashboard;
    }

    @Override
    protected List<Dashboard> list_noTag(String projectKey, boolean unsafe) throws IOException {
        final TransactionRef t = TransactionContext.retrieveRead();
        final List<Dashboard> ret = new ArrayList<>();
        final RelFile dashboardsFolder = getDashboardsFolder(projectKey);
        // A project with no dashboards folder yet lists as empty instead of failing.
        if (!t.exists(dashboardsFolder)) {
            return ret;
        }

        for (final RelFile file : t.listFiles(dashboardsFolder, FileFilter.json())) {
            try {
                // Derives the id from the file name, so "d1.json" gives "d1".
                final String dashboardId = StringUtils.removeEnd(file.getLeafName(), ".json");
                final Dashboard dashboard = unsafe
                    ? (Dashboard) t.readObjectUnsafe(file, Dashboard.class)
                    : (Dashboard) t.readObject(file, Dashboard.class);
                dashboard.id = dashboardId;
                dashboard.projectKey = projectKey;
                ret.add(dashboard);
            } catch (Exception e) {
                // A file that cannot be read or parsed is logged and skipped, so one bad file does
                // not hide the others.
                logger.error("Failed to read dashboard file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        final TransactionRef t = TransactionContext.retrieveRead();
        final RelFile dashboardsFolder = getDashboardsFolder(projectKey);
        if (!t.exists(dashboardsFolder)) {
            return 0;
        } else {
            // Counts .json files without parsing them, so the result can exceed what list_noTag
            // returns when some files fail to read.
            return t.listFiles(dashboardsFolder, FileFilter.json()).size();
        }
    }

    @Override
    public int countListed(String projectKey) throws IOException {
        int count = 0;
        // Reads through listUnsafe and counts the dashboards whose listed flag is set.
        for (final Dashboard dashboard : listUnsafe(projectKey)) {
            if (dashboard.listed) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void delete(String projectKey, String dashboardId) throws IOException {
        final RWTransactionRef t = TransactionContext.retrieveWrite();
        final RelFile dashboardFile = getDAOFile(projectKey, dashboardId);
        // Deleting a dashboard that has no file raises NotFoundException.
        if (!t.isFile(dashboardFile)) {
            throw new NotFoundException("Dashboard does not exist: " + projectKey + "." + dashboardId);
        }
        t.deleteFile(dashboardFile);
    }

    public RelFile getDashboardsFolder(String projectKey) {
        // A blank project key fails with IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specifiedd");
        return new RelFile("projects", projectKey, "dashboards");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String dashboardId) {
        // Checks the id first, then getDashboardsFolder checks the project key; for P and d1 the
        // result is projects/P/dashboards/d1.json.
        Preconditions.checkArgument(StringUtils.isNotBlank(dashboardId), "Dashboard id is not specified");
        return new RelFile(getDashboardsFolder(projectKey), dashboardId + ".json");
    }
}
