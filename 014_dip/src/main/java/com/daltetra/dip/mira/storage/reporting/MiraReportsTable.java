/*
 * Keeps a bounded SQLite queue of outgoing alert reports in the table "report" and exposes it to
 * senders and to a paged listing view. enqueue inserts rows as pending (processing = 0) and, when
 * the cached row count would pass capacity, first deletes the oldest pending rows together with
 * every pending row of their batches. reserve claims the earliest due row, widened to its whole
 * batch or group, by marking it processing = 1 in one transaction, then loads payloads in a second
 * pass. assignWorker, deleteCompleted and resetProcessing then act on reserved rows. rowCount is a
 * lazily loaded cache of the table size shared by the write methods and set to -1 whenever it may
 * be stale; the schema from ensureSchema must exist before any other method runs.
 */
package com.daltetra.dip.mira.storage.reporting;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.deleteRowsByColumnValues;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraReportsTable {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.reporters");

    /**
     * Table name used in concatenated SQL; several statements also spell "report" literally, so a
     * rename must touch both.
     */
    private static final String NAME = "report";
    /**
     * Column order matters: HEAD_COLUMNS follows it, and the INSERT in enqueue binds parameters 1
     * to 18 in this order before the literal processing and worker_id values, so reordering or
     * inserting columns shifts every binding.
     */
    private static final List<ColumnDefinition> COLUMNS = List.of(
        requiredColumn("id", SQLiteType.TEXT),
        requiredColumn("created_at", SQLiteType.TEXT),
        requiredColumn("occurrence_id", SQLiteType.TEXT),
        optionalColumn("configuration_id", SQLiteType.TEXT),
        requiredColumn("origin", SQLiteType.TEXT),
        requiredColumn("alert_type", SQLiteType.TEXT),
        optionalColumn("subject_id", SQLiteType.TEXT),
        optionalColumn("scope_id", SQLiteType.TEXT),
        requiredColumn("infra_name", SQLiteType.TEXT),
        requiredColumn("agent_id", SQLiteType.TEXT),
        requiredColumn("configuration_name", SQLiteType.TEXT),
        requiredColumn("agent_name", SQLiteType.TEXT),
        requiredColumn("reporter_name", SQLiteType.TEXT),
        requiredColumn("reporter_id", SQLiteType.TEXT),
        requiredColumn("grouped", SQLiteType.INTEGER),
        requiredColumn("available_at", SQLiteType.TEXT),
        optionalColumn("group_key", SQLiteType.TEXT),
        optionalColumn("batch_id", SQLiteType.TEXT),
        requiredColumn("processing", SQLiteType.INTEGER),
        optionalColumn("worker_id", SQLiteType.TEXT),
        requiredColumn("payload_json", SQLiteType.TEXT));

    /**
     * Every column except payload_json, so listing and reservation queries avoid loading the
     * possibly large payloads.
     */
    private static final String HEAD_COLUMNS = String.join(", ", COLUMNS.stream()
        .map(ColumnDefinition::name)
        .filter(name -> !name.equals("payload_json"))
        .toList());

    private final MiraReportingSQLiteStore store;
    /**
     * Upper bound on stored rows, enforced by eviction in enqueue.
     */
    private final int capacity;
    /**
     * Cached table row count; -1 means unknown, and the next enqueue recounts with COUNT(*) before
     * using it.
     */
    private long rowCount = -1;

    /**
     * One queue row. On enqueue, null createdAt and availableAt are replaced by the current time,
     * while processing and workerId are ignored; payloadJson stays null on rows read by read until
     * reserve fills it.
     */
    @UIModel
    public static class Report {
        public String id;
        public String createdAt;
        public String occurrenceId;
        public @Nullable String configurationId;
        public AlertConfigurationOriginType origin;
        public AlertType alertType;
        public @Nullable String subjectId;
        public @Nullable String scopeId;
        public String infraName;
        public String agentId;
        public String configurationName;
        public String agentName;
        public String reporterName;
        public String reporterId;
        public boolean grouped;
        public String availableAt;
        public @Nullable String groupKey;
        public @Nullable String batchId;
        public boolean processing;
        public @Nullable String workerId;
        public @Nullable String payloadJson;
    }

    /**
     * One page of the listing. The two counts are filled only for the first page, and
     * nextCreatedAt with nextId form the cursor to pass back for the following page.
     */
    @UIModel
    public static class Page {
        public List<Report> reports = new ArrayList<>();
        public @Nullable Long pendingCount;
        public @Nullable Long processingCount;
        public boolean hasMore;
        public @Nullable String nextCreatedAt;
        public @Nullable String nextId;
    }

    @Autowired
    public MiraReportsTable(MiraReportingSQLiteStore store) {
        this(store, 1_000_000);
    }

    /**
     * Capacity must lie in 1 to 1,000,000; the public constructor uses the upper bound.
     */
    MiraReportsTable(MiraReportingSQLiteStore store, int capacity) {
        Preconditions.checkArgument(capacity > 0 && capacity <= 1_000_000, "Invalid reporting queue capacity");
        this.store = store;
        this.capacity = capacity;
    }

    /**
     * id is the primary key; the indexes follow the queries below: (created_at, id) for listing
     * and eviction order, the processing-led ones for reserve's due-row and group lookups, and
     * (batch_id, processing) for batch lookups.
     */
    static void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, COLUMNS, List.of("id"));
        createIndex(connection, NAME, List.of("created_at", "id"));
        createIndex(connection, NAME, List.of("processing", "created_at", "id"));
        createIndex(connection, NAME, List.of("processing", "available_at", "id"));
        createIndex(connection, NAME, List.of("processing", "group_key", "created_at", "id"));
        createIndex(connection, NAME, List.of("batch_id", "processing"));
    }

    /**
     * Reads the configured group size with 5000 passed as the default and clamps it to 1 to
     * 1,000,000, so a setting of 0 gives 1 and 2,000,000 gives 1,000,000; without a configured app
     * it is 5000.
     */
    public static int maxGroupSize() {
        return DKUApp.isConfigured() ? Math.max(1, Math.min(1_000_000, DKUApp.getParams()
            .getIntParam("dku.mira.alerting.reporters.group.maxAlerts", 5000))) : 5000;
    }

    public void enqueue(List<Report> reports) throws Exception {
        if (reports.isEmpty()) {
            return;
        }
        // The accepted submission size is at least 100 even when the group size is smaller, e.g. a
        // group size of 50 still allows 100 reports, but never more than capacity.
        Preconditions.checkArgument(
            reports.size() <= Math.max(100, maxGroupSize()) && reports.size() <= capacity,
            "Reporter submission batch is too large");
        // A linked set removes ids found both by the oldest-rows query and by the batch expansion,
        // and keeps eviction order for the log sample.
        LinkedHashSet<String> evicted = new LinkedHashSet<>();
        // The write lock covers the count, the eviction and the insert, so no other writer changes
        // the table between the capacity check and the commit.
        try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
            try {
                if (rowCount < 0) {
                    try (var statement = connection.createStatement();
                         var rs = statement.executeQuery("SELECT COUNT(*) FROM " + NAME)) {
                        rs.next();
                        rowCount = rs.getLong(1);
                    }
                }
                // Rows to free before inserting; e.g. capacity 1000, 995 stored and 10 new gives
                // an excess of 5.
                int excess = (int) Math.max(0L, rowCount + reports.size() - capacity);
                if (excess > 0) {
                    // Only pending rows can be evicted, oldest first by created_at and then id.
                    try (var statement = connection.prepareStatement(
                        "SELECT id, batch_id FROM report WHERE processing = 0 ORDER BY created_at, id LIMIT ?")) {
                        statement.setInt(1, excess);
                        var batches = new LinkedHashSet<String>();
                        try (var rs = statement.executeQuery()) {
                            while (rs.next()) {
                                evicted.add(rs.getString(1));
                                if (rs.getString(2) != null) {
                                    batches.add(rs.getString(2));
                                }
                            }
                        }
                        // Each batch touched by an evicted row is dropped whole, so a batch is
                        // never left partly queued; this can evict more rows than the excess.
                        try (var batch = connection.prepareStatement(
                            "SELECT id FROM report WHERE processing = 0 AND batch_id = ?")) {
                            for (var id : batches) {
                                batch.setString(1, id);
                                try (var rs = batch.executeQuery()) {
                                    while (rs.next()) {
                                        evicted.add(rs.getString(1));
                                    }
                                }
                            }
                        }
                    }
                    // When reserved rows leave too few pending ones to free, the whole submission
                    // is rejected and nothing is deleted or inserted.
                    if (evicted.size() < excess) {
                        throw new IllegalStateException("All reporting queue slots are reserved by active senders");
                    }
                    deleteRowsByColumnValues(connection, NAME, "id", new ArrayList<>(evicted));
                }
                // One timestamp serves as the default createdAt and availableAt for every report
                // in this submission, so a defaulted report is due at once.
                var createdAt = formatUtcForComparison(Instant.now());
                try (var statement = connection.prepareStatement(
                    "INSERT INTO report (" + HEAD_COLUMNS + ", payload_json) VALUES (" +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, NULL, ?)")) {
                    for (var report : reports) {
                        statement.setString(1, report.id);
                        statement.setString(2, report.createdAt == null ? createdAt : report.createdAt);
                        statement.setString(3, report.occurrenceId);
                        statement.setString(4, report.configurationId);
                        statement.setString(5, report.origin.name());
                        statement.setString(6, report.alertType.name());
                        statement.setString(7, report.subjectId);
                        statement.setString(8, report.scopeId);
                        statement.setString(9, report.infraName);
                        statement.setString(10, report.agentId);
                        statement.setString(11, report.configurationName);
                        statement.setString(12, report.agentName);
                        statement.setString(13, report.reporterName);
                        statement.setString(14, report.reporterId);
                        statement.setBoolean(15, report.grouped);
                        statement.setString(16, report.availableAt == null ? createdAt : report.availableAt);
                        statement.setString(17, report.groupKey);
                        statement.setString(18, report.batchId);
                        statement.setString(19, report.payloadJson);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                connection.commit();
                // Adjusts the cache by the actual eviction size, which may exceed the excess; e.g.
                // 995 stored, 10 inserted and 7 evicted through a batch gives 998.
                rowCount += reports.size() - evicted.size();
            } catch (Exception e) {
                // After a rollback the table size is uncertain, so the cache is dropped and
                // recounted next time.
                rowCount = -1;
                rollback(connection, e);
                throw e;
            }
        }
        // Logs after the connection and write lock are released, with at most ten sample ids.
        if (!evicted.isEmpty()) {
            try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
                logger.warnV(
                    "Dropped %s oldest queued MIRA reports to accept new requests (capacity=%s, sample report IDs=%s)",
                    evicted.size(), capacity, evicted.stream().limit(10).toList());
            }
        }
    }

    /**
     * Returns every reserved row to pending and clears its worker, so all of them can be reserved
     * again; the count cache is cleared as well.
     */
    public void resetProcessing() throws Exception {
        try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
            try {
                SQLUtils.safeExec(connection, "UPDATE report SET processing = 0, worker_id = NULL WHERE processing = 1");
                connection.commit();
                rowCount = -1;
            } catch (Exception e) {
                rollback(connection, e);
                throw e;
            }
        }
    }

    /**
     * Claims work in two phases: under the write lock it picks and marks rows as processing, then
     * it reads their payloads on a new connection. If the payload phase fails, the reservation is
     * undone and the failure rethrown; an empty list means nothing pending is due yet.
     */
    public List<Report> reserve() throws Exception {
        List<Report> reports = new ArrayList<>();
        boolean lockPayloadReads = true;
        try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
            try {
                // The due row with the earliest available_at, with id breaking ties.
                try (var statement = connection.prepareStatement(
                    "SELECT " + HEAD_COLUMNS + " FROM report WHERE processing = 0 AND available_at <= ?" +
                        " ORDER BY available_at, id LIMIT 1")) {
                    statement.setString(1, formatUtcForComparison(Instant.now()));
                    try (var rs = statement.executeQuery()) {
                        if (rs.next()) {
                            reports.add(read(rs, false));
                        }
                    }
                }
                if (!reports.isEmpty()) {
                    var first = reports.get(0);
                    // A batch id takes precedence over a group key. A batch brings all its pending
                    // rows, up to capacity; a group brings its pending rows created no later than
                    // the first row's availableAt, up to maxGroupSize, so rows queued after that
                    // moment wait for a later reservation.
                    if (first.batchId != null || first.groupKey != null) {
                        reports.clear();
                        try (var statement = connection.prepareStatement(
                            "SELECT " + HEAD_COLUMNS + " FROM report WHERE processing = 0 AND " +
                                (first.batchId != null ? "batch_id = ?" : "group_key = ? AND created_at <= ?") +
                                " ORDER BY created_at, id LIMIT ?")) {
                            // Running parameter index, since the group query binds one more value
                            // than the batch query.
                            var index = 0;
                            statement.setString(++index, first.batchId != null ? first.batchId : first.groupKey);
                            if (first.batchId == null) {
                                statement.setString(++index, first.availableAt);
                            }
                            statement.setInt(++index, first.batchId != null ? capacity : maxGroupSize());
                            try (var rs = statement.executeQuery()) {
                                while (rs.next()) {
                                    reports.add(read(rs, false));
                                }
                            }
                        }
                    }
                }
                if (!reports.isEmpty()) {
                    // Outside WAL mode, payload reads also need the write lock
                    try (var statement = connection.createStatement();
                         var rs = statement.executeQuery("PRAGMA journal_mode")) {
                        // A missing result or any mode other than WAL keeps the lock for the
                        // payload phase.
                        lockPayloadReads = !rs.next() || !"wal".equalsIgnoreCase(rs.getString(1));
                    }
                }
                // Marks rows in chunks of 5000 ids to bound the placeholders in one statement; all
                // chunks share one transaction, so the reservation commits or rolls back whole.
                for (var start = 0; start < reports.size(); start += 5000) {
                    var batch = reports.subList(start, Math.min(reports.size(), start + 5000));
                    try (var statement = connection.prepareStatement(
                        "UPDATE report SET processing = 1 WHERE id IN (" +
                            String.join(",", Collections.nCopies(batch.size(), "?")) + ")")) {
                        for (var i = 0; i < batch.size(); i++) {
                            statement.setString(i + 1, batch.get(i).id);
                        }
                        statement.executeUpdate();
                    }
                }
                connection.commit();
                // In-memory flags are set only after the commit succeeds.
                reports.forEach(report -> report.processing = true);
            } catch (Exception e) {
                rollback(connection, e);
                throw e;
            }
        }
        if (reports.isEmpty()) {
            return reports;
        }
        // Lets payload rows, which come back in any order, be matched to their reports by id.
        var byId = new HashMap<String, Report>();
        reports.forEach(report -> byId.put(report.id, report));
        // Java skips a null resource in try-with-resources, so when no lock is needed nothing is
        // acquired or closed here.
        try (var connection = store.openConnection();
             var ignored = lockPayloadReads ? store.lockWrites() : null) {
            // Payloads are fetched 100 ids per query.
            for (var start = 0; start < reports.size(); start += 100) {
                var batch = reports.subList(start, Math.min(reports.size(), start + 100));
                try (var statement = connection.prepareStatement(
                    "SELECT id, payload_json FROM report WHERE id IN (" +
                        String.join(",", Collections.nCopies(batch.size(), "?")) + ")")) {
                    for (var i = 0; i < batch.size(); i++) {
                        statement.setString(i + 1, batch.get(i).id);
                    }
                    try (var rs = statement.executeQuery()) {
                        while (rs.next()) {
                            byId.get(rs.getString(1)).payloadJson = rs.getString(2);
                        }
                    }
                }
            }
            return reports;
        } catch (Exception failure) {
            for (var start = 0; start < reports.size(); start += 100) {
                var batch = reports.subList(start, Math.min(reports.size(), start + 100));
                try (var connection = store.openConnection();
                     var ignored = store.lockWrites();
                     var statement = connection.prepareStatement(
                         "UPDATE report SET processing = 0 WHERE id IN (" +
                             String.join(",", Collections.nCopies(batch.size(), "?")) + ")")) {
                    for (var i = 0; i < batch.size(); i++) {
                        statement.setString(i + 1, batch.get(i).id);
                    }
                    statement.executeUpdate();
                    connection.commit();
                } catch (Exception releaseFailure) {
                    failure.addSuppressed(releaseFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Records the worker only on rows that are still reserved, 100 ids per statement with the
     * worker id as parameter 1 and ids from parameter 2, all in one transaction; the in-memory
     * reports get the worker after the commit.
     */
    public void assignWorker(List<Report> reports, String workerId) throws Exception {
        try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
            try {
                for (var start = 0; start < reports.size(); start += 100) {
                    var batch = reports.subList(start, Math.min(reports.size(), start + 100));
                    try (var statement = connection.prepareStatement(
                        "UPDATE report SET worker_id = ? WHERE processing = 1 AND id IN (" +
                            String.join(",", Collections.nCopies(batch.size(), "?")) + ")")) {
                        statement.setString(1, workerId);
                        for (var i = 0; i < batch.size(); i++) {
                            statement.setString(i + 2, batch.get(i).id);
                        }
                        statement.executeUpdate();
                    }
                }
                connection.commit();
                reports.forEach(report -> report.workerId = workerId);
            } catch (Exception e) {
                rollback(connection, e);
                throw e;
            }
        }
    }

    /**
     * Deletes reserved rows in chunks of 100, each in its own connection and transaction, so
     * chunks committed before a failure stay deleted; rows no longer reserved, e.g. after
     * resetProcessing, are kept. The cache drops by the rows actually deleted.
     */
    public void deleteCompleted(List<Report> reports) throws Exception {
        for (var start = 0; start < reports.size(); start += 100) {
            var batch = reports.subList(start, Math.min(reports.size(), start + 100));
            try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
                try (var statement = connection.prepareStatement(
                    "DELETE FROM report WHERE processing = 1 AND id IN (" +
                        String.join(",", Collections.nCopies(batch.size(), "?")) + ")")) {
                    for (var i = 0; i < batch.size(); i++) {
                        statement.setString(i + 1, batch.get(i).id);
                    }
                    var deleted = statement.executeUpdate();
                    connection.commit();
                    if (rowCount >= 0) {
                        rowCount -= deleted;
                    }
                } catch (Exception e) {
                    rowCount = -1;
                    rollback(connection, e);
                    throw e;
                }
            }
        }
    }

    /**
     * With a null id it removes every pending row; with an id it removes that row only while it is
     * reserved. Returns the number of rows removed and keeps the count cache in step.
     */
    public int delete(@Nullable String id) throws Exception {
        try (SQLConnectionWrapper connection = store.openConnection(); var ignored = store.lockWrites()) {
            try (var statement = connection.prepareStatement(
                id == null ? "DELETE FROM report WHERE processing = 0" :
                    "DELETE FROM report WHERE id = ? AND processing = 1")) {
                if (id != null) {
                    statement.setString(1, id);
                }
                var deleted = statement.executeUpdate();
                connection.commit();
                if (rowCount >= 0) {
                    rowCount -= deleted;
                }
                return deleted;
            } catch (Exception e) {
                rowCount = -1;
                rollback(connection, e);
                throw e;
            }
        }
    }

    /**
     * Keyset pagination over (created_at, id) with an optional substring search; the cursor is the
     * previous page's nextCreatedAt and nextId, and no write lock is taken.
     */
    public Page list(
        @Nullable String afterCreatedAt,
        @Nullable String afterId,
        int limit,
        String query) throws Exception {
        Preconditions.checkArgument(limit > 0 && limit <= 500, "Invalid report page size");
        // Both cursor parts must be given together or not at all.
        Preconditions.checkArgument((afterCreatedAt == null) == (afterId == null), "Incomplete report cursor");
        var search = query.trim();
        var searchColumns = List.of(
            "configuration_name", "configuration_id", "occurrence_id", "agent_name", "agent_id",
            "infra_name", "reporter_name", "reporter_id", "scope_id", "subject_id", "worker_id");
        // The same LIKE pattern is tested against each of the eleven searchColumns, with '!' as
        // the escape character.
        var filter = search.isEmpty() ? "" : " AND (" +
            String.join(" OR ", searchColumns.stream().map(column -> column + " LIKE ? ESCAPE '!'").toList()) + ")";
        var page = new Page();
        try (SQLConnectionWrapper connection = store.openConnection()) {
            // Counts come from one scan on the first page only; processing holds 0 or 1, so its
            // sum is the reserved count and pending is the rest, e.g. 12 rows with 3 reserved
            // gives 9 pending.
            if (afterId == null) {
                try (var statement = connection.createStatement();
                     var rs = statement.executeQuery(
                         "SELECT COUNT(*), COALESCE(SUM(processing), 0) FROM " + NAME)) {
                    rs.next();
                    page.processingCount = rs.getLong(2);
                    page.pendingCount = rs.getLong(1) - page.processingCount;
                }
            }
            try (var statement = connection.prepareStatement(
                "SELECT " + HEAD_COLUMNS + " FROM report WHERE 1 = 1" + filter +
                    (afterId == null ? "" : " AND (created_at, id) > (?, ?)") + " ORDER BY created_at, id LIMIT ?")) {
                var index = 0;
                if (!search.isEmpty()) {
                    // '!' is escaped first so the escapes added for '%' and '_' are not doubled;
                    // e.g. "5%_a!" becomes "%5!%!_a!!%", which matches that text literally
                    // anywhere in a column.
                    var pattern = "%" + search.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
                    for (var i = 0; i < searchColumns.size(); i++) {
                        statement.setString(++index, pattern);
                    }
                }
                if (afterId != null) {
                    // The cursor time is parsed as an ISO instant and reformatted to the stored
                    // comparison format; text that does not parse throws here.
                    statement.setString(++index, formatUtcForComparison(Instant.parse(afterCreatedAt)));
                    statement.setString(++index, afterId);
                }
                // One extra row is fetched to learn whether another page exists without a second
                // query.
                statement.setInt(++index, limit + 1);
                try (var rs = statement.executeQuery()) {
                    while (rs.next()) {
                        page.reports.add(read(rs, false));
                    }
                }
            }
        }
        // e.g. limit 50 with 51 rows returned gives hasMore true, and the 51st row is dropped.
        page.hasMore = page.reports.size() > limit;
        if (page.hasMore) {
            page.reports.remove(page.reports.size() - 1);
        }
        // The cursor comes from the last row kept, so the next page starts right after it; an
        // empty page leaves both cursor fields null.
        if (!page.reports.isEmpty()) {
            var last = page.reports.get(page.reports.size() - 1);
            page.nextCreatedAt = last.createdAt;
            page.nextId = last.id;
        }
        return page;
    }

    /**
     * Returns the complete row, payload included, as a JSON object keyed by column name, or null
     * when no row has that id.
     */
    public @Nullable JsonObject get(String id) throws Exception {
        try (SQLConnectionWrapper connection = store.openConnection();
             var statement = connection.prepareStatement("SELECT * FROM " + NAME + " WHERE id = ?")) {
            statement.setString(1, id);
            try (var rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                var row = new JsonObject();
                for (var column : COLUMNS) {
                    row.add(column.name(), JSON.toJsonElement(rs.getObject(column.name())));
                }
                return row;
            }
        }
    }

    /**
     * A failed rollback is attached as suppressed so the original failure still propagates.
     */
    private static void rollback(SQLConnectionWrapper connection, Exception failure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            failure.addSuppressed(rollbackFailure);
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored origin or alert type matches no enum
     * constant; the payload is read only when requested.
     */
    private static Report read(ResultSet rs, boolean includePayload) throws SQLException {
        var report = new Report();
        report.id = rs.getString("id");
        report.createdAt = rs.getString("created_at");
        report.occurrenceId = rs.getString("occurrence_id");
        report.configurationId = rs.getString("configuration_id");
        report.origin = AlertConfigurationOriginType.valueOf(rs.getString("origin"));
        report.alertType = AlertType.valueOf(rs.getString("alert_type"));
        report.subjectId = rs.getString("subject_id");
        report.scopeId = rs.getString("scope_id");
        report.infraName = rs.getString("infra_name");
        report.agentId = rs.getString("agent_id");
        report.configurationName = rs.getString("configuration_name");
        report.agentName = rs.getString("agent_name");
        report.reporterName = rs.getString("reporter_name");
        report.reporterId = rs.getString("reporter_id");
        report.grouped = rs.getBoolean("grouped");
        report.availableAt = rs.getString("available_at");
        report.groupKey = rs.getString("group_key");
        report.batchId = rs.getString("batch_id");
        report.processing = rs.getBoolean("processing");
        report.workerId = rs.getString("worker_id");
        if (includePayload) {
            report.payloadJson = rs.getString("payload_json");
        }
        return report;
    }
}
