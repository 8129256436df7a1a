/*
 * Stores uploaded files in a PostgreSQL table where each row holds a JSON description next to the
 * binary data, and keeps a history table in step with it. Reads select the JSON column and map it
 * with the injected row mapper. getUploadedFile also opens the data column as a stream. Both
 * writes, uploadFile and deleteUploadedFile, record a revision through insertHistoryRevision. That
 * method copies the row's current JSON and data by subquery, so it must run while the row exists:
 * after the insert and before the delete. Database access failures are logged and rethrown as
 * DataStoreIOException with the cause kept.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.model.QUploadedFilesHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileDAO;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.stereotype.Repository;

@Repository
public class UploadedFileDAO extends AbstractPostgreSQLClient implements IUploadedFileDAO {

	private static final DKULogger logger = DKULogger.getLogger("gh.storage.uploaded_files");

	/**
	 * Maps a result row's uploaded-file JSON column into an UploadedFileDesc; every query here
	 * that selects only that column uses it.
	 */
	@Autowired
	private UploadedFileDescRowMapper uploadedFileDescRowMapper;
	/**
	 * Creates the revision record stored alongside each history row.
	 */
	@Autowired
	protected IHistoryDataService historyDataService;

	/**
	 * Generates the next numeric ID from the uploaded_files_seq sequence
	 */
	@Override
	public String newId() throws IOException {
		try {
			SQLQuery<Long> sqlQuery = sqlQueryFactory
					.select(SQLExpressions.nextval("uploaded_files_seq"));
			// The sequence value is unboxed to a long and returned as its decimal string, so 42
			// becomes "42".
			long seq = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
			return Long.toString(seq);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public boolean exists(String id) throws IOException {
		try {
			// Selecting a constant 1 means only whether a row is present matters, not any column
			// value.
			SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
					.from(QUploadedFiles.uploadedFiles)
					.where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
			// Any returned row means the ID exists; an empty list means it does not.
			return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Get the UploadedFileDesc from the ID
	 * NotFoundException if it does not exist
	 * Failure if the file cannot be loaded
	 */
	@Override
	public UploadedFileDesc getUploadedFileDesc(String id) throws IOException {
		try {
			SQLQuery<?> query = sqlQueryFactory.select(QUploadedFiles.uploadedFiles.uploadedFileJson)
					.from(QUploadedFiles.uploadedFiles)
					.where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
			// queryForObject needs exactly one row, so a missing ID raises
			// IncorrectResultSizeDataAccessException. That subclass of DataAccessException must be
			// caught first to become NotFoundException instead of a logged store error.
			return querydslJdbcTemplate.queryForObject(query, uploadedFileDescRowMapper);
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new NotFoundException("Uploaded file does not exist: " + id); 
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public Stream<UploadedFileDesc> listUploadedFileDescStream(List<String> ids) throws IOException {
		try {
			SQLQuery<?> query = sqlQueryFactory.select(QUploadedFiles.uploadedFiles.uploadedFileJson)
					.from(QUploadedFiles.uploadedFiles)
					.where(QUploadedFiles.uploadedFiles.uploadedFileId.in(ids));
			// IDs missing from the table are simply absent from the stream, and without ORDER BY
			// the element order is left to the database, not to the ids list.
			return querydslJdbcTemplate.queryForStream(query, uploadedFileDescRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Loads the UploadedFile from an ID
	 * NotFoundException if it does not exist
	 * Failure if the file cannot be loaded
	 */
	@Override
	public UploadedFile getUploadedFile(String id) throws IOException {
		try {
			SQLQuery<?> query = sqlQueryFactory.select(
					QUploadedFiles.uploadedFiles.uploadedFileJson,
					QUploadedFiles.uploadedFiles.uploadedFileData
				)
					.from(QUploadedFiles.uploadedFiles)
					.where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
			// Builds the UploadedFile from both selected columns: the JSON is parsed into an
			// UploadedFileDesc, and the data is read as a binary stream. Column names come from
			// the querydsl metadata, so they follow the generated model.
			return querydslJdbcTemplate.queryForObject(
					query,
					(rs, rowNumber) -> UploadedFile.build(
							JSON.parse(rs.getString(ColumnMetadata.getName(QUploadedFiles.uploadedFiles.uploadedFileJson)), UploadedFileDesc.class),
							rs.getBinaryStream(ColumnMetadata.getName(QUploadedFiles.uploadedFiles.uploadedFileData))
						)
			);
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new NotFoundException("Uploaded file does not exist: " + id);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Uploads the file with UploadedFileDesc
	 */
	@Override
	public UploadedFileDesc uploadFile(UploadedFileDesc uploadedFileDesc, InputStream is, long size) throws IOException {
		try {
			// The description is cast to jsonb, and the input stream is bound as a BLOB of the
			// given length.
			SQLInsertClause query = sqlQueryFactory.insert(QUploadedFiles.uploadedFiles)
					.columns(
							QUploadedFiles.uploadedFiles.uploadedFileJson,
							QUploadedFiles.uploadedFiles.uploadedFileData
					)
					.values(
							QueryBuilderUtils.toJsonbAsExpression(uploadedFileDesc),
							new SqlParameterValue(Types.BLOB, new SqlLobValue(is, (int) size))
					);
			// RETURNING makes the insert yield the stored JSON, so the following queryForObject
			// reads the description as the database saved it.
			QueryBuilderUtils.withReturning(query, QUploadedFiles.uploadedFiles.uploadedFileJson);
			UploadedFileDesc insertResult = querydslJdbcTemplate.queryForObject(
					query,
					this.uploadedFileDescRowMapper
			);
			// Written after the insert, because the revision's subqueries look up the newly stored
			// row by the returned id.
			insertHistoryRevision(RevisionType.ADD, insertResult.id);
			return insertResult;
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	

	/**
	 * Deletes the uploaded file with the given ID
	 */
	@Override
	public void deleteUploadedFile(String id) throws IOException {
		// Checking first makes a missing ID fail with DataStoreIOException before any history
		// revision is written.
		if (!this.exists(id)) {
			throw new DataStoreIOException("Cannot delete uploaded file: " + id);
		}
		try {
			// Recorded before the delete, because the revision copies the row's JSON and data,
			// which would no longer exist afterwards.
			insertHistoryRevision(RevisionType.DELETE, id);
			SQLDeleteClause query = sqlQueryFactory.delete(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
			// Exactly one deleted row counts as success; zero rows, as when the row vanished after
			// the existence check, raise DataStoreIOException.
			boolean ret = querydslJdbcTemplate.update(query) == 1;
			if (!ret) {
				throw new DataStoreIOException("Cannot delete uploaded file: " + id);
			}
		}  catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	
	/**
	 * Inserts one history row made of a new revision of the given type plus the file's current
	 * JSON and data. Both are copied inside the database through scalar subqueries on the ID
	 * rather than read into Java.
	 */
	private void insertHistoryRevision(RevisionType revisionType, String id) throws IOException {
		HistoryRevision historyRevision = this.historyDataService.createRevision(revisionType, EntityType.UPLOADED_FILE);
		// These subqueries are not run on their own; they are embedded as values in the history
		// insert.
		SQLQuery<Object> selectJson = SQLExpressions
				.select(QUploadedFiles.uploadedFiles.uploadedFileJson)
				.from(QUploadedFiles.uploadedFiles)
				.where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
		SQLQuery<byte[]> selectData = SQLExpressions
				.select(QUploadedFiles.uploadedFiles.uploadedFileData)
				.from(QUploadedFiles.uploadedFiles)
				.where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));

		SQLInsertClause insertHistory = sqlQueryFactory
				.insert(QUploadedFilesHistory.uploadedFilesHistory)
				.set(QUploadedFilesHistory.uploadedFilesHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
				.set(QUploadedFilesHistory.uploadedFilesHistory.uploadedFileData, selectData)
				.set(QUploadedFilesHistory.uploadedFilesHistory.uploadedFileJson, (Object) selectJson);
		// A DataAccessException raised here reaches the caller's try block, which logs it and
		// wraps it as DataStoreIOException.
		querydslJdbcTemplate.update(insertHistory);
	}
}
