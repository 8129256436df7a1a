/*
 * Turns verifier results into joined output rows and, on close, adds the unmatched rows that an
 * outer join needs before signalling the end of output. Source rows are read back through rowsDAO,
 * which is built on an H2 store. emit joins the query and candidate rows by the selected columns
 * and can attach meta. populateMatchedRows gathers matched row indices from futures, and
 * setRowsAsMatch records them in the store. close then reads the unmatched rows from that same
 * store. Debug mode emits non-matching results too, and skips both match recording and unmatched
 * output.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.Verifier;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Writer implements AutoCloseable {

	/**
	 * Table ids serve both as indexes into inputs and as keys for rowsDAO; id 0 is the side kept
	 * by a LEFT join and id 1 the side kept by a RIGHT join.
	 */
	public final static int CANDIDATE_TABLE_ID = 0;
	public final static int QUERY_TABLE_ID = 1;

	/**
	 * Pairs an output column with its selection, whose table and name locate the source value.
	 */
	static private class ColumnWithDesc {
		Column column;
		ColumnDesc desc;
	}

	private final RowFactory rowFactory;
	private final StreamColumnFactory columnFactory;
	private final List<AbstractInitializedRunner.Input> inputs;
	private final ProcessorOutput output;
	private final MetaComputer metaComputer;
	public final IRowsDAO rowsDAO;
	private final JoinType type;
	private final boolean isDebug;

	private List<ColumnWithDesc> columns;
	/**
	 * Holds -1 until the first join caches a query row; with cachedQueryRow it spares a lookup
	 * when consecutive results share a query index.
	 */
	private int cachedQueryIndex = -1;
	private Map<String, String> cachedQueryRow;

	public Writer(List<AbstractInitializedRunner.Input> inputs, AbstractInitializedRunner.Output output, FuzzyJoinRecipePayloadParams payload,
			JobActivity activity, boolean debugMode) throws Exception {
		this.inputs = inputs;
		this.output = new ProcessorOutputToSIP(output.out);
		this.rowFactory = output.rf;
		this.columnFactory = output.cf;
		this.metaComputer = new MetaComputer(payload);
		this.type = payload.getJoinDescriptor().type;
		this.isDebug = debugMode;
		// A store that cannot be opened is logged and rethrown, so no Writer is built.
		try {
			this.rowsDAO = new RowsDAOH2Impl(activity, payload);
		} catch (Exception e) {
			logger.info("H2 database could not be initialised", e);
			throw e;
		}

		// Runs last because it needs columnFactory, which is set above.
		this.buildOutputColumns(payload.getSelectedColumns());
	}

	@Override
	public void close() throws Exception {

		// The store is closed even if emission fails, but lastRowEmitted is reached only when
		// emission succeeds.
		try {
			this.emitUnmatchedRows();
		} finally {
			this.rowsDAO.close();
		}
		output.lastRowEmitted();
	}

	private boolean shouldEmitUnmatchedRows(int tableId) {
		// With type LEFT only table 0 qualifies, RIGHT only table 1, FULL both, and any other type
		// neither; debug mode disables all of them.
		JoinType specificTableJoinType = tableId == 0 ? JoinType.LEFT : JoinType.RIGHT;
		return !isDebug && (specificTableJoinType.equals(type) || JoinType.FULL.equals(type));
	}

	private void emitUnmatchedRows() {

		// A failure here is logged and rethrown, so close releases the database without ending the output.
		try {
			emitUnmatchedRows(CANDIDATE_TABLE_ID);
			emitUnmatchedRows(QUERY_TABLE_ID);
		} catch (Exception e) {
			logger.error("Failed outputting the unmatched rows", e);
			throw new IllegalStateException("Failed outputting the unmatched rows", e);
		}
	}

	private void emitUnmatchedRows(int tableId) throws Exception {

		if (!this.shouldEmitUnmatchedRows(tableId)) {
			return;
		}

		List<Map<String, String>> unmatchedRows = rowsDAO.getUnmatchedRows(tableId);
		for (Map<String, String> unmatchedRow : unmatchedRows) {
			// Each unmatched row fills only its own table's columns, so columns from the other
			// table are left unset.
			output.emitRow(transformToOutputRow(tableId, unmatchedRow));
		}

	}

	private Row transformToOutputRow(int table, Map<String, String> unmatchedRow) {
		Row result = this.rowFactory.row();

		for (ColumnWithDesc columnWithDesc : columns) {
			AbstractInitializedRunner.Input input = inputs.get(columnWithDesc.desc.table);
			Column inputCol = input.cf.column(columnWithDesc.desc.name);

			if (columnWithDesc.desc.table == table) {
				result.put(columnWithDesc.column, unmatchedRow.get(inputCol.getName()));
			}
		}

		return result;
	}

	/**
	 * Returns -1 when the count fails, so callers must treat negatives as an error.
	 */
	public int countRows(int table) {
		try {
			return rowsDAO.countRows(table);
		} catch (SQLException e) {
			logger.error("Cannot count rows in specified table", e);
			return -1;
		}
	}

	public void emit(Verifier.VerifierResult result) throws Exception {

		// Non-matches are dropped unless debug mode asks to see every verified pair.
		if (!result.isMatch && !isDebug) {
			return;
		}

		try {
			Row row = join(result.query, result.candidate);

			if (metaComputer.hasMeta) {
				String meta = JSON.json(metaComputer.getMeta(result));
				row.put(columnFactory.column("meta"), meta);
			}

			// The emission and the query-row cache are serialized, because emit can be called from several threads.
			synchronized (this) {
				output.emitRow(row);
			}
		} catch (SQLException e) {
			logger.info("Matching rows could not be joined", e);
			throw e;
		}
	}

	private void buildOutputColumns(List<ColumnDesc> selectedColumns) {
		this.columns = new ArrayList<>();
		for (ColumnDesc columnDesc : selectedColumns) {
			ColumnWithDesc columnWithDesc = new ColumnWithDesc();
			// An alias renames the output column; for example, name "city" with alias "q_city"
			// gives column "q_city", while the value is still read from "city".
			String key = (columnDesc.alias != null) ? columnDesc.alias : columnDesc.name;
			columnWithDesc.column = columnFactory.column(key);
			columnWithDesc.desc = columnDesc;
			this.columns.add(columnWithDesc);
		}
	}

	private Row join(Record query, Record candidate) throws SQLException {

		Map<String, String> queryRow;
		synchronized (this) {
			// Only the last query index is kept, so a run of results for one query fetches that
			// row once.
			if (query.getIndex() != cachedQueryIndex) {
				cachedQueryRow = rowsDAO.getRow(query.getTable(), query.getIndex());
				cachedQueryIndex = query.getIndex();
			}
			queryRow = cachedQueryRow;
		}

		// Candidate rows are fetched every time because they differ from result to result.
		Map<String, String> candidateRow = rowsDAO.getRow(candidate.getTable(), candidate.getIndex());
		Row result = this.rowFactory.row();

		for (ColumnWithDesc columnWithDesc : columns) {
			AbstractInitializedRunner.Input input = inputs.get(columnWithDesc.desc.table);
			Column inputCol = input.cf.column(columnWithDesc.desc.name);
			// A column whose table is the query's table reads from the query row; any other column
			// reads from the candidate row.
			Map<String, String> row = (columnWithDesc.desc.table == query.getTable()) ? queryRow : candidateRow;
			result.put(columnWithDesc.column, row.get(inputCol.getName()));
		}

		return result;
	}

	public void populateMatchedRows(Map<Integer, Collection<Integer>> matchedRowsByTable, List<Future<Map<Integer, List<Integer>>>> futures)
			throws InterruptedException, ExecutionException {

		if (this.isDebug) {
			return;
		}

		for (Future<Map<Integer, List<Integer>>> future : futures) {
			// get blocks until the task is done and rethrows its failure as ExecutionException.
			Map<Integer, List<Integer>> matchedRowsByTableAfterQuery = future.get();
			for(Map.Entry<Integer, List<Integer>> rowsByTable : matchedRowsByTableAfterQuery.entrySet()) {
				 // Entries created here are HashSets, so an index repeated across futures is
				 // stored once in them.
				 matchedRowsByTable.putIfAbsent(rowsByTable.getKey(), new HashSet<>());
				 matchedRowsByTable.get(rowsByTable.getKey()).addAll(rowsByTable.getValue());
			}
		}
	}

	public void setRowsAsMatch(Map<Integer, Collection<Integer>> matchedRowsByTable) throws SQLException {

		if (this.isDebug) {
			return;
		}

		for(Map.Entry<Integer, Collection<Integer>> matchedRows : matchedRowsByTable.entrySet()) {
			logger.info(String.format("Setting %d rows as match for table: %d", matchedRows.getValue().size(), matchedRows.getKey()));
			// One store call per table marks all of that table's collected indices.
			rowsDAO.setRowAsMatch(matchedRows.getKey(), matchedRows.getValue());
		}
	}

	/**
	 * Shared by every instance; both failures and progress are reported under this name.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.fuzzyjoin.Writer");
}
