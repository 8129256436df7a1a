package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;

import org.apache.log4j.Logger;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.Type;
import org.json.JSONArray;

/**
 * Converts a Pig-style Parquet list into a JSON array.
 * 
 * <pre>
 * {@code
 * <list-repetition> group <name> (LIST) {
 *   repeated group bag {
 *      <element-repetition> <element-type> array_element;
 *   }
 * }
 * }
 * </pre>
 * 
 * The repeated "bag" group is converted for each element.
 */
class PigArrayConverter extends GroupConverter {
	private static Logger logger = Logger.getLogger(PigArrayConverter.class);
	
	private final ParentValueContainer parent;
	private final Converter elementConverter;
	private JSONArray jsonArray;

	/**
	 * The element converter is built for the whole repeated bag group, not for array_element.
	 * Every value it reports is appended to the array currently being filled.
	 */
	public PigArrayConverter(ConverterFactory cf, Type parquetType, SchemaColumn sc, ParentValueContainer parent) {
        this.parent = parent;
        Type bagType = parquetType.asGroupType().getType(0);
		this.elementConverter = cf.createConverter(bagType, sc, new ParentValueContainer() {
			void add(Object value) {
				jsonArray.put(value);
			}
		});
	}

	@Override
	public Converter getConverter(int i) {
		return elementConverter; // same converter whatever the index
	}

	@Override
	public void start() {
		// A fresh array is created for each list value.
		jsonArray = new JSONArray();
	}

	@Override
	public void end() {
		// jsonArray is null here only if end runs without a matching start. In that case nothing
		// is passed up.
		if (jsonArray != null) {
			parent.add(jsonArray);
		}
		jsonArray = null;
	}
}
