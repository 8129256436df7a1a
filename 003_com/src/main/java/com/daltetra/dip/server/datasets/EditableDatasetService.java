/*
 * A Spring service that reads and saves editable ("Inline") datasets for UI grids. save rebuilds
 * the whole data and changes outputs from the submitted grid. A row with a negative mapped index
 * is new; any other row is matched to an old row, whose values and flags are kept or recomputed
 * cell by cell. An optional column mapping links new positions to old column names, and optional
 * forced flags override the computed ones. The dataset is then saved with an incremented version
 * tag. get returns the data, flags and schema, plus a link to the first predecessor recipe in the
 * flow graph when there is one.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.EditableDatasetHandler;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EditableDatasetService {

	@Autowired
	private DatasetSaveService saveService;
	@Autowired
	private FlowGraphService graphService;

	@UIModel
	public static class EditableDatasetSaveQuery {
		public ArrayList<ArrayList<Object>> data;
		@UINullable public ArrayList<ArrayList<Boolean>> changes;

		/**
		 * Holds one old-row index per submitted row, negative for a new row; when null, each row
		 * maps to its own index.
		 */
		@UINullable public ArrayList<Integer> rowMapping;
		/**
		 * Gives, for each position in the new schema, the old column name to read; when null, the
		 * new name is used.
		 */
		@UINullable public ArrayList<String> colMapping;
		/**
		 * Holds indexes into schema.columns that set the saved column order. Out-of-range indexes
		 * are skipped.
		 */
		@UINullable public ArrayList<Integer> schemaOrder;

		public Schema schema;
		public VersionTag versionTag;
		@UINullable public boolean force;
		/**
		 * The flag value written for new or edited non-blank cells.
		 */
		@UINullable public boolean markChanged = true;
	}

	@UIModel
	public static class EditableDatasetGetResult {
		ArrayList<ArrayList<String>> data;
		ArrayList<ArrayList<String>> humanModified;
		Schema schema;
		RecipeLink creatingRecipe;
		VersionTag versionTag;
	}

	@UIModel
	public static class EditableDatasetSaveResult {
		public VersionTag versionTag;
	}

	public static class RecipeLink {
		public String projectKey;
		public String name;
		public String type;
		public RecipeParams params;
	}

	public void checkEditable(Dataset dataset) throws IOException {
		// Only datasets of type "Inline" are considered editable.
		if (!"Inline".equals(dataset.getType())) {
			throw ErrorContext.iaef("Dataset %s is not editable: type %s", dataset, dataset.getType());
		}
	}

	public EditableDatasetSaveResult save(Dataset dataset, EditableDatasetSaveQuery query, AuthCtx user) throws Exception {

		Schema schema = query.schema;
		ArrayList<ArrayList<Boolean>> forcedChanges = query.changes;

		EditableDatasetSaveResult res = new EditableDatasetSaveResult();
		StreamColumnFactory cf = new StreamColumnFactory();
		StreamRowFactory rf = new StreamRowFactory();

		SchemaUtils.checkSchema(schema);
		
		// The reordering affects only the saved dataset schema; rows below are still built in
		// query.schema order. For example, columns [a,b,c] with schemaOrder [2,0,5] give [c,a],
		// and 5 is skipped.
		if (query.schemaOrder != null) {
			Schema orderedSchema = new Schema();
			List<SchemaColumn> orderedColumns = new ArrayList<>();
			for (Integer idx: query.schemaOrder) {
				if (schema.columns.size() <= idx) {
					continue;
				}
				orderedColumns.add(schema.columns.get(idx));
			}
			orderedSchema.columns = orderedColumns;
			dataset.setSchema(orderedSchema);
		} else {
			dataset.setSchema(schema);
		}
		SerializedDataset sds = dataset.serialize();
		// The tag is incremented before the writes and returned to the caller on success.
		sds.versionTag = VersionTag.increment(sds.versionTag, user.getIdentifier());

		try (EditableDatasetHandler dsHandler = (EditableDatasetHandler) DatasetHandlerFactory.build(user, dataset)) {
			OutputWriter dataOutput = dsHandler.buildDataOutput(null, 0, 0, null).getWriter(Output.WriteMode.OVERWRITE);
			OutputWriter changesOutput = dsHandler.buildChangesOutput(null, 0, 0, null).getWriter(Output.WriteMode.OVERWRITE);

			// The old content is read before the writers are initialised and any row is emitted.
			MemTable oldData = dsHandler.getDataAsMemTable();
			MemTable oldChanges = dsHandler.getChangesAsMemTable();

			dataOutput.init(cf);
			changesOutput.init(cf);

			logger.info("Save " + query.data.size() + " rows");
			logger.info("Previous data : " + (oldData == null ? "no" : oldData.rows.size()) + " rows");
			logger.info("Previous changes : " + (oldChanges == null ? "no" : oldChanges.rows.size()) + " rows");

			for (int idx = 0; idx < query.data.size(); idx++) {
				ArrayList<Object> line = query.data.get(idx);
				Row drow = rf.row();
				Row crow = rf.row();

				// negative => new row
				int oldIdx = query.rowMapping != null ? query.rowMapping.get(idx) : idx;

				// A row longer than the schema is rejected; a shorter row is allowed.
				if (line.size() > schema.columns.size()) {
					throw new IllegalArgumentException("Provided row has " + line.size() + " elements but schema has " + schema.columns.size()); 
				}

				if (oldIdx < 0) { // new row
					// In a new row, blank or null cells become "" flagged false, and other cells
					// keep their string value flagged markChanged. A new row with no cells is
					// dropped and gets no forced flags.
					if (line.size() > 0) {
						for (int c = 0; c < line.size(); c++) {

							SchemaColumn sc = schema.columns.get(c);
							if (line.get(c) == null || StringUtils.isBlank(line.get(c).toString())) {
								drow.put(cf.column(sc.getName()), "");
								crow.put(cf.column(sc.getName()), false);
							} else {
								drow.put(cf.column(sc.getName()), line.get(c).toString());
								crow.put(cf.column(sc.getName()), query.markChanged);
							}
						}
					} else {
						logger.warn("Dropped empty new row");
						continue;
					}
				} else { // existing row
					// The mapped index must point at an existing old row.
					if (oldData == null || oldData.rows.size() <= oldIdx) {
						throw new IllegalStateException("Invalid original row index: " + oldIdx + " (" + (oldData == null ? "no" : "only " + oldData.rows.size()) + " rows available)");
					}
					Row oldRow = oldData.rows.get(oldIdx);
					Row oldCRow;
					// With no stored flags for this index, flags are read from a fresh row of
					// oldData instead.
					if (oldChanges == null || oldChanges.rows.size() <= oldIdx) {
						oldCRow = oldData.row();
					} else {
						oldCRow = oldChanges.rows.get(oldIdx);
					}

					// If an old value is null, the data cell is left unset and flagged false;
					// blank old values are written as "".
					if (line.size() == 0) { // empty line: keep the original row values
						for (int c = 0; c < schema.columns.size(); c++) {
							String colName = schema.columns.get(c).getName();
							String oldColName = query.colMapping != null ? query.colMapping.get(c) : colName;
							Column oc = oldData.column(oldColName);
							Column nc = cf.column(colName);
							if (oldRow.get(oc) != null) {
								drow.put(nc, StringUtils.isNotBlank(oldRow.get(oc)) ? oldRow.get(oc) : "");
								crow.put(nc, oldCRow.get(oc));
							} else {
								crow.put(nc, false);
							}
						}
					} else {
						for (int c = 0; c < schema.columns.size(); c++) {
							String colName = schema.columns.get(c).getName();
							String oldColName = query.colMapping != null ? query.colMapping.get(c) : colName;
							Column oc = oldData.column(oldColName);
							Column nc = cf.column(colName);
							// Cells past the end of the line, or null cells, become "".
							String newValue = c < line.size() && line.get(c) != null ? line.get(c).toString() : "";
							String oldValue = oldRow.get(oc) != null ? oldRow.get(oc).toString() : "";

							drow.put(nc, newValue);
							// A cell whose value is unchanged, or blank both before and after,
							// keeps its old flag. Old "5" to new "5" keeps the flag, while old "5"
							// to new "6" gets markChanged.
							if ((StringUtils.isBlank(newValue) && StringUtils.isBlank(oldValue)) ||
									newValue.equals(oldValue)) {
								crow.put(nc, oldCRow.get(oc));
							} else {
								crow.put(nc, query.markChanged);
							}
						}
					}
				}
				// A non-empty forced row replaces the flags for every schema column with their
				// string form, so it needs an entry for each column.
				if (forcedChanges != null && forcedChanges.size() > idx && forcedChanges.get(idx) != null && forcedChanges.get(idx).size() > 0) {
					for (int c = 0; c < schema.columns.size(); c++) {
						String colName = schema.columns.get(c).getName();
						Column col = cf.column(colName);
						crow.put(col, forcedChanges.get(idx).get(c).toString());
					}
				}
				dataOutput.emitRow(drow);
				changesOutput.emitRow(crow);
			}
			// Both writers are finished before the handler closes and before the dataset
			// definition is saved.
			dataOutput.lastRowEmitted();
			changesOutput.lastRowEmitted();
		}

		saveService.save(dataset.getProjectKey(), dataset.getName(), sds, user);
		res.versionTag = sds.versionTag;
		return res;
	}

	public EditableDatasetGetResult get(Dataset ds) throws Exception {
		EditableDatasetGetResult ret = new EditableDatasetGetResult();
		Schema schema = ds.getSchema();
		// The version tag is returned even when the schema is empty.
		ret.versionTag = ds.serialize().versionTag;

		// With no schema columns, only the version tag is returned.
		if (schema == null || schema.columns == null || schema.columns.size() == 0) {
			logger.warn("Dataset '" + ds.getFullName() + "' has an empty schema");
			return ret;
		}
		// The handler is built with an empty auth context.
		try (EditableDatasetHandler dsHandler = (EditableDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), ds)) {
			ret.data = dsHandler.getDataAsList();
			ret.humanModified = dsHandler.getChangesAsList();
			ret.schema = schema;

			FlowGraph flow = graphService.getProjectGraphUnsafe(ds.getProjectKey());
			FlowDataset flowDataset = flow.datasets.get(ds.getFullName());
			// Only the first predecessor is used, and it is cast to a recipe.
			if (flowDataset != null && flowDataset.getPredecessors().size() > 0) {
				FlowRecipe flowRecipe = (FlowRecipe) flowDataset.getPredecessors().get(0);
				if (flowRecipe != null) {
					SerializedRecipe recipe = flowRecipe.getModel();
					ret.creatingRecipe = new RecipeLink();
					ret.creatingRecipe.projectKey = recipe.projectKey;
					ret.creatingRecipe.name = recipe.name;
					ret.creatingRecipe.type = recipe.type;
					ret.creatingRecipe.params = recipe.params;
				}
			}
		}
		return ret;
	}

	static DKULogger logger = DKULogger.getLogger("dip.datasets.editable");
}
