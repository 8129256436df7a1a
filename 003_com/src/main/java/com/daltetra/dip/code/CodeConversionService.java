/*
 * Converts between Jupyter notebook JSON in nbformat 4 and one recipe script in which each cell
 * starts with a separator line: the comment prefix, a fixed marker and the CellType name. init
 * stores the recipe type, comment prefix and separator in fields that every helper reads, so each
 * public method is synchronized and calls init before doing anything else. notebookToNewRecipe
 * adds a generated cell of output-writing code and then delegates to notebookToRecipe.
 * recipeToNotebook splits the script back into cells at the separators. Non-code cells are written
 * as commented lines, and the prefix is removed again on the way back.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.code.julia.JuliaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeConversionService {
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private ManagedFolderDAO managedFolderDAO;
	
	/**
	 * The full separator is the comment prefix, then this marker, then a CellType name; for a
	 * Python recipe a code cell starts with "# " + this marker + "CODE".
	 */
	private static final String NOTEBOOK_CELL = "-------------------------------------------------------------------------------- NOTEBOOK-CELL: ";
	private static final String PYTHON_MAGIC_CELL_CODE = "%pylab inline";
	/**
	 * Replaces a first line that is exactly "%pylab inline". On the way back, a CODE_MAGIC_CELL is
	 * restored to that single line and this body is dropped.
	 */
	private static final String PYTHON_MAGIC_CELL_REMPLACEMENT = "# Automatically replaced inline charts by \"no-op\" charts\n# %pylab inline\nimport matplotlib\nmatplotlib.use(\"Agg\")";
	private static final String COMMENT_OUTPUTS = "Recipe outputs";
	private static final String PYTHON_MAGIC_LINE_LOAD_ASSISTANT = "%load_ext";
	private static final String PYTHON_MAGIC_LINE_CODE_ASSISTANT = "%ai";
	private static final String PYTHON_MAGIC_CELL_CODE_ASSISTANT = "%%ai";
	private static final String PYTHON_MAGIC_CELL_AIEXPLAIN = "%%aiexplain";

	
	/**
	 * Per-call state written by init; because the service instance is shared, these fields are
	 * only safe to read inside the synchronized public methods.
	 */
	private String recipeType;
	private String commentLinePrefix;
	private String cellSeparator;
	
	/**
	 * natural marks types that can come from a real notebook cell; code is the nbformat cell_type
	 * string that is written to and read from JSON.
	 */
	public static enum CellType {
		CODE(true, "code"),
		// When converting Notebook to new Recipe, we sometimes insert blocks of code for convenience.
		// Inserted blocks are not marked 'natural' (actual cell in the notebook)
		CODE_MAGIC_CELL(false, "code"),
		CODE_ASSISTANT_MAGIC_CELL(false, "code"),
		RAW(true, "raw"),
		MARKDOWN(true, "markdown");
		
		private boolean natural;
		private String code;
		private CellType(boolean natural, String code) {
			this.natural = natural;
			this.code = code;
		}

		/**
		 * Only natural types match, so "code" always resolves to CODE and never to the magic
		 * types; any other string, such as "heading", throws.
		 */
		public static CellType forCode(String code) {
			for(CellType cm: CellType.values()) {
				if(cm.natural && cm.code.equals(code)) return cm;
			}
			throw ErrorContext.iae("CodeMode not found: " + code);
		}
	};
	
	/**
	 * Python, PySpark, R, SparkR and Julia use "# " and Spark Scala uses "// "; any other type
	 * throws, which leaves the previous call's fields in place.
	 */
	private void init(String recipeType) {
		this.recipeType = recipeType;
		
		if (PythonRecipeMeta.META.getType().equals(recipeType)
		 || PySparkRecipeMeta.META.getType().equals(recipeType)
		 || RRecipeMeta.META.getType().equals(recipeType)
		 || SparkRRecipeMeta.META.getType().equals(recipeType) 
		 || JuliaRecipeMeta.META.getType().equals(recipeType)) {
			commentLinePrefix = "# ";
		} else if (SparkScalaRecipeMeta.META.getType().equals(recipeType)) {
			commentLinePrefix = "// ";
		} else {
			throw ErrorContext.iae("Unkown recipe type: " + recipeType);
		}
		cellSeparator = commentLinePrefix + NOTEBOOK_CELL; 
	}
	
	/**
	 * Mutates the given notebook by appending the generated cell to its "cells" array, which must
	 * already exist here. Only outputs in the "main" role are used, and no cell is added when none
	 * of them is a known dataset or managed folder.
	 */
	public synchronized String notebookToNewRecipe(String recipeType, JsonObject notebook, SerializedRecipe sr) throws IOException {
		init(recipeType);
		
		List<String> outputSourceLines = new ArrayList<>();
		List<SerializedRecipe.RecipeOutput> outputs = sr.getOutputsForRole("main");
		for (SerializedRecipe.RecipeOutput output: outputs) {
			outputSourceLines.addAll(getOutputSourceLines(sr.getProjectKey(), output));
		}
		
		if (!outputSourceLines.isEmpty()) {
			JsonArray source = new JsonArray();
			// The heading line has no trailing newline, unlike the generated lines below;
			// notebookToRecipeCell strips line ends anyway.
			source.add(new JsonPrimitive(commentLinePrefix + COMMENT_OUTPUTS));
			for (String s: outputSourceLines) {
				source.add(new JsonPrimitive(s + "\n"));
			}
			JsonObject cell = new JsonObject();
			cell.addProperty("cell_type", "code");
			cell.add("metadata", new JsonObject());
			cell.add("outputs", new JsonArray());
			cell.addProperty("execution_count", 0);
			cell.add("source", source);
			
			JsonArray cells = notebook.get("cells").getAsJsonArray();
			cells.add(cell);
		}
		
		return notebookToRecipe(recipeType, notebook);
	}
	
	/**
	 * Looks up the output location both as a dataset and as a managed folder; a dataset takes
	 * priority, and if neither is found the list stays empty. For example, the Python recipe with
	 * ref "Sales-EU" gives sales_eu = daltetra.Dataset("Sales-EU").
	 */
	private List<String> getOutputSourceLines(String projectKey, SerializedRecipe.RecipeOutput output) throws IOException {
		List<String> outputSourceLines = new ArrayList<>();
		
		SerializedDataset ds = datasetsDAO.getOrNullUnsafe(output.getLoc(projectKey));
		ManagedFolder mf = managedFolderDAO.getOrNullUnsafe(output.getLoc(projectKey));
		String dsName = output.ref;
		String cleanedDsName = cleanupVariable(dsName);
		
		if(PythonRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add(cleanedDsName + " = daltetra.Dataset(\"" + dsName + "\")");
				outputSourceLines.add(cleanedDsName + ".write_with_schema(pandas_dataframe)");
			} else if (mf != null) {
				outputSourceLines.add(cleanedDsName + " = daltetra.Folder(\"" + dsName + "\")");
				outputSourceLines.add(cleanedDsName + "_info = " + cleanedDsName + ".get_info()");
			}
		} else if(PySparkRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add(cleanedDsName + " = daltetra.Dataset(\"" + dsName + "\")");
				outputSourceLines.add("dkuspark.write_with_schema(" + cleanedDsName + ", spark_dataframe)");
			} else if (mf != null) {
				outputSourceLines.add(cleanedDsName + " = daltetra.Folder(\"" + dsName + "\")");
				outputSourceLines.add(cleanedDsName + "_info = " + cleanedDsName + ".get_info()");
			}
		} else if(JuliaRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add(cleanedDsName + " = Daltetra.DSSDataset(\"" + dsName + "\")");
				outputSourceLines.add("Daltetra.write_with_schema(" + cleanedDsName + ", julia_dataframe)");
			} else if (mf != null) {
				outputSourceLines.add(cleanedDsName + " = Daltetra.DSSFolder(\"" + dsName + "\")");
				outputSourceLines.add(cleanedDsName + "_info = Daltetra.get_settings(" + cleanedDsName + ")");
			}
		} else if(RRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add("dkuWriteDataset(" + cleanedDsName + ",\"" + dsName + "\")");
			} else if (mf != null) {
				// R and SparkR name the variable after the folder's name, not the output ref.
				outputSourceLines.add(cleanupVariable(mf.name) + " <- dkuManagedFolderPath(\"" + dsName + "\")");
			}
		} else if(SparkRRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add("dkuSparkWriteDataset(" + cleanedDsName + ",\"" + dsName + "\")");
			} else if (mf != null) {
				outputSourceLines.add(cleanupVariable(mf.name) + " <- dkuManagedFolderPath(\"" + dsName + "\")");
			}
		} else if(SparkScalaRecipeMeta.META.getType().equals(recipeType)) {
			if(ds != null) {
				outputSourceLines.add("dkuContext.save(\"" + dsName + "\", someSparkDataFrame)");
			} else if (mf != null) {
				// The project key is passed as a second argument only when the folder belongs to a
				// different project than the recipe.
				outputSourceLines.add("val " + cleanupVariable(mf.name) + " = dkuContext.getManagedFolderRoot(\"" + mf.id + (projectKey.equals(mf.projectKey) ? "" : "\", \"" + mf.projectKey) + "\")");
			}
		} else {
			throw ErrorContext.iae("Unkown recipe type: " + recipeType);
		}
		
		return outputSourceLines;
	}

	/**
	 * A notebook without "cells" gives an empty string. Cells for which notebookToRecipeCell
	 * returns null are skipped, and kept cells are separated by one blank line.
	 */
	public synchronized String notebookToRecipe(String recipeType, JsonObject notebook) {
		init(recipeType);
		StringBuilder recipeCode = new StringBuilder();
		JsonArray cells = notebook.has("cells") ? notebook.get("cells").getAsJsonArray() : new JsonArray();
		
		Iterator<JsonElement> cellsIt  = cells.iterator();
		boolean firstCell = true;
		while(cellsIt.hasNext()) {
			JsonObject cell = cellsIt.next().getAsJsonObject();
			String cellStr = notebookToRecipeCell(cell);
			if(cellStr != null) {
				if(!firstCell) recipeCode.append("\n\n");
				recipeCode.append(cellStr);
				if(firstCell) firstCell = false;
			}
		}
		return recipeCode.toString();
	}

	private String notebookToRecipeCell(JsonObject inputCell) {
		// A missing "source" gives an empty cell, and a missing "cell_type" is read as "code".
		JsonObject cell = inputCell != null ? inputCell : new JsonObject();
		JsonArray sourceLines;
		if(cell.has("source")) {
			if(cell.get("source").isJsonArray()) sourceLines = cell.get("source").getAsJsonArray();
			else {
				sourceLines = new JsonArray();
				// Some notebooks store source as one string; it is wrapped so that the rest of the
				// method always works on an array.
				sourceLines.add(cell.get("source").getAsString());
			}
		} else {
			sourceLines = new JsonArray();
		}
		
		CellType cellType = CellType.forCode(cell.has("cell_type") ? cell.get("cell_type").getAsString() : "code");
		
		boolean pythonRecipe = PythonRecipeMeta.META.getType().equals(recipeType) || PySparkRecipeMeta.META.getType().equals(recipeType);
		
		// Only the first line of a non-empty Python or PySpark CODE cell is checked for magics.
		if(pythonRecipe && cellType == CellType.CODE && !sourceLines.isEmpty()) {
			String line = sourceLines.get(0).getAsString();
			// The comparison is exact, so a first line that still carries its trailing "\n" does
			// not match.
			if(PYTHON_MAGIC_CELL_CODE.equals(line)) {
				// Replace by non-interactive matplotlib mngt in ipython shell.
				return cellSeparator + CellType.CODE_MAGIC_CELL.name() + "\n" + PYTHON_MAGIC_CELL_REMPLACEMENT;
			} else if (line.startsWith(PYTHON_MAGIC_CELL_AIEXPLAIN)) {
				// Checked before the "%%ai" test because "%%aiexplain" also starts with "%%ai";
				// the line is turned into a Python comment instead. When source was an array, this
				// edits the caller's cell JSON.
				sourceLines.set(0, JSON.toJsonElement("#" + line));
			} else if (line.startsWith(PYTHON_MAGIC_LINE_LOAD_ASSISTANT) || line.startsWith(PYTHON_MAGIC_LINE_CODE_ASSISTANT) || line.startsWith(PYTHON_MAGIC_CELL_CODE_ASSISTANT)) {
				// The cell is no longer CODE, so the loop below comments every line and
				// recipeToNotebookCell strips the prefix on the way back.
				cellType = CellType.CODE_ASSISTANT_MAGIC_CELL;
			}
		}
		// Leading and trailing blank lines are dropped so that the output has no padding inside a
		// cell.
		while(sourceLines.size() > 0 && StringUtils.isBlank(sourceLines.get(0).getAsString())) {
			sourceLines.remove(0);
		}
		while(sourceLines.size() > 0 && StringUtils.isBlank(sourceLines.get(sourceLines.size()-1).getAsString())) {
			sourceLines.remove(sourceLines.size()-1);
		}
		
		boolean hasContent = false;
		
		Iterator<JsonElement> sourceLinesIt = sourceLines.iterator();
		StringBuilder sourceLinesStr = new StringBuilder();
		while(sourceLinesIt.hasNext()) {
			sourceLinesStr.append('\n');
			// Notebook lines usually end in "\n"; stripEnd removes it with any trailing
			// whitespace, and the '\n' appended above puts the line break back in front of each
			// line.
			String line = StringUtils.stripEnd(sourceLinesIt.next().getAsString(), null);
			if(cellType != CellType.CODE) { 
				sourceLinesStr.append(commentLinePrefix);
				// Newlines embedded inside one source element also get the prefix, so every
				// physical line of a non-code cell stays commented.
				line = line.replace("\n", "\n" + commentLinePrefix);
			}
			if(StringUtils.isNotBlank(line)) hasContent = true;
			sourceLinesStr.append(line);
		}
		
		// Returns null when every line is blank. Example: markdown ["Title\n","text"] becomes the
		// MARKDOWN separator, then "# Title" and "# text" on separate lines.
		return hasContent ? cellSeparator + cellType.name() + sourceLinesStr.toString() : null;
	}

	/**
	 * Always builds nbformat 4.0; metadata is used as given, and null becomes an empty object. Any
	 * lines before the first separator form a CODE cell. Reading a StringReader is not expected to
	 * fail, but if it does, the cells gathered so far are kept and a warning is logged.
	 */
	public synchronized JsonObject recipeToNotebook(String recipeType, String recipeCode, JsonObject metadata) {
		init(recipeType);
		JsonObject notebook = new JsonObject();
		
		notebook.addProperty("nbformat", 4);
		notebook.addProperty("nbformat_minor", 0);
		notebook.add("metadata", metadata != null ? metadata : new JsonObject());
		
		JsonArray cells = new JsonArray();
		try {
			BufferedReader bufReader = new BufferedReader(new StringReader(recipeCode));
			String line;
			List<String> curSourceLines = new ArrayList<>();
			CellType curCellType = CellType.CODE;
			
			while((line = bufReader.readLine()) != null) {
				// Lines must start with the exact separator text, prefix included. The name is
				// parsed with valueOf, not forCode, so magic types round-trip; an unknown name
				// falls back to CODE with a warning.
				if(line.startsWith(cellSeparator)) {
					checkAndAddCell(cells, curCellType, curSourceLines);
					String cellTypeStr= line.substring(cellSeparator.length());
					try {
						curCellType = CellType.valueOf(cellTypeStr);
					} catch (IllegalArgumentException e) {
						logger.warn("Unkown cell type: "+cellTypeStr, e);
						curCellType = CellType.CODE;
					}
					curSourceLines = new ArrayList<>();
				} else {
					// Code-family cells keep every line. In a raw or markdown cell, a line without
					// the comment prefix closes that cell and starts a new CODE cell, so code
					// written after a comment block without a separator is not lost.
					if("code".equals(curCellType.code) || line.startsWith(commentLinePrefix)) {
						curSourceLines.add(line);
					} else {
						checkAndAddCell(cells, curCellType, curSourceLines);
						curCellType = CellType.CODE;
						curSourceLines = Lists.newArrayList(line);
					}
				}
			}
			// Flushes the last cell, because no separator follows it.
			checkAndAddCell(cells, curCellType, curSourceLines);
		} catch (IOException e) {
			logger.warn("Cannot read recipe code: "+recipeCode, e);
		}
		notebook.add("cells", cells);
		return notebook;
	}

	/**
	 * Empty line lists are skipped, and so are cells that recipeToNotebookCell turns into null
	 * because all their lines are blank.
	 */
	private void checkAndAddCell(JsonArray cells, CellType cellType, List<String> sourceLines) {
		if (!sourceLines.isEmpty()) {
			JsonObject cell = recipeToNotebookCell(cellType, sourceLines);
			if (cell != null) cells.add(cell);
		}
	}
	
	/**
	 * Code-family cells get empty outputs and execution_count 0. Blank edge lines are trimmed, and
	 * a cell with nothing left becomes null. For non-CODE cells the comment prefix is removed from
	 * each line.
	 */
	private JsonObject recipeToNotebookCell(CellType cellType, List<String> sourceLinesStr) {
		JsonObject cell = new JsonObject();
		cell.addProperty("cell_type", cellType.code);
		cell.add("metadata", new JsonObject());
		if("code".equals(cellType.code)){
			cell.add("outputs", new JsonArray());
			cell.addProperty("execution_count", 0);
		}
		if (cellType == CellType.CODE_MAGIC_CELL) {
			JsonArray sourceLines = new JsonArray();
			sourceLines.add(new JsonPrimitive(PYTHON_MAGIC_CELL_CODE));
			cell.add("source", sourceLines);			
		} else {
			while(!sourceLinesStr.isEmpty() && isEmptyLine(cellType, sourceLinesStr.get(0))) sourceLinesStr.remove(0);
			while(!sourceLinesStr.isEmpty() && isEmptyLine(cellType, sourceLinesStr.get(sourceLinesStr.size()-1))) sourceLinesStr.remove(sourceLinesStr.size() - 1);
			if(sourceLinesStr.isEmpty()) {
				cell = null;
			} else {
				JsonArray sourceLines = new JsonArray();
				for(int i = 0; i < sourceLinesStr.size(); i++) {
					String sLine = sourceLinesStr.get(i);
					if(cellType != CellType.CODE && sLine.startsWith(commentLinePrefix)) {
						sLine = sLine.substring(commentLinePrefix.length());
					}
					// Every line but the last ends in "\n", as nbformat expects; for example, "#
					// a" and "# b" in a markdown cell become ["a\n","b"].
					sLine = StringUtils.stripEnd(sLine, null) + (i < sourceLinesStr.size()-1 ? "\n" : "");  
					sourceLines.add(new JsonPrimitive(sLine));
				}
				cell.add("source", sourceLines);
			}
		}
		return cell;
	}
	
	/**
	 * For non-CODE cells, a line that is only the prefix, such as "# ", counts as blank, because
	 * notebookToRecipeCell writes empty markdown lines that way.
	 */
	private boolean isEmptyLine(CellType cellType, String sourceLine) {
		return StringUtils.isBlank(sourceLine)
		 || (cellType != CellType.CODE && commentLinePrefix.equals(sourceLine));
	}

	/**
	 * Lower-cases the name and replaces each character outside a-z and 0-9 with "_"; for example,
	 * "Sales-EU.v2" becomes "sales_eu_v2". Different names can map to the same variable.
	 */
	private String cleanupVariable(String var) {
		return var.toLowerCase().replaceAll("[^a-z0-9]", "_");
	}
	
	private final static DKULogger logger = DKULogger.getLogger("dku.jupyter.codeconversion");
}
