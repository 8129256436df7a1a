/*
 * Reads a JSON stream token by token with Jackson and emits one row per top-level record. A record
 * is each element of a top-level array, or each value at the top of the stream, optionally
 * starting inside the element found at a configured root path. A list of StackElt entries mirrors
 * the parser's nesting, so each scalar gets a dotted column name built from field names and array
 * indexes. Subtrees that are too deep, and nested arrays unless FLATTEN applies, are rebuilt as
 * maps and lists by PreservedObject or PreservedArray and written as one JSON-text column when
 * they close. Parse errors become a coded error carrying the file, the JSON path and the position.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.JSONOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JSONFormatExtractor extends ArchiveCapableFormatExtractor {

	/**
	 * Chooses what happens to arrays below the record level: SKIP writes only a placeholder text
	 * per array, PRESERVE stores the array as one JSON column, and FLATTEN gives each scalar its
	 * own indexed column while depth allows.
	 */
	public enum NestedArraysHandling {
		SKIP, PRESERVE, FLATTEN;
	}

	/**
	 * Registers the format under type "json", builds both the extractor and the output formatter
	 * from the same JSONFormatConfig, and describes the user parameters.
	 */
	public static class JSONFormatMeta extends FormatMeta<JSONFormatExtractor, JSONFormatConfig> {
		@Override
		public String getType() {
			return "json";
		}

		@Override
		public Class<? extends FormatParams> paramsClass() {
			return JSONFormatConfig.class;
		}

		@Override
		public JSONFormatExtractor build(AuthCtx ctx, String projectKey, FormatParams params) {
			return new JSONFormatExtractor((JSONFormatConfig) params);
		}

		@Override
		public OutputFormatter buildFormatter(AuthCtx ctx, String projectKey, FormatParams params) {
			return new JSONOutputFormatter((JSONFormatConfig) params);
		}

		@Override
		public String getLabel() {
			return "JSON";
		}

		@Override
		public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
			// Columns are matched by name and may differ between rows, since each record yields
			// only the paths it contains.
			return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
		}

		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[] {
					ParamDesc.booleanP("extractFromSingleElement", "Extract from a root element"),
					ParamDesc.string("rootPath", "Root Element path").withMandatory(false).withCanBeEmpty(true),
					ParamDesc.intP("maxExpansionDepth", "Max expansion depth", "-1 = unlimited", -1),
					ParamDesc.advancedSelect("nestedArraysHandling", "Handling of nested arrays",
							"How should nested (ie, not top-level) arrays in the JSON be handled ?",
							new String[] { "SKIP", "PRESERVE", "FLATTEN" },
							new String[] { "Completely remove", "Preserve as a single column (subject to size limits)",
									"Flatten as multiple columns (recursively)" }),
					ParamDesc.intP("nestedArraysMaxElements", "Max elements for nested arrays"),
					ParamDesc.intP("nestedArraysMaxContentSize", "Max content size for preserved nested arrays",
							"This is an approximate limit on the size in chars of preserved nested arrays"),
					ParamDesc.booleanP("legacyNestedTyping", "Legacy typing in nested columns",
							"Previously, in columns that contained nested arrays or objects, all elements were typed as string. Enable this option to restore this legacy behavior"),
					FormatFactory.getStandardCompressionMethods()
			};
		}

	}

	public static final JSONFormatMeta META = new JSONFormatMeta();
	private JSONFormatConfig config;

	public JSONFormatExtractor(JSONFormatConfig config) {
		this.config = config;
	}


	/**
	 * One nesting level. Each JSON array takes two entries: a named non-array entry for its field,
	 * then an array entry whose arrayIndex starts at -1, so the first child sets it to 0. Objects
	 * and scalars take one named entry, whose name is null inside arrays and at record level.
	 */
	static class StackElt {
		StackElt(boolean isArray, String name) {
			this.isArray = isArray;
			this.name = name;
		}

		boolean isArray;
		int arrayIndex = -1;
		String name;
	}

	/**
	 * True when any enclosing array has reached nestedArraysMaxElements; with a limit of 3,
	 * elements at index 3 and beyond are dropped from flattened output.
	 */
	private boolean overflowsArray(List<StackElt> elts) {
		for (StackElt se : elts) {
			if (se.isArray && se.arrayIndex >= config.nestedArraysMaxElements) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins field names and array indexes with dots and skips unnamed non-array entries. For the
	 * record {"a":[{"b":1}]}, the stack at b is [null, "a", array index 0, null, "b"], giving
	 * "a.0.b".
	 */
	private static String buildPath(List<StackElt> elts) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (StackElt se : elts) {
			if (se.name != null) {
				if (i++ > 0) {
					sb.append(".");
				}
				sb.append(se.name);
			} else if (se.isArray) {
				if (i++ > 0) {
					sb.append(".");
				}
				sb.append(se.arrayIndex);
			}
		}
		return sb.toString();
	}

	/**
	 * Used only by the root-element search. StringUtils.join renders null names as empty text, so
	 * the unnamed root gives an empty first chunk and every joined path starts with a dot.
	 */
	private String stackPath(List<String> stack) {
		return StringUtils.join(stack, ".");
	}

	/**
	 * Base for rebuilding a cut-off subtree. key is its column name, and startupStackSize is the
	 * stack depth where the walk in add starts, so stored paths are relative to the subtree.
	 */
	static class PreservedThing {
		String key;
		int startupStackSize;

		/**
		 * Looks past offset for the next entry that is named or is an array, and returns a new map
		 * or list for it. A null result means the current entry is the leaf, so the caller stores
		 * the value itself. Unnamed object entries inside arrays are skipped.
		 */
		protected Object getNext(List<StackElt> elts, int offset) {
			for (; offset < elts.size() - 1; offset++) {
				if (elts.get(offset + 1).name != null) {
					return new HashMap<String, Object>();
				} else if (elts.get(offset + 1).isArray) {
					return new ArrayList<Object>();
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		protected void addToObjectCur(Map<String, Object> keys, StackElt se, List<StackElt> elts, int offset,
				Object value) {
			// An existing key is reused, so later values under the same path fill the container
			// made earlier, and a repeated scalar key keeps its first value.
			if (!keys.containsKey(se.name)) {
				Object next = getNext(elts, offset);
				if (next == null) {
					keys.put(se.name, value);
				} else {
					keys.put(se.name, next);
				}
			}
		}

		@SuppressWarnings("unchecked")
		protected void addToArrayCur(List<Object> list, StackElt se, List<StackElt> elts, int offset, Object value) {
			// Pads the list up to arrayIndex. Indexes grow by one per child, so normally one slot
			// is added for each new child.
			while (list.size() <= se.arrayIndex) {
				Object next = getNext(elts, offset);
				if (next == null) {
					list.add(value);
				} else {
					list.add(next);
				}
			}
		}
	}

	/**
	 * The root is a map because startupStackSize points just past the named entry of the deep
	 * object, so the walk starts with that object's fields.
	 */
	static class PreservedObject extends PreservedThing {
		Map<String, Object> root = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		public void add(List<StackElt> elts, Object value) {
			Object cur = root;
			for (int offset = startupStackSize; offset < elts.size(); offset++) {
				StackElt se = elts.get(offset);
				if (se.name != null) {
					Map<String, Object> keys = (Map<String, Object>) cur;
					addToObjectCur(keys, se, elts, offset, value);
					cur = keys.get(se.name);
				} else if (se.isArray) {
					List<Object> list = (List<Object>) cur;
					addToArrayCur(list, se, elts, offset, value);
					cur = list.get(se.arrayIndex);
				}
			}
		}

		public String getRepr() {
			return JSON.json(root);
		}
	}

	/**
	 * The root is a list because startupStackSize is taken before the array entry is pushed, so
	 * the walk starts at that entry. The overflow flags become _TRUNCATED columns when the array
	 * closes.
	 */
	class PreservedArray extends PreservedThing {
		List<Object> root = new ArrayList<Object>();
		boolean overflowedElts;
		boolean overflowedSize;
		long totalSize;

		public String getRepr() {
			if (config.nestedArraysHandling == NestedArraysHandling.SKIP)
				return "Nested array skipped";
			else
				return JSON.json(root);
		}

		@SuppressWarnings("unchecked")
		public void add(List<StackElt> elts, Object value) {
			// Limits are checked before the value is stored. Once the outer list holds more than
			// nestedArraysMaxElements entries, or the counted text reaches
			// nestedArraysMaxContentSize, further values are dropped and the matching flag is set.
			if (config.nestedArraysHandling == NestedArraysHandling.SKIP) {
				return;
			} else if (root.size() > config.nestedArraysMaxElements) {
				overflowedElts = true;
				return;
			} else if (totalSize >= config.nestedArraysMaxContentSize) {
				overflowedSize = true;
				return;
			}
			// Only leaf text lengths are counted, not brackets, quotes or keys, which is why the
			// size limit is approximate.
			totalSize += value == null ? 0 : value.toString().length();
			Object cur = root;
			for (int offset = startupStackSize; offset < elts.size(); offset++) {
				StackElt se = elts.get(offset);
				if (se.name != null) {
					Map<String, Object> keys = (Map<String, Object>) cur;
					addToObjectCur(keys, se, elts, offset, value);
					cur = keys.get(se.name);
				} else if (se.isArray) {
					List<Object> list = (List<Object>) cur;
					while (list.size() <= se.arrayIndex) {
						// The element cap here applies only to the outermost list; deeper lists
						// are bounded only by the size limit.
						if (list == root && list.size() >= config.nestedArraysMaxElements) {
							overflowedElts = true;
							return;
						}
						Object next = getNext(elts, offset);
						if (next == null) {
							list.add(value);
						} else {
							list.add(next);
						}
					}
					cur = list.get(se.arrayIndex);
				}
			}
		}
	}

	/**
	 * Counts only non-array entries, so an array adds one level through its named entry. A
	 * negative maxExpansionDepth disables the check. With a maximum of 1, a record's root object
	 * has depth 1 and passes, while a field object has depth 2 and exceeds it.
	 */
	private boolean depthExceeded(List<StackElt> stack) {
		int realDepth = 0;
		for (StackElt se : stack) {
			if (se.isArray)
				continue;
			realDepth++;
		}
		return config.maxExpansionDepth >= 0 && realDepth > config.maxExpansionDepth;
	}

	@Override
	protected boolean doExtractStream(InputStreamWithContextInfo inputStream, ProcessorOutput out, ColumnFactory columnFactory,
			RowFactory rowFactory, ArchiveCapableObserver observer) throws Exception {
		try {
			InputStream is = inputStream.getInputStream();
			JsonFactory factory = new JsonFactory();
			JsonParser parser = factory.createParser(is);
			int nlines = 0;

			// Root-element extraction cannot proceed without a path to search for.
			if (config.extractFromSingleElement && StringUtils.isBlank(config.rootPath)) {
				throw ErrorContext.iae("Please select path to root element (in the form: key.subkey.subsubkey)");
			}

			String rootPathToUse = config.rootPath;
			// Skips tokens until the container whose chain of names equals the root path opens.
			// Field tokens are skipped because getCurrentName on the following start token already
			// gives the field name. With rootPath "a.b", the stack [null, "a", "b"] joins to
			// ".a.b". The main loop then starts inside that container.
			if (config.extractFromSingleElement) {
				rootPathToUse = "." + config.rootPath;

				// Dont use normal stack since we directly skip token here
				JsonToken tok;
				boolean eof = false;
				boolean found = false;
				List<String> chunksStack = new ArrayList<>();
				while (true) {
					tok = parser.nextToken();
					if (tok == null) {
						eof = true;
						break;
					}
					if (tok == JsonToken.FIELD_NAME) {
						continue;
					}

					switch (tok) {
					case START_ARRAY:
					case START_OBJECT:
						chunksStack.add(parser.getCurrentName());
						if (stackPath(chunksStack).equals(rootPathToUse)) {
							found = true;
							break;
						} else {
							continue;
						}
					case END_ARRAY:
					case END_OBJECT:
						chunksStack.remove(chunksStack.size() - 1);
						continue;
					default:
						continue;
					}
					break;
				}
				// A root element that is never found ends extraction with no rows and a false
				// result.
				if (!found || eof) {
					return false;
				}
			}

			List<StackElt> stack = new ArrayList<StackElt>();
			PreservedArray currentPreservedArray = null;
			PreservedObject currentPreservedObject = null;
			int currentPreserveDepth = 0;
			Row currentRow = rowFactory.row();

			// A stream whose first token opens an array is read as an array of records. That
			// bracket gets no stack entry, so each element closes back to an empty stack and
			// becomes one row.
			boolean isFirstToken = true;
			boolean isJSONArrayFile = false;
			long readRows = 0;
			int colIdx = 0;
			List<Column> columns = new ArrayList<>();
			while (true) {
				JsonToken tok = parser.nextToken();
				if (tok == null)
					break;

				if (tok == JsonToken.FIELD_NAME) {
					isFirstToken = false;
					continue;
				}
				else if (tok == JsonToken.START_ARRAY && isFirstToken) {
					isFirstToken = false;
					isJSONArrayFile = true;
					continue;
				} else {
					isFirstToken = false;
				}
				String curName = parser.getCurrentName();

				switch (tok) {

				// The parent first counts the array as a child, and then the named entry is
				// pushed. With FLATTEN and depth allowed, the array only deepens a preserved
				// subtree that is already open. Otherwise a new PreservedArray starts unless a
				// subtree is already open, and nested starts only raise currentPreserveDepth.
				case START_ARRAY: {
					if (stack.size() > 0) {
						StackElt stackTop = stack.get(stack.size() - 1);
						if (stackTop.isArray) {
							stackTop.arrayIndex++;
						}
					}
					stack.add(new StackElt(false, curName));
					if (!depthExceeded(stack) && config.nestedArraysHandling == NestedArraysHandling.FLATTEN) {
						if (currentPreserveDepth > 0) {
							currentPreserveDepth++;
						}
					} else {
						if (currentPreserveDepth == 0) {
							currentPreservedArray = new PreservedArray();
							currentPreservedArray.key = buildPath(stack);
							currentPreservedArray.startupStackSize = stack.size();
						}
						currentPreserveDepth++;
					}
					stack.add(new StackElt(true, null));
					break;
				}

				case START_OBJECT: {
					if (stack.size() > 0) {
						StackElt stackTop = stack.get(stack.size() - 1);
						if (stackTop.isArray) {
							stackTop.arrayIndex++;
						}
					}
					stack.add(new StackElt(false, curName));
					// An object beyond maxExpansionDepth starts a PreservedObject keyed by its
					// path, or by "object" when the path is empty, as for a record root when the
					// maximum is 0. Inside an open subtree, the object only deepens it.
					if (depthExceeded(stack)) {
						if (currentPreserveDepth == 0) {
							currentPreservedObject = new PreservedObject();
							currentPreservedObject.key = buildPath(stack);
							if (StringUtils.isBlank(currentPreservedObject.key)) {
								currentPreservedObject.key = "object";
							}
							currentPreservedObject.startupStackSize = stack.size();
						}
						currentPreserveDepth++;
					} else if (currentPreserveDepth > 0) {
						currentPreserveDepth++;
					}
					break;
				}

				case END_ARRAY: {
					// Fewer than two entries means this closes either the bracket skipped at the
					// start or the root-element array, so extraction ends here without waiting for
					// end of stream.
					if (stack.size() < 2) {
						assert rootPathToUse != null || isJSONArrayFile;
						observer.onEnd(nlines);
						return true;
					}
					// The array entry is popped first and the named entry only after the preserved
					// array is written, matching the two pushes made at START_ARRAY.
					stack.remove(stack.size() - 1);
					if (currentPreserveDepth > 0) {
						currentPreserveDepth--;
						if (currentPreserveDepth == 0) {
							assert currentPreservedArray != null;
							if (currentPreservedArray.overflowedElts) {
								currentRow.put(
										columnFactory.column(currentPreservedArray.key + "_TRUNCATED"),
										"Yes (too many elements)");
							}
							if (currentPreservedArray.overflowedSize) {
								currentRow.put(
										columnFactory.column(currentPreservedArray.key + "_TRUNCATED"),
										"Yes (too large)");
							}
							currentRow.put(columnFactory.column(currentPreservedArray.key),
									currentPreservedArray.getRepr());
							currentPreservedArray = null;
						}
					}

					stack.remove(stack.size() - 1);

					break;
				}

				case END_OBJECT: {
					// An empty stack at an object end means the root-element object itself has
					// closed.
					if (stack.size() == 0) {
						assert rootPathToUse != null;
						observer.onEnd(nlines);
						return true;
					}

					stack.remove(stack.size() - 1);
					if (currentPreserveDepth > 0) {
						currentPreserveDepth--;
						if (currentPreserveDepth == 0) {
							assert currentPreservedObject != null;
							currentRow.put(columnFactory.column(currentPreservedObject.key),
									currentPreservedObject.getRepr());
							currentPreservedObject = null;
						}
					}

					break;
				}

				case VALUE_FALSE:
				case VALUE_TRUE:
				case VALUE_NULL:
				case VALUE_NUMBER_FLOAT:
				case VALUE_NUMBER_INT:
				case VALUE_STRING: {
					Object value;
					// Legacy typing keeps every value as its token text. Otherwise booleans,
					// doubles and integers are kept with their types, using longs, or BigInteger
					// for integers too large for a long, so preserved JSON keeps those types. Flat
					// columns still receive toString text.
					if (config.legacyNestedTyping) {
						value = parser.getText();
					} else { // new typing logic
						if (tok == JsonToken.VALUE_FALSE || tok == JsonToken.VALUE_TRUE) {
							value = parser.getBooleanValue();
						} else if (tok == JsonToken.VALUE_NUMBER_INT) {
							value = parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER
									? parser.getBigIntegerValue() : parser.getLongValue();
						} else if (tok == JsonToken.VALUE_NUMBER_FLOAT) {
							value = parser.getDoubleValue();
						} else {
							value = parser.getText();
						}
					}
					boolean isNullValue = (tok == JsonToken.VALUE_NULL);
					if (stack.size() > 0) {
						StackElt stackTop = stack.get(stack.size() - 1);
						if (stackTop.isArray) {
							stackTop.arrayIndex++;
						}
					}
					// The value gets a temporary named entry so that path building and the
					// preserved walk see its field name; the entry is popped after use.
					stack.add(new StackElt(false, curName));
					// Inside a subtree, exactly one of the two preserved holders is open, and the
					// value goes into it.
					if (currentPreserveDepth > 0) {
						if (currentPreservedArray != null) {
							assert currentPreservedObject == null;
							currentPreservedArray.add(stack,  isNullValue ? null : value);
						} else {
							assert currentPreservedObject != null;
							assert currentPreservedArray == null;
							currentPreservedObject.add(stack, isNullValue ? null : value);
						}
					} else if (!overflowsArray(stack)) {

						// With headerRow, the first record's values become column names in order.
						// Later records' values are placed by position through colIdx, and their
						// paths are ignored. Without headerRow, the dotted path names the column.
						if (config.headerRow) {
							if (readRows == 0) { // escape first line in order to create headers name.
								columns.add(columnFactory.column(String.valueOf(value)));
							} else {
								currentRow.put(columns.get(colIdx++),
										isNullValue ? "" : value.toString());
							}
						}else {
							String path = buildPath(stack);
							currentRow.put(columnFactory.column(path), isNullValue ? "" : value.toString());
						}
					}
					stack.remove(stack.size() - 1);

					break;
				}

				default:
				}

				// An empty stack after a token means a record has just finished. The header record
				// is counted in readRows but never emitted. The limit is checked before each
				// emission, and sourceRecord is 1-based.
				if (stack.size() == 0) {
					++readRows;
					if (!config.headerRow || readRows > 1) { // If there is header row, we should escape first row
						if (!observer.checkLimit(nlines))
							return false;
						if (inputStream != null) {
							inputStream.fillRowContext(currentRow.getRowContext());
							currentRow.getRowContext().sourceRecord = nlines + 1;
						}
						out.emitRow(currentRow);

						nlines++;
						// Progress is reported after every 500 emitted rows.
						if (nlines % 500 == 0) {
							observer.onInterval(nlines);
						}
					}
					colIdx = 0;

					currentRow = rowFactory.row();
				}
			}

			// Reached at end of stream when no closing bracket ended extraction first, as with a
			// plain sequence of top-level objects.
			observer.onEnd(nlines);
			return true;
		} catch (JsonProcessingException e) {
			String message = computeUserFriendlyJsonExceptionMessage(inputStream, e);
			logger.debug(message, e);
			throw new CodedIOException(DatasetCodes.ERR_DATASET_INVALID_JSON, message);
		}
	}

	private String computeUserFriendlyJsonExceptionMessage(InputStreamWithContextInfo input, JsonProcessingException cause) {
		String source = input.getPathWithinProvider();
		if (StringUtils.isBlank(source)) {
			source = input.getFilename();
		}
		StringBuilder message = new StringBuilder("Could not process JSON");
		if (StringUtils.isNotBlank(source)) {
			message.append(" in file '").append(source).append("'");
		}
		getJsonPath(cause).ifPresent(jsonPath -> message.append(" while parsing path '").append(jsonPath).append("'"));
		JsonLocation location = cause.getLocation();
		if (location != null) {
			if (location.getLineNr() > 0) {
				message.append(" at line ").append(location.getLineNr());
				if (location.getColumnNr() > 0) {
					message.append(", column ").append(location.getColumnNr());
				}
			} else if (location.getColumnNr() > 0) {
				message.append(" at column ").append(location.getColumnNr());
			}
		}
		if (StringUtils.isNotBlank(cause.getOriginalMessage())) {
			message.append(". ").append(cause.getOriginalMessage());
		}
		return message.toString();
	}

	/**
	 * Takes the parent of the parser's current context, which is the enclosing context at the
	 * failure, and renders it as a JSON Pointer. A processor that is not a parser, or an empty
	 * pointer, gives no path.
	 */
	private Optional<String> getJsonPath(JsonProcessingException cause) {
		return Optional.ofNullable(cause.getProcessor())
				.filter(JsonParser.class::isInstance)
				.map(JsonParser.class::cast)
				.map(JsonParser::getParsingContext)
				.map(JsonStreamContext::getParent)
				.map(context -> context.pathAsPointer().toString())
				.filter(StringUtils::isNotBlank);
	}

	private static final Logger logger = Logger.getLogger("dku.format.json");
}
