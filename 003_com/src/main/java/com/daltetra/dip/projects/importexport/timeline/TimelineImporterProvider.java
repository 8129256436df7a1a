/*
 * Chooses and runs the importer for a project timeline from an import directory. The provider
 * looks in the directory's "timelines" folder and returns a JSON-lines importer or an H2 importer.
 * Both importers share one sequence. First they delete the target project's timeline data. Then
 * they push each imported item through TimelinesService without notification. Last they run the
 * comment-to-discussion migration and, for older exports, the article id migration.
 */
package com.daltetra.dip.projects.importexport.timeline;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.db.SingleH2DatabaseConnectionsFactory;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.timelines.ProjectTimeline;
import com.daltetra.dip.timelines.ProjectTimelineBehavior;
import com.daltetra.dip.timelines.ProjectTimelineInternalDB;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimelineImporterProvider {

    @Autowired
    protected TimelinesService timelinesService;

    /**
     * Checks in a fixed order: timeline.txt first, then timeline.h2.db, then timeline.mv.db. If
     * several are present, the earlier one wins. If none exists, it throws.
     */
    public ITimelineImporter importer(File importSourceDirectory, String targetProjectKey, ExportedProject exportedProject) throws Exception {
        File jsonFile = new File(new File(importSourceDirectory, "timelines"), "timeline.txt");
        if(jsonFile.exists()) {
            return new JsonTimelineImporter(jsonFile, targetProjectKey, exportedProject);
        }
        File pageStoreDbFile = new File(new File(importSourceDirectory, "timelines"), "timeline.h2.db");
        if (pageStoreDbFile.exists()) {
            return new H2TimelineImporter(pageStoreDbFile, targetProjectKey, exportedProject);
        }
        File mvStoreDbFile = new File(new File(importSourceDirectory, "timelines"), "timeline.mv.db");
        if (mvStoreDbFile.exists()) {
            return new H2TimelineImporter(mvStoreDbFile, targetProjectKey, exportedProject);
        } else {
            throw new Exception("No timelines db found (neither h2.db nor mv.db nor json)");
        }
    }

    /**
     * Holds the target key and a timeline DB access object for the target project, built once in
     * the constructor and reused by each step.
     */
    private abstract class AbstractTimelineImporter implements ITimelineImporter {
        protected final String targetProjectKey;
        protected ProjectTimelineInternalDB dao;
        private ExportedProject exportedProject;

        AbstractTimelineImporter(String targetProjectKey, ExportedProject exportedProject) {
            this.targetProjectKey = targetProjectKey;
            this.dao = new ProjectTimelineInternalDB(targetProjectKey);
            this.exportedProject = exportedProject;
        }

        @Override
        public void importTimeline() throws Exception {
            clearCurrentDBFile();
            importTimelineItems();
            migrateCommentsToDiscussions();
            migrateArticlesToNumericIds();
        }

        void clearCurrentDBFile() throws Exception {
            try (DSSDBConnection conn = dao.acquireConnection()) {
                dao.behavior.delete(conn);
            }
        }

        void migrateCommentsToDiscussions() throws Exception {
            try (DSSDBConnection conn = dao.acquireConnection()) {
                dao.behavior.migrateCommentsToDiscussions(conn);
            }
        }

        void migrateArticlesToNumericIds() throws Exception {
            // Throws NumberFormatException if the version string is not an integer. For example,
            // "24" runs the migration, while "25" or higher skips it.
            if (Integer.parseInt(exportedProject.generatedWithDSSConfVersion) < 25) {
                try (DSSDBConnection conn = dao.acquireConnection()) {
                    dao.behavior.migrateArticlesToNumericIds(conn);
                }
            }
        }

        abstract void importTimelineItems() throws Exception;
    }

    private class JsonTimelineImporter extends AbstractTimelineImporter {
        private final File src;

        JsonTimelineImporter(File src, String targetProjectKey, ExportedProject exportedProject) {
            super(targetProjectKey, exportedProject);
            this.src = src;
        }

        @Override
        public void importTimelineItems() throws Exception {
            logger.info("Import json timelines: " + src.getAbsolutePath());
            try(FileInputStream fileInputStream = new FileInputStream(src);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8))) {

                String timelineItemAsJSON;
                // Each line holds one whole JSON item. This works because the converter replaces
                // newlines inside string values.
                while ((timelineItemAsJSON = bufferedReader.readLine()) != null) {
                    TimelineItem timelineItem = new TimelineItemToJSONConverter().convertFromJSON(timelineItemAsJSON);
                    // on import making sure that item has right projectKey
                    timelineItem.projectKey = targetProjectKey;
                    timelinesService.pushWithoutNotification(timelineItem);
                }
            }
        }
    }

    private class H2TimelineImporter extends AbstractTimelineImporter {
        private final File src;

        H2TimelineImporter(File src, String targetProjectKey, ExportedProject exportedProject) {
            super(targetProjectKey, exportedProject);
            this.src = src;
        }

        @Override
        public void importTimelineItems() throws Exception {
            // Strips the H2 file suffix, because the JDBC URL is built from the database base
            // name. For example, .../timelines/timeline.mv.db becomes .../timelines/timeline.
            String dbName = src.getAbsolutePath().replace(".mv.db", "").replace(".h2.db", "");
            final String jdbcUrl = DSSDBConnectionsManagementService.buildH2JdbcUrl("timeline", false, new File(dbName), 1000, "timeline");
            DSSDBConnectionsManagementService.ConnectionPool sourceDBConnectionPool = new DSSDBConnectionsManagementService.ConnectionPool(
                    new SingleH2DatabaseConnectionsFactory("timeline-import", "timeline-import", jdbcUrl));
            ProjectTimeline timeline = new ProjectTimeline();
            // Builds a behavior bound to the target's resolved TIMELINE_ITEM table. Here it is
            // only used to turn source rows into TimelineItem objects.
            ProjectTimelineBehavior behavior = new ProjectTimelineBehavior(targetProjectKey, dao.resolveTable("TIMELINE_ITEM"), new H2SQLDialect());
            try {
                try (DSSDBConnection conn = sourceDBConnectionPool.borrowObject();
                     Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT * FROM TIMELINE_ITEM")) {
                    while (rs.next()) {
                        // A row that fails to read is logged and skipped, so one bad row does not
                        // stop the import.
                        try {
                            timeline.items.add(behavior.readTimelineItem(rs));
                        } catch (Exception e) {
                            logger.warn("Failed to read timeline item", e);
                        }
                    }
                }
            } finally {
                // Closes the temporary pool on the source database even when the query or a read
                // throws.
                sourceDBConnectionPool.close();
            }
            // Items are pushed only after all rows are read and the source pool is closed. So a
            // failing source read leaves nothing half-pushed from this step.
            for (TimelineItem item : timeline.items) {
                timelinesService.pushWithoutNotification(item);
            }
        }
    }
}
