/*
 * Persists, for each model version, a local offload reference (remote archive details plus upload
 * and restore dates) and the list of that version's local files recorded as deleted, in two tables
 * of a dedicated database. Public methods either read on a connection from acquireConnection(true)
 * or run their writes through mutate, which commits all steps of one call together or rolls them
 * all back. A foreign key ties each deleted-file row to its reference row, so a reference must
 * exist before files are added to it and cannot be removed while any remain. Writes are validated
 * before any SQL runs, and init must have created the schema before the first query.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.offload.OffloadException;
import com.daltetra.dip.offload.OffloadLocalReference;
import com.daltetra.dip.offload.OffloadLocalReference.DeletedLocalFile;
import com.daltetra.dip.offload.OffloadRemoteManifest;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryAst.JoinType;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.sql.queries.UpdateQueryBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Spring service whose tables are created once by init after construction; every query resolves
 * table names through the base class.
 */
@Service
public final class OffloadLocalReferenceAccessor extends AbstractDSSDBService {
    /**
     * Callback for forEachReferencedFmiWithEarlyStopping: returning false stops the walk at once,
     * and an IOException thrown here propagates out of that method.
     */
    @FunctionalInterface
    public interface EarlyStoppingVisitor {
        boolean visit(FullModelId fmi) throws IOException;
    }

    /**
     * Per-version totals of the deleted-file rows, filled by listReferenceSummariesForSavedModel;
     * both values are 0 when a version has no deleted files.
     */
    public record ReferenceSummary(long deletedFileCount, long deletedFileSizeBytes) {
        /**
         * The count is tested rather than the size, so a version whose deleted files all have size
         * 0 still reports deleted files.
         */
        public boolean hasDeletedFiles() {
            return deletedFileCount > 0;
        }
    }

    /**
     * One unit of write work run by mutate on a single connection, so every statement it issues is
     * committed or rolled back together.
     */
    @FunctionalInterface
    private interface Mutation {
        void run(DSSDBConnection conn) throws SQLException, IOException;
    }

    /**
     * Used by the constructor both to locate the database file and as the database name.
     */
    private static final String DB_NAME = "model_offload";
    /**
     * Passed to the base class; initDB only acts when the stored version is 0, so raising this
     * value needs a matching new branch there.
     */
    private static final int SCHEMA_VERSION = 1;

    private static final String REFERENCES_TABLE = "OFFLOAD_LOCAL_REFERENCES";
    private static final String DELETED_FILES_TABLE = "OFFLOAD_DELETED_LOCAL_FILES";

    private static final String PROJECT_KEY = "PROJECT_KEY";
    private static final String MODEL_ID = "MODEL_ID";
    private static final String VERSION_ID = "VERSION_ID";
    private static final String REFERENCE__REMOTE_NAMESPACE = "REMOTE_NAMESPACE";
    private static final String REFERENCE__MANIFEST_PATH = "MANIFEST_PATH";
    private static final String REFERENCE__ARCHIVE_PATH = "ARCHIVE_PATH";
    private static final String REFERENCE__ARCHIVE_SIZE = "ARCHIVE_SIZE";
    private static final String REFERENCE__ARCHIVE_SHA256 = "ARCHIVE_SHA256";
    private static final String REFERENCE__UPLOAD_DATE = "UPLOAD_DATE";
    private static final String REFERENCE__RESTORE_DATE = "RESTORE_DATE";
    private static final String DELETED_FILE__FILE_PATH = "FILE_PATH";
    private static final String DELETED_FILE__SIZE = "SIZE";
    private static final String DELETED_FILE__LAST_MODIFIED = "LAST_MODIFIED";
    private static final String DELETED_FILE__SHA256 = "SHA256";
    private static final String DELETED_FILE__DELETED_AT = "DELETED_AT";

    /**
     * Primary key of the references table and the column order that bindReferenceKey binds; the
     * foreign key DDL lists the same three columns.
     */
    private static final String[] REFERENCE_KEY_COLUMNS = {
        PROJECT_KEY,
        MODEL_ID,
        VERSION_ID
    };

    /**
     * Adds the file path to the reference key, so one version holds at most one row per path;
     * deleteDeletedFile binds values in this order.
     */
    private static final String[] DELETED_FILE_KEY_COLUMNS = {
        PROJECT_KEY,
        MODEL_ID,
        VERSION_ID,
        DELETED_FILE__FILE_PATH
    };

    /**
     * Column order shared by table creation and upsertReference, whose parameter binding must
     * follow it exactly: three key columns, then namespace, manifest path, archive path, size,
     * hash, upload date and restore date.
     */
    private static final SchemaColumn[] REFERENCE_COLUMNS = {
        new SchemaColumn(PROJECT_KEY, Type.STRING),
        new SchemaColumn(MODEL_ID, Type.STRING),
        new SchemaColumn(VERSION_ID, Type.STRING),
        new SchemaColumn(REFERENCE__REMOTE_NAMESPACE, Type.STRING),
        new SchemaColumn(REFERENCE__MANIFEST_PATH, Type.STRING),
        new SchemaColumn(REFERENCE__ARCHIVE_PATH, Type.STRING),
        new SchemaColumn(REFERENCE__ARCHIVE_SIZE, Type.BIGINT),
        new SchemaColumn(REFERENCE__ARCHIVE_SHA256, Type.STRING),
        new SchemaColumn(REFERENCE__UPLOAD_DATE, Type.BIGINT),
        new SchemaColumn(REFERENCE__RESTORE_DATE, Type.BIGINT)
    };

    /**
     * Column order shared by table creation, insertDeletedFile and upsertDeletedFile;
     * bindDeletedFileKey fills parameters 1 to 8 in this same order.
     */
    private static final SchemaColumn[] DELETED_FILE_COLUMNS = {
        new SchemaColumn(PROJECT_KEY, Type.STRING),
        new SchemaColumn(MODEL_ID, Type.STRING),
        new SchemaColumn(VERSION_ID, Type.STRING),
        new SchemaColumn(DELETED_FILE__FILE_PATH, Type.STRING),
        new SchemaColumn(DELETED_FILE__SIZE, Type.BIGINT),
        new SchemaColumn(DELETED_FILE__LAST_MODIFIED, Type.BIGINT),
        new SchemaColumn(DELETED_FILE__SHA256, Type.STRING),
        new SchemaColumn(DELETED_FILE__DELETED_AT, Type.BIGINT)
    };

    /**
     * Static expression factory shared by the summary query.
     */
    private static final ExpressionBuilderFactory EBF = new ExpressionBuilderFactory();

    /**
     * Bean validation objects built once per instance and used by validateReference and
     * validateDeletedFileForWrite.
     */
    private final ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    private final Validator validator = validatorFactory.getValidator();

    /**
     * The final constructor argument is passed straight to the base class.
     */
    public OffloadLocalReferenceAccessor() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, false);
    }

    /**
     * Runs after Spring builds the bean, so the tables exist before any read or write is served.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    /**
     * Creates both tables and the foreign key only on a fresh database (stored version 0); other
     * stored versions are left untouched.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        if (currentSchemaVersion == 0) {
            try (Statement statement = conn.createStatement()) {
                createTable(REFERENCES_TABLE, REFERENCE_COLUMNS, REFERENCE_KEY_COLUMNS, statement);
                createTable(DELETED_FILES_TABLE, DELETED_FILE_COLUMNS, DELETED_FILE_KEY_COLUMNS, statement);
                // ON DELETE RESTRICT makes deleting a reference fail while it still has
                // deleted-file rows, which is why forceDelete clears those rows first and delete
                // alone can fail.
                statement.execute("ALTER TABLE " + getQuotedFullResolvedTableName(DELETED_FILES_TABLE)
                    + " ADD FOREIGN KEY (" + referenceKeyColumnsSql() + ")"
                    + " REFERENCES " + getQuotedFullResolvedTableName(REFERENCES_TABLE)
                    + " (" + referenceKeyColumnsSql() + ") ON DELETE RESTRICT");
            }
        }
    }

    /**
     * Returns null when no reference row matches the three key parts; otherwise the row and its
     * deleted files, which are read on the same connection.
     */
    public OffloadLocalReference read(FullModelId fmi) throws IOException, OffloadException {
        SimpleSelectQueryBuilder sqb = referencesSelectQuery();
        sqb.wheres(REFERENCE_KEY_COLUMNS);
        try (DSSDBConnection conn = acquireConnection(true);
            PreparedStatement selectReferenceByKey = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
            bindReferenceKey(selectReferenceByKey, fmi);
            try (ResultSet parent = selectReferenceByKey.executeQuery()) {
                // A missing reference is reported as null, not as an exception.
                if (!parent.next()) {
                    return null;
                }
                // Only queried after the parent row is found, and ordered by path in
                // readDeletedFiles, so the returned list is stable across reads.
                List<DeletedLocalFile> deletedFiles = readDeletedFiles(conn, fmi);
                return buildReference(parent, fmi, deletedFiles);
            }
        } catch (SQLException e) {
            throw new IOException("Could not read model offload local reference for " + fmi, e);
        }
    }

    /**
     * Replaces the stored state for the version as a whole: the reference row is upserted and its
     * deleted-file set is rewritten to exactly reference.deletedFiles, all in one transaction.
     */
    public void write(OffloadLocalReference reference) throws IOException {
        validateReferenceForWrite(reference);
        FullModelId fmi = reference.fmi;
        // The upsert comes first because the foreign key needs the reference row before any
        // deleted-file row is inserted; clearing the old rows before inserting keeps a path from
        // the previous set from clashing on the four-column key.
        mutate(fmi, conn -> {
            upsertReference(conn, fmi, reference);
            deleteDeletedFiles(conn, fmi);
            for (DeletedLocalFile file : reference.deletedFiles) {
                insertDeletedFile(conn, fmi, file);
            }
        });
    }

    /**
     * Deletes only the reference row; if deleted-file rows still exist the foreign key makes the
     * statement fail, and mutate turns that into an IOException after rolling back. A missing row
     * is not an error.
     */
    public void delete(FullModelId fmi) throws IOException {
        mutate(fmi, conn -> deleteReference(conn, fmi));
    }

    /**
     * Clears the version's deleted-file rows before its reference, an order the ON DELETE RESTRICT
     * foreign key requires, inside one transaction.
     */
    public void forceDelete(FullModelId fmi) throws IOException {
        mutate(fmi, conn -> {
            deleteDeletedFiles(conn, fmi);
            deleteReference(conn, fmi);
        });
    }

    /**
     * Returns each project key with at least one reference once, sorted ascending; an empty table
     * yields an empty list.
     */
    public List<String> listReferencedProjects() throws IOException {
        List<String> projects = new ArrayList<>();
        SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select();
        sqb.distinct();
        sqb.column(PROJECT_KEY);
        sqb.from(resolveTable(REFERENCES_TABLE));
        sqb.orderedBy(PROJECT_KEY);
        sqb.ascending();
        try (DSSDBConnection conn = acquireConnection(true);
            PreparedStatement statement = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()));
            ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                projects.add(result.getString(PROJECT_KEY));
            }
        } catch (SQLException e) {
            throw new IOException("Could not list model offload referenced projects", e);
        }
        return projects;
    }

    /**
     * Lists distinct model ids under one project in ascending order; the single placeholder from
     * wheres(PROJECT_KEY) is parameter 1.
     */
    public List<String> listReferencedModelsByProject(String projectKey) throws IOException {
        List<String> models = new ArrayList<>();
        SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select();
        sqb.distinct();
        sqb.column(MODEL_ID);
        sqb.from(resolveTable(REFERENCES_TABLE));
        sqb.wheres(PROJECT_KEY);
        sqb.orderedBy(MODEL_ID);
        sqb.ascending();
        try (DSSDBConnection conn = acquireConnection(true);
            PreparedStatement statement = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
            statement.setString(1, projectKey);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    models.add(result.getString(MODEL_ID));
                }
            }
        } catch (SQLException e) {
            throw new IOException("Could not list model offload referenced models for project " + projectKey, e);
        }
        return models;
    }

    /**
     * Builds full ids for every stored version of one model, ordered by version id; placeholders 1
     * and 2 are the project key and model id, in the order given to wheres.
     */
    public List<FullModelId> listReferencedFmisByModel(String projectKey, String modelId) throws IOException {
        List<FullModelId> fmis = new ArrayList<>();
        SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select();
        sqb.column(PROJECT_KEY);
        sqb.column(MODEL_ID);
        sqb.column(VERSION_ID);
        sqb.from(resolveTable(REFERENCES_TABLE));
        sqb.wheres(PROJECT_KEY, MODEL_ID);
        sqb.orderedBy(VERSION_ID);
        sqb.ascending();
        try (DSSDBConnection conn = acquireConnection(true);
            PreparedStatement statement = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
            statement.setString(1, projectKey);
            statement.setString(2, modelId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    fmis.add(buildFmi(result));
                }
            }
        } catch (SQLException e) {
            throw new IOException("Could not list model offload referenced versions for model " + projectKey + "/" + modelId, e);
        }
        return fmis;
    }

    /**
     * Walks all references in (project, model, version) order in pages of 1000, restarting each
     * page after the last visited id. Each page is read and its connection closed before the
     * visitor runs, so the visitor can call other methods of this class. Example: 2500 rows give
     * pages of 1000, 1000 and 500, and the short last page ends the loop; exactly 2000 rows need a
     * third query that returns 0 rows.
     */
    public void forEachReferencedFmiWithEarlyStopping(EarlyStoppingVisitor visitor) throws IOException {
        final long batchSize = 1000L;
        ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
        // Null on the first page, which is then read from the start with no where clause.
        FullModelId cursor = null;
        while (true) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable(REFERENCES_TABLE), null);
            sqb.select(PROJECT_KEY);
            sqb.select(MODEL_ID);
            sqb.select(VERSION_ID);
            // Picks rows strictly after the cursor in key order: a later project, the same project
            // with a later model, or the same project and model with a later version.
            if (cursor != null) {
                sqb.where(ebf.or(
                    ebf.col(PROJECT_KEY).gt(ebf.expr("?")),
                    ebf.col(PROJECT_KEY).eq(ebf.expr("?")).and(ebf.col(MODEL_ID).gt(ebf.expr("?"))),
                    ebf.col(PROJECT_KEY).eq(ebf.expr("?")).and(ebf.col(MODEL_ID).eq(ebf.expr("?"))).and(ebf.col(VERSION_ID).gt(ebf.expr("?")))));
            }
            sqb.order(PROJECT_KEY, OrderType.ASC);
            sqb.order(MODEL_ID, OrderType.ASC);
            sqb.order(VERSION_ID, OrderType.ASC);
            // The limit matches the page-size check below, which is how the loop knows a page was
            // the last one.
            sqb.limit(batchSize);

            List<FullModelId> fmis = new ArrayList<>();
            // A new read connection per page, closed before the visitor is called.
            try (DSSDBConnection conn = acquireConnection(true);
                PreparedStatement statement = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                if (cursor != null) {
                    String projectKey = cursor.getSavedModelProjectKey();
                    String modelId = cursor.getSavedModelID();
                    int index = 1;
                    statement.setString(index++, projectKey);
                    statement.setString(index++, projectKey);
                    statement.setString(index++, projectKey);
                    statement.setString(index++, modelId);
                    statement.setString(index++, projectKey);
                    statement.setString(index++, projectKey);
                    statement.setString(index++, modelId);
                    statement.setString(index++, modelId);
                    statement.setString(index, cursor.getSavedModelVersionID());
                }
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        fmis.add(buildFmi(result));
                    }
                }
            } catch (SQLException e) {
                throw new IOException("Could not list model offload referenced model IDs", e);
            }

            // A false from the visitor returns immediately, so the rest of the page and all later
            // pages are skipped.
            for (FullModelId fmi : fmis) {
                if (!visitor.visit(fmi)) {
                    return;
                }
                // The cursor only moves past ids the visitor accepted; the next page starts after
                // the last one of them.
                cursor = fmi;
            }
            // A page shorter than the limit means no rows remain; a full page triggers another
            // query from the cursor.
            if (fmis.size() < batchSize) {
                return;
            }
        }
    }

    /**
     * Returns a map from version id to the count and total size of that version's deleted files,
     * for every stored version of one saved model, including versions with none.
     */
    public Map<String, ReferenceSummary> listReferenceSummariesForSavedModel(String projectKey, String savedModelId) throws IOException {
        SelectQueryBuilder query = new SelectQueryBuilder();
        QueryAst.TableLike references = query.from(resolveTable(REFERENCES_TABLE), "references");
        QueryAst.TableLike deletedFiles = SelectQueryBuilder.table(resolveTable(DELETED_FILES_TABLE), "deleted_files");
        // A left join keeps references that have no deleted-file rows; their joined file columns
        // come back as SQL NULL.
        query.join(deletedFiles, JoinType.LEFT).on(
            EBF.col(references, PROJECT_KEY).nullUnsafeEq(EBF.col(deletedFiles, PROJECT_KEY)),
            EBF.col(references, MODEL_ID).nullUnsafeEq(EBF.col(deletedFiles, MODEL_ID)),
            EBF.col(references, VERSION_ID).nullUnsafeEq(EBF.col(deletedFiles, VERSION_ID)));
        query.select(EBF.col(references, VERSION_ID), VERSION_ID);
        // COUNT of the path column skips the NULLs of an unmatched left join, so a version with no
        // deleted files counts 0 rather than 1.
        query.select(EBF.col(deletedFiles, DELETED_FILE__FILE_PATH).count(), "deletedFileCount");
        // SUM over only NULLs is SQL NULL, which ResultSet.getLong reads as 0. Example: files of
        // 10 and 20 bytes give count 2 and size 30; no files give count 0 and size 0.
        query.select(EBF.col(deletedFiles, DELETED_FILE__SIZE).sum(), "deletedFileSizeBytes");
        query.where(
            EBF.col(references, PROJECT_KEY).nullUnsafeEq(EBF.cst(projectKey)),
            EBF.col(references, MODEL_ID).nullUnsafeEq(EBF.cst(savedModelId)));
        query.group(EBF.col(references, VERSION_ID));

        // No parameters are bound before execution, so the project key and model id reach the
        // query only through the constants in its where clause.
        try (DSSDBConnection conn = acquireConnection(true);
            PreparedStatement statement = conn.prepareNonPersistedStatement(query.toSQL(getDialect()));
            ResultSet resultSet = statement.executeQuery()) {
            Map<String, ReferenceSummary> summaries = new HashMap<>();
            while (resultSet.next()) {
                // Grouping by version id gives one row per version, so each key is put once.
                summaries.put(
                    resultSet.getString(VERSION_ID),
                    new ReferenceSummary(
                        resultSet.getLong("deletedFileCount"),
                        resultSet.getLong("deletedFileSizeBytes")));
            }
            return summaries;
        } catch (SQLException e) {
            throw new IOException("Could not list model offload reference summaries for saved model", e);
        }
    }

    /**
     * Validates the file, then inserts or replaces the row on the four-column key; if no reference
     * row exists for the version, the foreign key makes it fail and the write is rolled back.
     */
    public void markFileAsDeleted(FullModelId fmi, DeletedLocalFile file) throws IOException {
        validateDeletedFileForWrite(fmi, file);
        mutate(fmi, conn -> upsertDeletedFile(conn, fmi, file));
    }

    /**
     * Deletes one deleted-file row by key and path; a path that is not recorded changes nothing
     * and raises no error.
     */
    public void removeDeletedFile(FullModelId fmi, String path) throws IOException {
        mutate(fmi, conn -> deleteDeletedFile(conn, fmi, path));
    }

    /**
     * Removes one deleted-file row and sets the reference's restore date in the same transaction.
     * restoreDate must be 0 or more.
     */
    public void unmarkFileAsDeleted(FullModelId fmi, String path, long restoreDate) throws IOException {
        validateRestoreDate(fmi, restoreDate);
        mutate(fmi, conn -> {
            deleteDeletedFile(conn, fmi, path);
            // The update must hit exactly one row; otherwise the exception is thrown inside the
            // mutation, so mutate rolls back the file removal too and rethrows this IOException as
            // it is.
            if (updateRestoreDate(conn, fmi, restoreDate) != 1) {
                throw new IOException("Cannot update missing model offload local reference for " + fmi);
            }
        });
    }

    /**
     * Reads every deleted-file row of one version, sorted by path, on the caller's connection so
     * it shares the caller's view of the data.
     */
    private List<DeletedLocalFile> readDeletedFiles(DSSDBConnection conn, FullModelId fmi) throws SQLException {
        List<DeletedLocalFile> files = new ArrayList<>();
        SimpleSelectQueryBuilder sqb = deletedFilesSelectQuery();
        sqb.wheres(REFERENCE_KEY_COLUMNS);
        sqb.orderedBy(DELETED_FILE__FILE_PATH);
        sqb.ascending();
        try (PreparedStatement selectDeletedFilesByKey = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
            bindReferenceKey(selectDeletedFilesByKey, fmi);
            try (ResultSet result = selectDeletedFilesByKey.executeQuery()) {
                while (result.next()) {
                    files.add(buildDeletedLocalFile(result));
                }
            }
        }
        return files;
    }

    /**
     * Inserts or overwrites the reference row for the key; parameters follow REFERENCE_COLUMNS, so
     * 1 to 3 are the key, 4 to 9 the remote details and upload date, and 10 the restore date.
     */
    private void upsertReference(DSSDBConnection conn, FullModelId fmi, OffloadLocalReference reference) throws SQLException {
        UpsertQueryBuilder uqb = UpsertQueryBuilder.into(resolveTable(REFERENCES_TABLE));
        uqb.addColumns(REFERENCE_COLUMNS);
        uqb.addKeyColumns(REFERENCE_KEY_COLUMNS);

        try (PreparedStatement upsertReferenceByKey = conn.prepareNonPersistedStatement(uqb.toSQL(getDialect()))) {
            int parameterIndex = bindReferenceKey(upsertReferenceByKey, fmi);
            upsertReferenceByKey.setString(parameterIndex++, reference.remoteArtefacts.namespace);
            upsertReferenceByKey.setString(parameterIndex++, reference.remoteArtefacts.manifestPath);
            upsertReferenceByKey.setString(parameterIndex++, reference.remoteArtefacts.archivePath);
            upsertReferenceByKey.setLong(parameterIndex++, reference.remoteArtefacts.archiveSize);
            upsertReferenceByKey.setString(parameterIndex++, reference.remoteArtefacts.archiveSha256);
            upsertReferenceByKey.setLong(parameterIndex++, reference.uploadDate);
            // A null restore date is stored as SQL NULL, which buildReference reads back as null,
            // not 0.
            if (reference.restoreDate == null) {
                upsertReferenceByKey.setNull(parameterIndex, Types.BIGINT);
            } else {
                upsertReferenceByKey.setLong(parameterIndex, reference.restoreDate);
            }
            upsertReferenceByKey.executeUpdate();
        }
    }

    /**
     * Removes all deleted-file rows of one version; the where clause holds only the three
     * reference key columns, so every path matches.
     */
    private void deleteDeletedFiles(DSSDBConnection conn, FullModelId fmi) throws SQLException {
        DeleteQueryBuilder dqb = DeleteQueryBuilder.deleteFrom(resolveTable(DELETED_FILES_TABLE));
        dqb.withParameterizedEqualWheres(REFERENCE_KEY_COLUMNS);
        try (PreparedStatement deleteAllDeletedFilesByKey = conn.prepareNonPersistedStatement(dqb.toSql(getDialect()))) {
            bindReferenceKey(deleteAllDeletedFilesByKey, fmi);
            deleteAllDeletedFilesByKey.executeUpdate();
        }
    }

    /**
     * Plain insert of all eight columns; a row that already exists for the same path fails on the
     * primary key, so write clears the old set first.
     */
    private void insertDeletedFile(DSSDBConnection conn, FullModelId fmi, DeletedLocalFile file) throws SQLException {
        InsertQueryBuilder iqb = InsertQueryBuilder.insertInto(resolveTable(DELETED_FILES_TABLE));
        iqb.addColumns(DELETED_FILE_COLUMNS);
        try (PreparedStatement insertDeletedFile = conn.prepareNonPersistedStatement(iqb.toSQL(getDialect()))) {
            bindDeletedFileKey(insertDeletedFile, fmi, file);
            insertDeletedFile.executeUpdate();
        }
    }

    /**
     * Same binding as insertDeletedFile, but the four key columns make an existing row for the
     * path be overwritten instead of rejected.
     */
    private void upsertDeletedFile(DSSDBConnection conn, FullModelId fmi, DeletedLocalFile file) throws SQLException {
        UpsertQueryBuilder uqb = UpsertQueryBuilder.into(resolveTable(DELETED_FILES_TABLE));
        uqb.addColumns(DELETED_FILE_COLUMNS);
        uqb.addKeyColumns(DELETED_FILE_KEY_COLUMNS);
        try (PreparedStatement upsertDeleteFileByKey = conn.prepareNonPersistedStatement(uqb.toSQL(getDialect()))) {
            bindDeletedFileKey(upsertDeleteFileByKey, fmi, file);
            upsertDeleteFileByKey.executeUpdate();
        }
    }

    /**
     * Deletes by the three key columns; fails while deleted-file rows still reference it, because
     * of the restricting foreign key.
     */
    private void deleteReference(DSSDBConnection conn, FullModelId fmi) throws SQLException {
        DeleteQueryBuilder dqb = DeleteQueryBuilder.deleteFrom(resolveTable(REFERENCES_TABLE));
        dqb.withParameterizedEqualWheres(REFERENCE_KEY_COLUMNS);
        try (PreparedStatement deleteReferenceByKey = conn.prepareNonPersistedStatement(dqb.toSql(getDialect()))) {
            bindReferenceKey(deleteReferenceByKey, fmi);
            deleteReferenceByKey.executeUpdate();
        }
    }

    /**
     * The where clause uses all four key columns: the three reference parts bound at 1 to 3, then
     * the path at index 4.
     */
    private void deleteDeletedFile(DSSDBConnection conn, FullModelId fmi, String path) throws SQLException {
        DeleteQueryBuilder dqb = DeleteQueryBuilder.deleteFrom(resolveTable(DELETED_FILES_TABLE));
        dqb.withParameterizedEqualWheres(DELETED_FILE_KEY_COLUMNS);
        try (PreparedStatement deleteSingleDeletedFileByKeyAndPath = conn.prepareNonPersistedStatement(dqb.toSql(getDialect()))) {
            int parameterIndex = bindReferenceKey(deleteSingleDeletedFileByKeyAndPath, fmi);
            deleteSingleDeletedFileByKeyAndPath.setString(parameterIndex, path);
            deleteSingleDeletedFileByKeyAndPath.executeUpdate();
        }
    }

    /**
     * Returns the number of updated rows, which unmarkFileAsDeleted expects to be exactly 1.
     */
    private int updateRestoreDate(DSSDBConnection conn, FullModelId fmi, long restoreDate) throws SQLException {
        UpdateQueryBuilder uqb = UpdateQueryBuilder.update(resolveTable(REFERENCES_TABLE));
        uqb.columns(REFERENCE__RESTORE_DATE);
        uqb.withParameterizedEqualWheres(REFERENCE_KEY_COLUMNS);
        try (PreparedStatement updateReferenceRestoreDate = conn.prepareNonPersistedStatement(uqb.toSql(getDialect()))) {
            // The SET value comes before the where clause, so the restore date takes parameter 1
            // and the key takes 2 to 4.
            int parameterIndex = 1;
            updateReferenceRestoreDate.setLong(parameterIndex++, restoreDate);
            bindReferenceKey(updateReferenceRestoreDate, fmi, parameterIndex);
            return updateReferenceRestoreDate.executeUpdate();
        }
    }

    /**
     * Opens a write connection, runs the mutation and commits; any IOException or SQLException
     * from the mutation or the commit rolls back every statement of the call.
     */
    private void mutate(FullModelId fmi, Mutation mutation) throws IOException {
        try (DSSDBConnection conn = acquireConnection()) {
            try {
                mutation.run(conn);
                // Commit comes after all steps so a failure partway through leaves nothing
                // half-written.
                conn.commit();
            } catch (IOException | SQLException e) {
                conn.rollback();
                // IOExceptions raised on purpose inside a mutation keep their own message; SQL
                // failures are wrapped with the model id.
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException("Could not persist model offload local reference for " + fmi, e);
            }
        } catch (SQLException e) {
            throw new IOException("Could not persist model offload local reference for " + fmi, e);
        }
    }

    /**
     * Binds the key from parameter 1 and returns 4, the next free index.
     */
    private int bindReferenceKey(PreparedStatement statement, FullModelId fmi) throws SQLException {
        return bindReferenceKey(statement, fmi, 1);
    }

    /**
     * Binds project key, model id and version id in REFERENCE_KEY_COLUMNS order from
     * parameterIndex and returns the index after them: starting at 2 binds 2, 3, 4 and returns 5.
     */
    private int bindReferenceKey(PreparedStatement statement, FullModelId fmi, int parameterIndex) throws SQLException {
        statement.setString(parameterIndex++, fmi.getSavedModelProjectKey());
        statement.setString(parameterIndex++, fmi.getSavedModelID());
        statement.setString(parameterIndex++, fmi.getSavedModelVersionID());
        return parameterIndex;
    }

    /**
     * Binds the whole row, not only the key: parameters 1 to 3 are the reference key, then path,
     * size, last modified, hash and deletion time at 4 to 8, matching DELETED_FILE_COLUMNS.
     */
    private void bindDeletedFileKey(PreparedStatement statement, FullModelId fmi, DeletedLocalFile file) throws SQLException {
        int parameterIndex = bindReferenceKey(statement, fmi);
        statement.setString(parameterIndex++, file.path);
        statement.setLong(parameterIndex++, file.size);
        statement.setLong(parameterIndex++, file.lastModified);
        statement.setString(parameterIndex++, file.sha256);
        statement.setLong(parameterIndex, file.deletedAt);
    }

    /**
     * Selects every deleted-file column so buildDeletedLocalFile can read them all by name;
     * callers add the where clause and ordering.
     */
    private SimpleSelectQueryBuilder deletedFilesSelectQuery() {
        SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select();
        sqb.column(PROJECT_KEY);
        sqb.column(MODEL_ID);
        sqb.column(VERSION_ID);
        sqb.column(DELETED_FILE__FILE_PATH);
        sqb.column(DELETED_FILE__SIZE);
        sqb.column(DELETED_FILE__LAST_MODIFIED);
        sqb.column(DELETED_FILE__SHA256);
        sqb.column(DELETED_FILE__DELETED_AT);
        sqb.from(resolveTable(DELETED_FILES_TABLE));
        return sqb;
    }

    /**
     * Selects every reference column for buildReference; read adds the key where clause.
     */
    private SimpleSelectQueryBuilder referencesSelectQuery() {
        SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select();
        sqb.column(PROJECT_KEY);
        sqb.column(MODEL_ID);
        sqb.column(VERSION_ID);
        sqb.column(REFERENCE__REMOTE_NAMESPACE);
        sqb.column(REFERENCE__MANIFEST_PATH);
        sqb.column(REFERENCE__ARCHIVE_PATH);
        sqb.column(REFERENCE__ARCHIVE_SIZE);
        sqb.column(REFERENCE__ARCHIVE_SHA256);
        sqb.column(REFERENCE__UPLOAD_DATE);
        sqb.column(REFERENCE__RESTORE_DATE);
        sqb.from(resolveTable(REFERENCES_TABLE));
        return sqb;
    }

    /**
     * Quoted key column list used twice in the foreign key DDL, in the same order as the primary
     * keys of both tables.
     */
    private String referenceKeyColumnsSql() {
        return quote(PROJECT_KEY) + ", " + quote(MODEL_ID) + ", " + quote(VERSION_ID);
    }

    /**
     * Rebuilds a reference from a row read by name; the fmi and deleted files come from the
     * caller, not from this row.
     */
    private OffloadLocalReference buildReference(ResultSet result, FullModelId fmi, List<DeletedLocalFile> deletedFiles)
            throws SQLException {
        // getLong gives 0 for SQL NULL, so wasNull must be checked right after it and before any
        // other column is read, to tell a missing restore date apart from 0.
        long restoreDate = result.getLong(REFERENCE__RESTORE_DATE);
        Long nullableRestoreDate = result.wasNull() ? null : restoreDate;
        return OffloadLocalReference.fromStorage(
            fmi,
            result.getString(REFERENCE__REMOTE_NAMESPACE),
            result.getString(REFERENCE__ARCHIVE_PATH),
            result.getString(REFERENCE__MANIFEST_PATH),
            result.getLong(REFERENCE__ARCHIVE_SIZE),
            result.getString(REFERENCE__ARCHIVE_SHA256),
            result.getLong(REFERENCE__UPLOAD_DATE),
            nullableRestoreDate,
            deletedFiles);
    }

    /**
     * Builds an id from the three key columns; the result set must include all three.
     */
    private FullModelId buildFmi(ResultSet result) throws SQLException {
        return new FullModelId(
            result.getString(PROJECT_KEY),
            result.getString(MODEL_ID),
            result.getString(VERSION_ID));
    }

    /**
     * Maps one row from deletedFilesSelectQuery to a file record; the size and time columns come
     * back as 0 if NULL.
     */
    private DeletedLocalFile buildDeletedLocalFile(ResultSet result) throws SQLException {
        return new DeletedLocalFile(
            result.getString(DELETED_FILE__FILE_PATH),
            result.getLong(DELETED_FILE__SIZE),
            result.getLong(DELETED_FILE__LAST_MODIFIED),
            result.getString(DELETED_FILE__SHA256),
            result.getLong(DELETED_FILE__DELETED_AT));
    }

    /**
     * Null checks come first because validateReference reads reference.fmi directly; its
     * OffloadException is rethrown as an IOException that keeps it as the cause.
     */
    private void validateReferenceForWrite(OffloadLocalReference reference) throws IOException {
        if (reference == null) {
            throw new IOException("Invalid model offload local reference: reference is null");
        }
        if (reference.fmi == null) {
            throw new IOException("Invalid model offload local reference: reference fmi is null");
        }
        try {
            validateReference(reference);
        } catch (OffloadException e) {
            throw invalidWrite(reference.fmi, "Invalid model offload local reference", e);
        }
    }

    /**
     * Fails on any bean validation violation, without listing them, then checks each deleted file
     * path with OffloadRemoteManifest.isSafeArchiveEntryPath and rejects duplicates.
     */
    private void validateReference(OffloadLocalReference reference) throws OffloadException {
        FullModelId fmi = reference.fmi;
        // Validates the reference object with the shared validator.
        Set<ConstraintViolation<OffloadLocalReference>> violations = validator.validate(reference);
        if (!violations.isEmpty()) {
            throw invalidReference(fmi, "Remote model reference has invalid field values", null);
        }
        Set<String> deletedFilePaths = new HashSet<>();
        // HashSet.add returns false for a repeated path, so a list holding "a/b" twice fails on
        // the second entry, the same case that the four-column primary key would reject.
        for (DeletedLocalFile deletedFile : reference.deletedFiles) {
            if (!OffloadRemoteManifest.isSafeArchiveEntryPath(deletedFile.path) || !deletedFilePaths.add(deletedFile.path)) {
                throw invalidReference(fmi, "Remote model reference has invalid deleted file paths", null);
            }
        }
    }

    /**
     * The null test is first so the later checks never receive a null file; any failure gives the
     * same message with no cause.
     */
    private void validateDeletedFileForWrite(FullModelId fmi, DeletedLocalFile file) throws IOException {
        if (file == null
            || !validator.validate(file).isEmpty()
            || !OffloadRemoteManifest.isSafeArchiveEntryPath(file.path)) {
            throw invalidWrite(fmi, "Invalid deleted local file", null);
        }
    }

    /**
     * Zero is accepted; only negative values are rejected.
     */
    private void validateRestoreDate(FullModelId fmi, long restoreDate) throws IOException {
        if (restoreDate < 0) {
            throw invalidWrite(fmi, "Restore date must be positive or zero", null);
        }
    }

    /**
     * Appends the model id to the message, as in "Invalid deleted local file for " followed by the
     * id.
     */
    private IOException invalidWrite(FullModelId fmi, String message, Exception cause) {
        return new IOException(message + " for " + fmi, cause);
    }

    /**
     * Builds the exception through OffloadException.invalidLocalReference.
     */
    private OffloadException invalidReference(FullModelId fmi, String message, Exception cause) {
        return OffloadException.invalidLocalReference(fmi, message, cause);
    }
}
