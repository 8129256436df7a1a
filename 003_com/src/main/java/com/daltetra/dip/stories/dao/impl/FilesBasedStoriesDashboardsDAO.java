/*
 * Stores each dashboard as a file named "<id>.json" in the dashboards directory of the global
 * stories area. Every read and write goes through the transaction held by TransactionContext, so
 * callers need a read transaction, or a write one for delete and save. All id-based paths come
 * from getDAOFile, which rejects blank ids. list parses every file through the inherited
 * getMandatory and skips files that fail, while listKeys only strips file names and reads nothing.
 */
package com.daltetra.dip.stories.dao.impl;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.stories.dao.StoriesDashboardsDAO;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedStoriesDashboardsDAO extends AbstractGlobalDAO<StoriesDashboard> implements StoriesDashboardsDAO {
    
    private static final String DASHBOARD_TYPE = "dashboard";
    private static final String DASHBOARD_DIR = "dashboards";

    @Override
    protected StoriesDashboard getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        if (!t.isFile(file)) {
            return null;
        }
        return unsafe ? t.readObjectUnsafe(file, StoriesDashboard.class) : t.readObject(file, StoriesDashboard.class);    
    }

    /**
     * Returns an empty list when the directory is absent. A file that fails to load is logged and
     * skipped, so with a.json and a malformed b.json the result holds only a, while listKeys would
     * return both.
     */
    protected List<StoriesDashboard> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile dir = getDAODir();
        if (tr.exists(dir) && tr.isDirectory(dir)) {
            List<StoriesDashboard> dashboards = new ArrayList<>();
            for (RelFile file: tr.listFiles(dir, FileFilter.json())) {
                try {
                    // Stripping the extension turns "sales.json" into "sales", which getDAOFile
                    // maps back to the same file.
                    String dashboardId = StringUtils.removeEnd(file.getLeafName(), ".json");
                    StoriesDashboard dashboard = getMandatory(dashboardId, unsafe);
                    dashboards.add(dashboard);
                } catch (Exception e) {
                    logger.error("Failed to read dashboard file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
            return dashboards;
        }

        return Collections.emptyList();
    }

    @Override
    protected String getType() {
        return DASHBOARD_TYPE;
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(id));
    }

    private RelFile getDAODir() {
        return new RelFile(RelFile.global("stories"), DASHBOARD_DIR);
    }
    
    protected RelFile getDAOFile(String id) {
        // A null, empty or whitespace id throws IllegalArgumentException before any path is built,
        // so no file named just ".json" is ever addressed.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Dashboard's id not specified");
        return new RelFile(getDAODir(), id + ".json");
    }
    
    @Override
    public List<String> listKeys() throws IOException {
        // try-with-resources closes the timing context even when listing throws.
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.stories.dashboards.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<>();
            // Files are listed only when the path is a directory. Otherwise the result is an empty
            // list.
            if (t.isDirectory(getDAODir())) {
                for (RelFile dashboardFile : t.listFiles(getDAODir(), ExtensionFilter.json())) {
                    String dashboardKey = StringUtils.removeEnd(dashboardFile.getLeafName(), ".json");
                    ret.add(dashboardKey);
                }
            }
            return ret;
        }
    }

    @Override
    public void save(StoriesDashboard dashboard) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The path comes from the dashboard's own id, so a dashboard with a blank id fails in
        // getDAOFile before anything is written.
        RelFile file = getDAOFile(dashboard.getId());
        tr.writeObject(file, dashboard);
    }


}
