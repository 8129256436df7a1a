/*
 * Reads the stored rows of one table id through the writer's rowsDAO and turns each row into a
 * Record holding the row index and the normalised join values. The index comes from the column
 * INDEX_ROW_<table>. One TextNormaliser is kept per matching condition at the same position, so
 * join values follow the condition order. RecordsIterator opens a statement and a result set,
 * prefetches one row ahead, and must be closed to release them.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.TextNormaliser;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class FuzzyJoinRecords implements Iterable<Record> {

	private static final DKULogger logger = DKULogger.getLogger("dku.fuzzyjoin.FuzzyJoinRecords");
	public final int table;
	private final Writer writer;
	private final ColumnFactory cf;
	private final List<FuzzyJoinRecipePayloadParams.MatchingCondition> matchingConditions;
	private final List<TextNormaliser> normalisers;
	private final Map<String, Type> schema;
	private final String indexName;
	

	public FuzzyJoinRecords(
			int table,
			Writer h2Writer,
			ColumnFactory cf, 
			Schema schema,
			List<FuzzyJoinRecipePayloadParams.MatchingCondition> matchingConditions) {
		
		this.table = table;
		this.writer = h2Writer;
		this.cf = cf;
		// Maps column name to type; Collectors.toMap throws IllegalStateException if the schema
		// has two columns with the same name.
		this.schema = schema.columns.stream().collect(Collectors.toMap(SchemaColumn::getName, SchemaColumn::getType));
		this.matchingConditions = matchingConditions;
		this.normalisers = new ArrayList<>();
		for (FuzzyJoinRecipePayloadParams.MatchingCondition condition : this.matchingConditions) {
			this.normalisers.add(new TextNormaliser(condition.normaliseDesc));
		}
		// For example, table 1 reads its row index from the column INDEX_ROW_1.
		this.indexName = "INDEX_ROW_" + table;
	}

	@Override
	public RecordsIterator iterator() {
		return new RecordsIterator();
	}

	public class RecordsIterator implements Iterator<Record>, AutoCloseable {

		private Statement sqlStatement;
		private ResultSet h2ResultSet;
		private ResultSetMetaData h2Metadata;
		/**
		 * A reused buffer that fillRow fills for each row; it becomes null once the result set is
		 * exhausted, which is what hasNext tests.
		 */
		private @Nullable Map<String, String> nextRow = new HashMap<>();

		public RecordsIterator() {
			try {
				this.sqlStatement = FuzzyJoinRecords.this.writer.rowsDAO.createStatement();
			} catch (SQLException e) {
				logger.error("Failed to create SQL statement with h2", e);
				throw new RuntimeException("Failed to select the rows from h2", e);
			}
			// If the select fails, only the statement exists, so it is closed directly rather than
			// through close(), which would also touch the unset result set.
			try {
				this.h2ResultSet = FuzzyJoinRecords.this.writer.rowsDAO.selectAllRows(FuzzyJoinRecords.this.table, this.sqlStatement);
			} catch (SQLException e) {
				logger.error("Failed to select the rows from h2", e);
				try {
					this.sqlStatement.close();
				} catch (SQLException e1) {
					// closing the statement should not fail
					logger.error("Failed to close the SQL statement", e1);
				}
				throw new RuntimeException("Failed to select the rows from h2", e);
			}
			try {
				this.h2Metadata = this.h2ResultSet.getMetaData();
			} catch (SQLException e) {
				logger.error("Failed to retrieve the metadata of the result set", e);
				try {
					close();
				} catch (SQLException e1) {
					// closing the resources should not fail
					logger.error("Failed to close the resources", e1);
				}
				throw new RuntimeException("Failed to select the rows from h2", e);
			}
			// Prefetches the first row so hasNext is correct before the first call to next().
			prepareNextRow();
		}

		@Override
		public boolean hasNext() {
			return this.nextRow != null;
		}

		@Override
		public Record next() {
			if (this.nextRow == null) {
				throw new NoSuchElementException();
			}
			// The Record is built before prepareNextRow because the next row overwrites the same
			// nextRow map.
			Record result = makeRecord(this.nextRow);
			prepareNextRow();
			return result;
		}

		private void prepareNextRow() {
			try {
				if (this.h2ResultSet.next()) {
					FuzzyJoinRecords.this.writer.rowsDAO.fillRow(FuzzyJoinRecords.this.table, this.h2ResultSet, this.h2Metadata, this.nextRow);
				} else {
					this.nextRow = null;
				}
			} catch (SQLException e) {
				logger.error("Failed to access the database", e);
				throw new RuntimeException("Failed to access the database", e);
			}
		}

		@Override
		public void remove() {
			throw new NotImplementedException("Remove method not supported");
		}

		private Record makeRecord(Map<String, String> row) {
			int index = parseRowIndex(row);
			Record record = new Record(FuzzyJoinRecords.this.table, index);
			for (int i = 0; i < FuzzyJoinRecords.this.matchingConditions.size(); i++) {
				FuzzyJoinRecipePayloadParams.MatchingCondition condition = FuzzyJoinRecords.this.matchingConditions.get(i);
				TextNormaliser normaliser = FuzzyJoinRecords.this.normalisers.get(i);
				// Each table reads the column of the condition that belongs to it.
				String columnName = condition.column1.table == FuzzyJoinRecords.this.table ? condition.column1.name : condition.column2.name;
				Column column = FuzzyJoinRecords.this.cf.getColumn(columnName);
				String joinValue = row.get(columnName);
				// The type is looked up by the Column's name in the schema map; a null value from
				// an absent column is passed to the normaliser as is.
				record.addJoinValue(normaliser.apply(joinValue, FuzzyJoinRecords.this.schema.get(column.getName())));
			}
			return record;
		}

		private int parseRowIndex(Map<String, String> row) {
			String indexValue = row.get(FuzzyJoinRecords.this.indexName);
			// Integer.parseInt throws NumberFormatException if the index column is absent or does
			// not hold an integer.
			return Integer.parseInt(indexValue);
		}

		@Override
		public void close() throws SQLException {
			this.sqlStatement.close();
			this.h2ResultSet.close();
		}
		
	}

}
