/*
 * Base for processors that add INSEE figures to rows. It turns a column layout plus the enabled
 * categories into output columns, loads a comma-separated UTF-8 file into a map from each row's
 * first field to its values, and exposes that map to subclasses as dataMap. Subclasses call
 * loadExtractedCols in init, return a DataLoader from buildLoader, and then read dataMap and
 * extractedCols for each row.
 */
package com.daltetra.dip.shaker.processors.publicdata;

import com.daltetra.dip.DatasetDependency;
import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.text.Labelled;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public abstract class EnrichWithINSEEData extends SingleRowProcessor implements Processor, ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader> {

	public enum SourceDatasetVersion implements Labelled {
		INSEE_2009_2011("INSEE 2009-2011"),
		INSEE_JAN_2024("INSEE Jan 2024");

		public final String label;

		SourceDatasetVersion(String label) {
			this.label = label;
		}

		@Override
		public String getLabel() { return label; }
	}

	/**
	 * origIdx and col are set only on the copies made by loadExtractedCols; static layout entries
	 * keep 0 and null.
	 */
	public static class Col {
		int origIdx;
		Column col;
		public String name;
		public String category;
		Col(String n, String c) { name = n; category = c;}
	}

	protected List<Col> extractedCols = new ArrayList<>();

	/**
	 * Follows the same selection as loadExtractedCols but creates no columns. It walks the fields
	 * from last to first and keeps those whose category is listed and whose public boolean of that
	 * name on parameter is true. A matched category with no such field raises Error, and a null
	 * prefix yields names starting "null_".
	 */
	protected static List<String> computeExtractedColumnNames(Col[] fileCols, String[] categories, Object parameter, String prefix) {
		List<String> computedExtractedColumns = new ArrayList<>();
		for (int i = fileCols.length - 1; i >= 0; i--) {
			Col fileCol = fileCols[i];
			if (fileCol.category == null) continue;

			for (String category : categories) {
				try {
					if (fileCol.category.equals(category)) {
						if (parameter.getClass().getField(category).getBoolean(parameter)) {
							computedExtractedColumns.add(prefix + "_" + fileCol.name);
							break;
						}
					}
				} catch (Exception e) {
					throw new Error("Init failed", e);
				}
			}
		}

		return computedExtractedColumns;
	}

	/**
	 * Each output column is requested after inCol, and the walk runs from the last file field to
	 * the first, so the columnAfter calls and extractedCols both follow reverse file order.
	 */
	protected void loadExtractedCols(Col[] fileCols, String[] categories, Object parameter, String inCol, String prefix) {
		for (int i = fileCols.length - 1; i >= 0; i--) {
			Col fileCol = fileCols[i];
			if (fileCol.category == null) continue;

			for (String category : categories) {
				try {
					if (fileCol.category.equals(category)) {
						if (parameter.getClass().getField(category).getBoolean(parameter)) {
							Col eCol = new Col(fileCol.name, fileCol.category);
							eCol.origIdx = i;
							eCol.col = getColumnFactory().columnAfter(inCol, prefix + "_" + eCol.name, ProcessorRole.OUTPUT_COLUMN);
							extractedCols.add(eCol);
							break;
						}
					}
				} catch (Exception e) {
					throw new Error("Init failed", e);
				}
			}
		}
	}

	protected static class DataLoader implements SingleCopyAdditionalInputsLoader {

		private final File file;

		DataLoader(File file) {
			this.file = Preconditions.checkNotNull(file);
		}

		/**
		 * Filled by loadAdditionalInputs; a later row with the same first field replaces an
		 * earlier one.
		 */
		Map<String, String[] > localDataMap = new HashMap<>();

		@Override
		public Callable<Void> loadAdditionalInputs(AdditionalInputAccessor runner) throws Exception {

			// The whole file is parsed here, before the Callable is returned; the Callable itself
			// does no work.
			try (FileInputStream fis = new FileInputStream(file)) {
				RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(fis, "utf8"), ',');
				List<String> out = new ArrayList<>();
				while (parser.next(out)) {
					String data[] = new String[out.size()];
					for (int i = 0; i < out.size(); i++) {
						// Blank cells stay null in data, so readers treat null as missing; the map
						// key is still the raw first field, even when it is blank.
						if (StringUtils.isBlank(out.get(i))) continue;
						data[i] = out.get(i);
					}
					localDataMap.put(out.get(0), data);
				}
			}

			return new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					return null;
				}

			};
		}

	}

	protected Map<String, String[] > dataMap;

	@Override
	public void setAdditionalInputs(SingleCopyAdditionalInputsLoader loader) {
		// Keeps a reference to the loader's own map; a loader that is not a DataLoader fails here
		// with ClassCastException.
		dataMap = ((EnrichWithINSEEData.DataLoader) loader).localDataMap;
	}

	@Override
	public List<DatasetDependency> listDependencies() {
		return new ArrayList<DatasetDependency>();
	}
}
