/*
 * Parses an Elasticsearch-style JSON index schema into Lucene analyzers and per-type field
 * mappings, then uses them to write documents with facet values to a Lucene index. The full
 * constructor runs in a fixed order: analyzers from the analysis settings, field mappings from
 * each type's properties, derived per-type and condensed lookup maps, a check that each field path
 * has one analyzer, then facet and JSON-field registration. Per-type maps are keyed by mapping
 * type and then by dotted field path, and condensed maps merge all types into one map keyed by
 * path. Callers read these maps to decide how fields are stored, serialized, restricted or
 * analyzed, take a PerFieldAnalyzerWrapper for their IndexWriter, and send documents through
 * addDocument, which attaches facets before writing.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenFilterFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.custom.CustomAnalyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.en.PorterStemFilterFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilterFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.WordDelimiterFilterFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.pattern.PatternTokenizerFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class encapsulate the building of index structure and temporary
 * documents used to fill the search index. It is in charge of building the
 * structure of the index and creating the documents that can be added to the
 * data in the index. This object parses the json schema used to create the
 * index and interprets it into lucene objects. API is used to get information
 * about output fields, restrictions, ...
 */
public class LuceneMappingsAnalyzer {

	protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.lucenemappingsanalyzer");
	/**
	 * Facet label written by addDocumentFacets when a document has no field for a configured facet
	 * dimension, so such documents are still counted under one label.
	 */
	public static final String indexNullValue = "__DKU__NULL__VALUE__";
	/**
	 * Facet label written in place of an empty string value, so empty values get a distinct
	 * non-empty label.
	 */
	public static final String indexEmptyValue = "__DKU__EMPTY__VALUE__";

	/**
	 * Exposed only through getForceStore; as a compile-time constant it cannot change at runtime.
	 */
	private static final boolean forceStore = false;

	/**
	 * Index name, used in log messages; in addDocument the value internal-columns turns off
	 * document-size warnings and histograms.
	 */
	protected final String name;

	/** analyzer per tokenizer + token filters combination name */
	protected Map<String, Analyzer> analyzerMap = new HashMap<>();
	/** object fields available for each dss object types */
	protected Map<String, Map<String, Field>> mappingPerTypeMap = new HashMap<>();
	/** set of json fields available for each dss object type */
	protected Map<String, Set<String>> jsonsPerType = new HashMap<>();
	/** set of restricted fields for all object types */
	protected Map<String, Set<String>> restrictedFieldsPerType = new HashMap<>();
	/** set of multivalued fields for all object types */
	protected Map<String, Set<String>> multivaluedFieldsPerType = new HashMap<>();
	/** set of serializable fields for all object types */
	protected Map<String, Map<String, Boolean>> serializableMappingPerType = new HashMap<>();
	/** extended field type per object field for all object types */
	protected Map<String, Map<String, MappingFieldType>> fieldTypeMappingPerType = new HashMap<>();
	/** set of stored and unrestricted fields for all object types */
	protected Map<String, Map<String, Boolean>> storedAndUnrestrictedMappingPerType = new HashMap<>();
	/**
	 * Per type, field path to whether term vectors with positions and offsets are enabled; filled
	 * by buildSubMappings.
	 */
	protected Map<String, Map<String, Boolean>> termVectorMappingPerType = new HashMap<>();

	/**
	 * set of multivalued fields for all object types (all types are condensed
	 * into a single set)
	 */
	protected Set<String> multivaluedFieldCondensedSet = null;
	/**
	 * object fields available for each dss object types (all types are condensed
	 * into a single map fieldname/fieldobject)
	 */
	protected Map<String, Field> condensedMapping = null;
	/**
	 * All types merged: field path to the term-vector flag of the merged Field in
	 * condensedMapping; null until buildSubMappings runs.
	 */
	protected Map<String, Boolean> termVectorCondensedMapping = null;

	/**
	 * Each facet dimension is registered here under FACET_PREFIX plus its name, which
	 * addDocumentFacets strips again to find the document field to read.
	 */
	private final FacetsConfig facetsConfig = new FacetsConfig();

	public static final String POINT_PREFIX = "point_";
	public static final String DOC_VALUE_PREFIX = "docvalue_";

	private static final String LABEL_ANALYSIS = "analysis";
	private static final String LABEL_ANALYZER = "analyzer";
	private static final String LABEL_FILTER = "filter";
	private static final String LABEL_INDEX = "index";

	private static final String LABEL_MAPPINGS = "mappings";
	private static final String LABEL_PATTERN = "pattern";
	private static final String LABEL_PROPERTIES = "properties";
	private static final String LABEL_SOURCE = "_source";
	private static final String LABEL_EXCLUDES = "excludes";
	private static final String LABEL_SETTINGS = "settings";
	private static final String LABEL_TOKENIZER = "tokenizer";
	private static final String LABEL_TYPE = "type";

	private static final String FIELD_LABEL_ANALYZER = "analyzer";
	private static final String FIELD_LABEL_DOC_VALUES = "doc_values";
	private static final String FIELD_LABEL_INDEX = "index";
	private static final String FIELD_LABEL_FIELDS = "fields";
	private static final String FIELD_LABEL_TERM_VECTOR = "term_vector";
	private static final String FIELD_LABEL_TYPE = "type";

	/**
	 * addDocument uses _id as the key for replacing an earlier document with the same id;
	 * buildMappings adds these three names to every type's mapping.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_TYPE = "_type";
	public static final String FIELD_GROUP_ID = "_group_id";

	private static final String FILTER_LABEL_NAME = "name";
	private static final String FILTER_NAME_ENGLISH = "english";

	private static final String DEFAULT_ANALYZER_VALUE = "default";
	private static final String TOKENIZER_LABEL_WHITESPACE = "whitespace";
	private static final String TOKENIZER_LABEL_STANDARD = "standard";
	private static final String TOKENIZER_PARAM_MAX_TOKEN_LENGTH = "maxTokenLength";

	protected static final String FACET_PREFIX = "facet_";
	public static final String JSON_PREFIX = "$json_";

	public boolean isInitialized = false;

	/**
	 * Field paths marked restricted in every type; matching is on the full dotted path, so a
	 * nested field with the same last segment, such as owner.dataCollection, is not restricted.
	 */
	private static final List<String> restrictedFields = List.of(
			"authorized_members",
			"authorized_dashboard_groups",
			"authorized_dashboard_users",
			"authorized_discussion_groups",
			"authorized_discussion_users",
			"dataCollection"
	);

	/**
	 * The string-valued enums here return their schema keyword from toString, and the parser
	 * compares JSON values against it with equals, so matching is case-sensitive.
	 */
	private enum NativeTokenFilters {
		ASCII_FOLDING("asciifolding"),
		LOWERCASE("lowercase");

		private final String name;

		NativeTokenFilters(String s) {
			name = s;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Only string, integer, long and boolean produce field entries; object, or no type at all,
	 * means the node is recursed into.
	 */
	private enum FieldType {
		OBJECT("object"),
		STRING("string"),
		INTEGER("integer"),
		LONG("long"),
		BOOLEAN("boolean");

		private final String name;

		FieldType(String s) {
			name = s;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private enum FieldIndexType {
		NO("no"),
		ANALYZED("analyzed"),
		NOT_ANALYZED("not_analyzed");

		private final String name;

		FieldIndexType(String s) {
			name = s;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Only these two filter types are built from the schema's filter section.
	 */
	private enum FilterType {
		STEMMER("stemmer"),
		WORD_DELIMITER("word_delimiter");

		private final String name;

		FilterType(String s) {
			name = s;
		}

		@Override
		public String toString() {
			return name;
		}
	}


	/**
	 * buildFieldString acts only on WITH_POSITIONS_OFFSETS and NO; any other value is logged as
	 * unsupported and leaves term vectors off.
	 */
	private enum TermVectorOption {
		NO("no"),
		YES("yes"),
		WITH_POSITIONS("with_positions"),
		WITH_OFFSETS("with_offsets"),
		WITH_POSITIONS_OFFSETS("with_positions_offsets");

		private final String name;

		TermVectorOption(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Maps a snake_case word_delimiter option in the schema to the camelCase parameter name of
	 * WordDelimiterFilterFactory, e.g. split_on_numerics to splitOnNumerics.
	 */
	private enum WordDelimiterOption {
		GENERATE_NUMBER_PARTS("generate_number_parts", "generateNumberParts"),
		STEM_ENGLISH_POSSESSIVE("stem_english_possessive", "stemEnglishPossessive"),
		SPLIT_ON_NUMERICS("split_on_numerics", "splitOnNumerics"),
		PRESERVE_ORIGINAL("preserve_original", "preserveOriginal");

		private final String label;
		private final String attribute;

		WordDelimiterOption(String label, String attribute) {
			this.label = label;
			this.attribute = attribute;
		}

		public String label() {return label;}

		public String attribute() {return attribute;}
	}

	/**
	 * Parsed settings of one field path. type stays null when the schema gives an unsupported
	 * index value; analyzer is set only for TEXT fields, holding an analyzer name or default;
	 * fields holds the names of string sub-fields declared under fields.
	 */
	public static class Field {
		MappingFieldType type;
		String analyzer;
		/**
		 * True for top-level fields, and also for a sub-field whose term vector option is
		 * with_positions_offsets.
		 */
		boolean stored;
		boolean restricted;
		/**
		 * True only for top-level fields not listed in the type's _source excludes.
		 */
		boolean serializable;
		Set<String> fields;
		boolean termVector;
		boolean isMultiValued = false;
		boolean withDocValues = false;

		public Field() { // NOSONAR

		}

		/**
		 * Copies every attribute, but the fields set is shared with the source rather than copied,
		 * so a merged Field and its input can point at the same set.
		 */
		public Field(Field f) {
			this.type = f.type;
			this.analyzer = f.analyzer;
			this.stored = f.stored;
			this.restricted = f.restricted;
			this.serializable = f.serializable;
			this.fields = f.fields;
			this.termVector = f.termVector;
			this.isMultiValued = f.isMultiValued;
			this.withDocValues = f.withDocValues;
		}

		public MappingFieldType getType() {
			return this.type;
		}

		@Override
		public String toString() {
			return "Field{" +
					"type=" + type +
					", analyzer='" + analyzer + '\'' +
					", stored=" + stored +
					", restricted=" + restricted +
					", serializable=" + serializable +
					", fields=" + fields +
					", termVector=" + termVector +
					", isMultiValued=" + isMultiValued +
					'}';
		}
	}

	/**
	 * TEXT marks analyzed strings; STRING covers not_analyzed strings, strings with index no, and
	 * the _id, _type and _group_id fields.
	 */
	public enum MappingFieldType {
		BOOLEAN, LONG, INTEGER, STRING, TEXT
	}

	/**
	 * Recipe for a named token filter from the schema; null params means the factory is given no
	 * arguments.
	 */
	private static class Filter {
		private Class<? extends TokenFilterFactory> factoryClass;
		private Map<String, String> params;

		Filter(Class<? extends TokenFilterFactory> factoryClass, Map<String, String> params) {
			this.factoryClass = factoryClass;
			this.params = params;
		}
	}

	/**
	 * Leaves every map empty and the condensed fields null; a subclass using it has to fill
	 * mappingPerTypeMap and call buildSubMappings before addFacet or any condensed getter is used.
	 */
	protected LuceneMappingsAnalyzer(String name) {
		this.name = name;
	}

	public LuceneMappingsAnalyzer(String name, String schema, Set<String> facets) {
		this(name, schema, facets, null);
	}

	public LuceneMappingsAnalyzer(String name, String schema, Set<String> facets, Set<String> multiValuedFields) {
		this(name, schema, facets, multiValuedFields, null);
	}

	/**
	 * Null facets or jsonFields are skipped, and null multiValuedFields is treated as an empty
	 * set.
	 */
	public LuceneMappingsAnalyzer(String name, String schema, Set<String> facets, Set<String> multiValuedFields, Map<IndexableType, Set<String>> jsonFields) {
		this.name = name;
		// Any exception, including the analyzer conflict thrown by postMappingAnalyzerAnalysis, is
		// logged and swallowed; the object keeps whatever maps were filled before the failure, and
		// the later steps, facets and JSON fields, do not run.
		try {
			JsonObject jsonSchema = new Gson().fromJson(schema, JsonObject.class);
			buildAnalyzers(jsonSchema);
			buildMappings(jsonSchema, multiValuedFields == null ? Set.of() : multiValuedFields);
			// Must follow buildMappings, since every secondary map is derived from
			// mappingPerTypeMap.
			buildSubMappings();
			postMappingAnalyzerAnalysis();
			// Facets come after buildSubMappings because addFacet reads
			// multivaluedFieldCondensedSet, which is null before then.
			if (facets != null) {
				facets.forEach(this::addFacet);
			}

			// Adds extra JSON fields per type on top of the top-level objects that
			// handleObjectType already registered.
			if (jsonFields != null) {
				jsonFields.keySet().forEach(objectType -> jsonFields.get(objectType).forEach(
						fieldName -> addJson(objectType.index(), fieldName)));
			}
		} catch (Exception e) {
			logger.error("Error while creating LuceneMappingsAnalyzer : " + name, e);
		}
	}

	/**
	 * Reads tokenizer, filter and analyzer definitions from the analysis section and builds one
	 * CustomAnalyzer per analyzer name into analyzerMap. The filter and analyzer sections must be
	 * present; the tokenizer section may be absent.
	 */
	private void buildAnalyzers(JsonObject jsonSchema) throws IOException {
		Map<String, Object> tokenizersMap = new HashMap<>();
		Map<String, Filter> filtersMap = new HashMap<>();

		JsonObject settings = jsonSchema.getAsJsonObject(LABEL_SETTINGS);
		// This strange condition originates from the difference in syntax between the
		// following to elastic configuration formats :
		// 1/ settings -> analysis -> ... and 2/ settings -> index -> analysis -> ...
		JsonObject analysisObj = settings.has(LABEL_INDEX)
				? settings.getAsJsonObject(LABEL_INDEX).getAsJsonObject(LABEL_ANALYSIS)
				: settings.getAsJsonObject(LABEL_ANALYSIS);

		// Only pattern tokenizers are recorded; group -1 makes the Lucene pattern tokenizer split
		// text on matches of the pattern instead of emitting a capture group. Other tokenizer
		// types are ignored here.
		JsonObject tokenizers = analysisObj.getAsJsonObject(LABEL_TOKENIZER);
		if (tokenizers != null) {
			for (String tokenizerName : tokenizers.keySet()) {
				JsonObject currentTokenizer = tokenizers.getAsJsonObject(tokenizerName);
				String type = currentTokenizer.get(LABEL_TYPE).getAsString();
				if (type.equals(LABEL_PATTERN)) {
					String pattern = currentTokenizer.get(LABEL_PATTERN).getAsString();
					Map<String, String> parameters = new HashMap<>();
					parameters.put(LABEL_PATTERN, pattern);
					parameters.put("group", "-1");
					tokenizersMap.put(tokenizerName, parameters);
				}
			}
		}

		// Stemmer filters are kept only when their name is english, giving Porter stemming;
		// word_delimiter filters carry only the options present in the schema, with booleans
		// turned into "1" or "0".
		JsonObject filters = analysisObj.getAsJsonObject(LABEL_FILTER);
		for (String filterName : filters.keySet()) {
			JsonObject currentFilter = filters.getAsJsonObject(filterName);
			String type = currentFilter.get(LABEL_TYPE).getAsString();
			if (type.equals(FilterType.STEMMER.toString())) {
				String name = currentFilter.get(FILTER_LABEL_NAME).getAsString();
				if (name.equals(FILTER_NAME_ENGLISH)) {
					filtersMap.put(filterName, new Filter(PorterStemFilterFactory.class, null));
				}
			} else if (type.equals(FilterType.WORD_DELIMITER.toString())) {
				Map<String, String> wordDelimiterAttrs = new HashMap<>();

				if (currentFilter.has(WordDelimiterOption.GENERATE_NUMBER_PARTS.label())) {
					wordDelimiterAttrs.put(WordDelimiterOption.GENERATE_NUMBER_PARTS.attribute(),
					                       currentFilter.get(WordDelimiterOption.GENERATE_NUMBER_PARTS.label()).getAsBoolean() ? "1" : "0");
				}

				if (currentFilter.has(WordDelimiterOption.STEM_ENGLISH_POSSESSIVE.label())) {
					wordDelimiterAttrs.put(WordDelimiterOption.STEM_ENGLISH_POSSESSIVE.attribute(),
					                       currentFilter.get(WordDelimiterOption.STEM_ENGLISH_POSSESSIVE.label()).getAsBoolean() ? "1" : "0");
				}

				if (currentFilter.has(WordDelimiterOption.SPLIT_ON_NUMERICS.label())) {
					wordDelimiterAttrs.put(WordDelimiterOption.SPLIT_ON_NUMERICS.attribute(),
					                       currentFilter.get(WordDelimiterOption.SPLIT_ON_NUMERICS.label()).getAsBoolean() ? "1" : "0");
				}

				if (currentFilter.has(WordDelimiterOption.PRESERVE_ORIGINAL.label())) {
					wordDelimiterAttrs.put(WordDelimiterOption.PRESERVE_ORIGINAL.attribute(),
					                       currentFilter.get(WordDelimiterOption.PRESERVE_ORIGINAL.label()).getAsBoolean() ? "1" : "0");
				}

				filtersMap.put(filterName, new Filter(WordDelimiterFilterFactory.class, wordDelimiterAttrs));
			}
		}

		JsonObject analyzerJson = analysisObj.getAsJsonObject(LABEL_ANALYZER);
		// Each analyzer's tokenizer is resolved first from the recorded pattern tokenizers, then
		// from the built-in whitespace and standard names; any other name sets no tokenizer on the
		// builder.
		for (String analyzerName : analyzerJson.keySet()) {
			JsonObject currentAnalyzer = analyzerJson.getAsJsonObject(analyzerName);
			CustomAnalyzer.Builder analyzerBuilder = CustomAnalyzer.builder();

			String tokenizerString = currentAnalyzer.get(LABEL_TOKENIZER).getAsString();
			if (tokenizersMap.containsKey(tokenizerString)) {
				analyzerBuilder.withTokenizer(
						PatternTokenizerFactory.class,
						(Map<String, String>) tokenizersMap.get(tokenizerString)); // NOSONAR
			} else if (tokenizerString.equals(TOKENIZER_LABEL_WHITESPACE)) {
				analyzerBuilder.withTokenizer(WhitespaceTokenizerFactory.class, new String[] {});
			} else if (tokenizerString.equals(TOKENIZER_LABEL_STANDARD)) {
				// The standard tokenizer's maximum token length comes from an application
				// parameter, 256 when unset.
				analyzerBuilder.withTokenizer(StandardTokenizerFactory.class, new String[] {TOKENIZER_PARAM_MAX_TOKEN_LENGTH,
				        DKUApp.getParams().getParam("dku.catalog.tokenizer.standard.maxTokenLength", "256")});
			}

			// filter may be a JSON array of names or a single name; names are added in order, so
			// schema order is the order of the filter chain.
			JsonElement filterJsonElt = currentAnalyzer.get(LABEL_FILTER);
			if (filterJsonElt.isJsonArray()) {
				JsonArray filtersJson = currentAnalyzer.getAsJsonArray(LABEL_FILTER);
				for (JsonElement filterJson : filtersJson) {
					String filter = filterJson.getAsString();
					addTokenToAnalyzerBuilder(analyzerBuilder, filtersMap, filter);
				}
			} else {
				String filter = filterJsonElt.getAsString();
				addTokenToAnalyzerBuilder(analyzerBuilder, filtersMap, filter);
			}
			analyzerMap.put(analyzerName, analyzerBuilder.build());
		}
	}

	/**
	 * Filters defined in the schema are looked up before the built-in lowercase and asciifolding
	 * names, so a schema filter with one of those names wins. An unknown name is only logged, and
	 * the analyzer is built without it.
	 */
	private void addTokenToAnalyzerBuilder(CustomAnalyzer.Builder analyzerBuilder, Map<String, Filter> filtersMap, String filterName) throws IOException {
		if (filtersMap.containsKey(filterName)) {
			Map<String, String> params = filtersMap.get(filterName).params;
			if (params != null) {
				analyzerBuilder.addTokenFilter(filtersMap.get(filterName).factoryClass, params);
			} else {
				analyzerBuilder.addTokenFilter(filtersMap.get(filterName).factoryClass, new String[] {});
			}
		} else if (NativeTokenFilters.LOWERCASE.toString().equals(filterName)) {
			analyzerBuilder.addTokenFilter(LowerCaseFilterFactory.class, new String[] {});
		} else if (NativeTokenFilters.ASCII_FOLDING.toString().equals(filterName)) {
			analyzerBuilder.addTokenFilter(ASCIIFoldingFilterFactory.class, new String[] {});
		} else {
			logger.warn("Unknown token filter found : " + filterName);
		}
	}

	/**
	 * Builds one field map per mapping type, keyed by dotted field path.
	 */
	private void buildMappings(JsonObject jsonSchema, Set<String> multiValuedFields) {
		JsonObject mappingsObj = jsonSchema.getAsJsonObject(LABEL_MAPPINGS);
		for (String type : mappingsObj.keySet()) {
			Map<String, Field> fieldMap = new HashMap<>();
			JsonObject dssConceptObj = mappingsObj.getAsJsonObject(type);

			JsonObject fieldsObj = dssConceptObj.getAsJsonObject(LABEL_PROPERTIES);
			// _source excludes are compared against top-level property names only; the excluded
			// flag is then passed down unchanged to nested properties.
			Set<String> sourceExcludedFields = getSourceExcludedFields(dssConceptObj);
			for (String fieldName : fieldsObj.keySet()) {
				JsonObject fieldObj = fieldsObj.getAsJsonObject(fieldName);
				handleObject(fieldMap, fieldObj, fieldName, sourceExcludedFields.contains(fieldName), "", type, multiValuedFields, false);
			}
			// These are put after the schema properties, so they replace any property of the same
			// name with a stored, serializable, unrestricted STRING field.
			Field typeField = buildSimpleFieldString();
			fieldMap.put(FIELD_TYPE, typeField);
			Field idField = buildSimpleFieldString();
			fieldMap.put(FIELD_ID, idField);
			Field groupIdField = buildSimpleFieldString();
			fieldMap.put(FIELD_GROUP_ID, groupIdField);

			mappingPerTypeMap.put(type, fieldMap);
		}
	}

	/**
	 * Returns an empty set when _source or its excludes array is missing.
	 */
	private Set<String> getSourceExcludedFields(JsonObject dssConceptObj) {
		Set<String> sourceExcludedFields = new HashSet<>();
		JsonObject sourceObj = dssConceptObj.getAsJsonObject(LABEL_SOURCE);
		if (sourceObj == null) {
			return sourceExcludedFields;
		}
		JsonArray sourceExcludedFieldsArr = sourceObj.getAsJsonArray(LABEL_EXCLUDES);
		if (sourceExcludedFieldsArr == null) {
			return sourceExcludedFields;
		}
		sourceExcludedFieldsArr.forEach(sourceExcludedField -> sourceExcludedFields.add(sourceExcludedField.getAsString()));
		return sourceExcludedFields;
	}

	/**
	 * Dispatches one schema node by its type, building the dotted path from prefix. Example:
	 * property login under object owner gets prefix owner. and path owner.login; if owner is in
	 * multiValuedFields, login inherits the multi-valued flag even when it is not listed itself.
	 */
	private void handleObject(
			Map<String, Field> fieldMap,
			JsonObject fieldObj,
			String fieldName,
			boolean isSourceExcluded,
			String prefix,
			String type,
			Set<String> multiValuedFields,
			boolean inheritMultiValued)
	{
		String prefixedFieldName = prefix + fieldName;
		boolean isMultiValued = inheritMultiValued || multiValuedFields.contains(prefixedFieldName);
		// Any nested path counts as a sub-field, which makes it neither stored nor serializable
		// unless term vectors force storage.
		boolean isSubField = !prefix.isEmpty();

		// A node without a type is handled like an explicit object type.
		if (!fieldObj.has(FIELD_LABEL_TYPE) || fieldObj.get(FIELD_LABEL_TYPE).getAsString().equals(FieldType.OBJECT.toString())) {
			handleObjectType(fieldMap, fieldObj, fieldName, isSourceExcluded, prefix, type, multiValuedFields, isMultiValued);
			return;
		}

		if (fieldObj.get(FIELD_LABEL_TYPE).getAsString().equals(FieldType.STRING.toString())) {
			handleFieldString(fieldMap, prefixedFieldName, fieldObj, isSourceExcluded, !prefix.isEmpty(), isMultiValued);
			// Each entry under fields becomes its own field named path.subName, e.g. name.raw,
			// always treated as a sub-field and sharing the parent's excluded and multi-valued
			// flags.
			if (fieldObj.has(FIELD_LABEL_FIELDS)) {
				JsonObject fieldsObj = fieldObj.get(FIELD_LABEL_FIELDS).getAsJsonObject();
				fieldsObj.keySet().forEach(
						fName -> handleFieldString(
								fieldMap,
								prefixedFieldName + "." + fName,
								fieldsObj.getAsJsonObject(fName),
								isSourceExcluded,
								true,
								isMultiValued));
			}
		} else if (fieldObj.get(FIELD_LABEL_TYPE).getAsString().equals(FieldType.INTEGER.toString())) {
			// Doc values are enabled only when doc_values reads as the string true.
			boolean withDocValues = fieldObj.has(FIELD_LABEL_DOC_VALUES) && fieldObj.get(FIELD_LABEL_DOC_VALUES).getAsString().equals("true");
			handleFieldInt(fieldMap, prefixedFieldName, isSourceExcluded, isSubField, isMultiValued, withDocValues);
		} else if (fieldObj.get(FIELD_LABEL_TYPE).getAsString().equals(FieldType.LONG.toString())) {
			handleFieldLong(fieldMap, prefixedFieldName, isSourceExcluded, isSubField, isMultiValued);
		} else if (fieldObj.get(FIELD_LABEL_TYPE).getAsString().equals(FieldType.BOOLEAN.toString())) {
			handleFieldBool(fieldMap, prefixedFieldName, isSourceExcluded, isSubField, isMultiValued);
		} else {
			// Other types are logged and add no entry to the field map.
			logger.warn("field label type not handled : " + fieldObj.get(FIELD_LABEL_TYPE));
		}
	}


	/**
	 * Recurses into properties with prefix extended by fieldName and a dot. The warning fires only
	 * for a node with no properties and no type, because this method is reached only for nodes
	 * that lack a type or have type object.
	 */
	private void handleObjectType(
			Map<String, Field> fieldMap,
			JsonObject fieldObj,
			String fieldName,
			boolean isSourceExcluded,
			String prefix,
			String type,
			Set<String> multiValuedFields,
			boolean inheritMultiValued)
	{
		JsonObject fieldsObj = fieldObj.getAsJsonObject(LABEL_PROPERTIES);
		if (fieldsObj != null) {
			for (String subFieldName : fieldsObj.keySet()) {
				handleObject(fieldMap, fieldsObj.getAsJsonObject(subFieldName), subFieldName, isSourceExcluded, prefix + fieldName + ".", type, multiValuedFields, inheritMultiValued);
			}
		} else if (!fieldObj.has(FIELD_LABEL_TYPE) || !FieldType.OBJECT.toString().equals(fieldObj.get(FIELD_LABEL_TYPE).getAsString())) {
			logger.warn("object type with no properties found during building of mapping " + name + " : " + fieldName);
		}
		// Only top-level objects not excluded from _source are registered as JSON fields for the
		// type.
		if (!isSourceExcluded && prefix.isEmpty()) {
			addJson(type, fieldName);
		}
	}

	/**
	 * These four helpers store the built Field under its full path and check restriction against
	 * that same path.
	 */
	private void handleFieldString(Map<String, Field> fieldMap, String fieldName, JsonObject fieldObj, boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField) {
		fieldMap.put(fieldName, buildFieldString(fieldObj, isSourceExcluded, isSubField, isMultiValuedField, restrictedFields.contains(fieldName)));
	}

	private void handleFieldInt(Map<String, Field> fieldMap, String fieldName, boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField, boolean withDocValue) {
		fieldMap.put(fieldName, buildFieldInt(isSourceExcluded, isSubField, isMultiValuedField, restrictedFields.contains(fieldName), withDocValue));
	}

	private void handleFieldLong(Map<String, Field> fieldMap, String fieldName, boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField) {
		fieldMap.put(fieldName, buildFieldLong(isSourceExcluded, isSubField, isMultiValuedField, restrictedFields.contains(fieldName)));
	}

	private void handleFieldBool(Map<String, Field> fieldMap, String fieldName, boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField) {
		fieldMap.put(fieldName, buildFieldBool(isSourceExcluded, isSubField, isMultiValuedField, restrictedFields.contains(fieldName)));
	}

	/**
	 * index absent or analyzed gives TEXT with the named analyzer or default; not_analyzed and no
	 * both give STRING with no analyzer; any other index value leaves type null.
	 */
	private Field buildFieldString(JsonObject fieldObj, boolean isSourceExcluded, boolean isSubField, boolean isMultiValued, boolean isRestricted) {
		Field field = new Field();
		field.serializable = !isSubField && !isSourceExcluded;
		field.isMultiValued = isMultiValued;
		field.stored = !isSubField;
		field.restricted = isRestricted;
		if (!fieldObj.has(FIELD_LABEL_INDEX) || fieldObj.get(FIELD_LABEL_INDEX).getAsString().equals(FieldIndexType.ANALYZED.toString())) {
			field.type = MappingFieldType.TEXT;
			field.analyzer = fieldObj.has(FIELD_LABEL_ANALYZER) ? fieldObj.get(FIELD_LABEL_ANALYZER).getAsString() : DEFAULT_ANALYZER_VALUE;
		} else if (fieldObj.get(FIELD_LABEL_INDEX).getAsString().equals(FieldIndexType.NOT_ANALYZED.toString())) {
			field.type = MappingFieldType.STRING;
		} else if (fieldObj.get(FIELD_LABEL_INDEX).getAsString().equals(FieldIndexType.NO.toString())) {
			field.type = MappingFieldType.STRING;
		} else {
			logger.warn("Unsupported field value for field index : " + fieldObj.get(FIELD_LABEL_INDEX).getAsString());
		}

		// Only sub-field names are kept here; the sub-fields' own settings become separate entries
		// through handleObject.
		if (fieldObj.has(FIELD_LABEL_FIELDS)) {
			field.fields = fieldObj.getAsJsonObject(FIELD_LABEL_FIELDS).keySet();
		}

		// with_positions_offsets enables term vectors and forces stored on, even for a sub-field;
		// no and any other value leave them off, with a warning for the latter.
		if (fieldObj.has(FIELD_LABEL_TERM_VECTOR)) {
			if (TermVectorOption.WITH_POSITIONS_OFFSETS.toString().equals(fieldObj.get(FIELD_LABEL_TERM_VECTOR).getAsString())) {
				field.termVector = true;
				field.stored = true;
			} else if (TermVectorOption.NO.toString().equals(fieldObj.get(FIELD_LABEL_TERM_VECTOR).getAsString())) {
				field.termVector = false;
			} else {
				field.termVector = false;
				logger.warnV("Unsupported term vector option [%s]", fieldObj.get(FIELD_LABEL_TERM_VECTOR).getAsString());
			}
		}

		return field;
	}

	/**
	 * Used for _type, _id and _group_id; the analyzer stays null, so these fields are left out of
	 * the per-field analyzer maps and a PerFieldAnalyzerWrapper uses its default analyzer for
	 * them.
	 */
	private Field buildSimpleFieldString() {
		Field field = new Field();
		field.type = MappingFieldType.STRING;
		field.stored = true;
		field.serializable = true;
		field.isMultiValued = false;
		field.restricted = false;
		return field;
	}

	/**
	 * The numeric and boolean builders share one rule: only top-level fields are stored, and only
	 * top-level fields not excluded from _source are serializable; only integers carry the
	 * doc-values flag.
	 */
	private Field buildFieldInt(boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField, boolean isRestricted, boolean withDocValues) {
		Field field = new Field();
		field.restricted = isRestricted;
		field.type = MappingFieldType.INTEGER;
		field.stored = !isSubField;
		field.serializable = !isSubField && !isSourceExcluded;
		field.isMultiValued = isMultiValuedField;
		field.withDocValues = withDocValues;
		return field;
	}

	private Field buildFieldLong(boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField, boolean isRestricted) {
		Field field = new Field();
		field.restricted = isRestricted;
		field.type = MappingFieldType.LONG;
		field.stored = !isSubField;
		field.serializable = !isSubField && !isSourceExcluded;
		field.isMultiValued = isMultiValuedField;
		return field;
	}

	private Field buildFieldBool(boolean isSourceExcluded, boolean isSubField, boolean isMultiValuedField, boolean isRestricted) {
		Field field = new Field();
		field.restricted = isRestricted;
		field.type = MappingFieldType.BOOLEAN;
		field.stored = !isSubField;
		field.serializable = !isSubField && !isSourceExcluded;
		field.isMultiValued = isMultiValuedField;
		return field;
	}

	/**
	 * Fields with no analyzer or the default one are left out, so the wrapper's default covers
	 * them. Every other analyzer name must exist in analyzerMap, since Collectors.toMap rejects
	 * the null that get would return; an unknown type gives a NullPointerException.
	 */
	public Map<String, Analyzer> getAnalyzerPerFieldMap(String type) {
		return mappingPerTypeMap.get(type).entrySet().stream()
				.filter(e -> e.getValue().analyzer != null && !e.getValue().analyzer.equals(DEFAULT_ANALYZER_VALUE))
				.collect(Collectors.toMap(Map.Entry::getKey,
						e -> analyzerMap.get(e.getValue().analyzer)));
	}

	/**
	 * Spans all types; when a path appears in several types the first analyzer seen is kept.
	 */
	public Map<String, Analyzer> getAnalyzerPerFieldMap() {
		return mappingPerTypeMap.entrySet().stream()
				.flatMap(m -> m.getValue().entrySet().stream())
				.filter(e -> e.getValue().analyzer != null)
				.filter(e -> !e.getValue().analyzer.equals(DEFAULT_ANALYZER_VALUE))
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						m -> analyzerMap.get(m.getValue().analyzer),
						(first, second) -> first)); // first here is ok because we allow only one analyzer per field in postMappingAnalyzerAnalysis
	}

	/**
	 * Null when the schema defines no analyzer named default.
	 */
	public Analyzer getDefaultAnalyzer() {
		return analyzerMap.get(DEFAULT_ANALYZER_VALUE);
	}

	/**
	 * These getters return the maps held by this object, not copies, and null for a type absent
	 * from the schema.
	 */
	public Map<String, Field> getMappingForType(String type) {
		return mappingPerTypeMap.get(type);
	}

	public Map<String, Boolean> getStoredAndUnrestrictedMappingForType(String type) {
		return storedAndUnrestrictedMappingPerType.get(type);
	}

	public Map<String, MappingFieldType> getFieldTypeMappingForType(String type) {
		return fieldTypeMappingPerType.get(type);
	}

	public Map<String, Boolean> getSerializableMappingForType(String type) {
		return serializableMappingPerType.get(type);
	}

	public Set<String> getRestrictedFields(String type) {
		return restrictedFieldsPerType.get(type);
	}

	public Map<String, Boolean> getTermVectorMappingForType(String type) {
		return termVectorMappingPerType.get(type);
	}

	public Map<String, Boolean> getTermVectorCondensedMapping() {
		return termVectorCondensedMapping;
	}

	public Set<String> getMultivaluedFieldSetForType(String type) {
		return multivaluedFieldsPerType.get(type);
	}

	public Set<String> getMultivaluedFieldCondensedSet() {
		return multivaluedFieldCondensedSet;
	}

	public Map<String, Field> getCondensedMapping() {
		return condensedMapping;
	}

	/**
	 * Chooses which Field to keep for a path found in several types by comparing sub-field sets.
	 * If only one side has sub-fields, or one set contains the other, that side is copied;
	 * otherwise left is copied with the union. Example: {raw} and {sort} give left with {raw,
	 * sort}; both null give left. A new Field is returned on every path, so the caller can set
	 * flags without touching per-type entries.
	 */
	private Field mergeSubFields(Field left, Field right) {
		if (left.fields != null && right.fields == null) {
			return new Field(left);
		} else if (left.fields == null && right.fields != null) {
			return new Field(right);
		} else if (left.fields != null) {
			if (left.fields.containsAll(right.fields)) {
				return new Field(left);
			} else if (right.fields.containsAll(left.fields)) {
				return new Field(right);
			} else if (!right.fields.containsAll(left.fields) && !left.fields.containsAll(right.fields)) {
				Field field = new Field(left);
				field.fields = Stream.concat(left.fields.stream(), right.fields.stream()).collect(Collectors.toSet());
				return field;
			}
		}
		return new Field(left);
	}

	/**
	 * Paths whose mapped type is BOOLEAN within one type.
	 */
	public Set<String> getBooleanFieldSetForType(String type) {
		return mappingPerTypeMap.get(type).entrySet().stream()
				.filter(e -> e.getValue().type.equals(MappingFieldType.BOOLEAN))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/**
	 * Same test over all types, with duplicate paths collapsed into one set entry.
	 */
	public Set<String> getBooleanFieldCondensedSet() {
		return mappingPerTypeMap.entrySet().stream()
				.flatMap(m -> m.getValue().entrySet().stream())
				.filter(e -> e.getValue().type.equals(MappingFieldType.BOOLEAN))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/**
	 * Creates the type's set on first use; repeated field names collapse in the set.
	 */
	public void addJson(String type, String jsonField) {
		if (jsonsPerType.containsKey(type)) {
			jsonsPerType.get(type).add(jsonField);
		} else {
			Set<String> jsonFieldSet = new HashSet<>();
			jsonFieldSet.add(jsonField);
			jsonsPerType.put(type, jsonFieldSet);
		}
	}

	/**
	 * For an unknown type returns a fresh empty set that is not stored, so adding to it registers
	 * nothing.
	 */
	public Set<String> getJsons(String type) {
		if (!jsonsPerType.containsKey(type)) {
			return new HashSet<>();
		}
		return jsonsPerType.get(type);
	}

	/**
	 * Live key set of mappingPerTypeMap, one entry per mapping type in the schema.
	 */
	public Set<String> getTypes() {
		return mappingPerTypeMap.keySet();
	}

	public Set<String> getCondensedJsons() {
		return jsonsPerType.entrySet().stream()
				.flatMap(m -> m.getValue().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Rejects a schema where one field path has different analyzers in different types, counting a
	 * missing analyzer as a value. Example: title analyzed with default in one type and
	 * not_analyzed, null analyzer, in another collects {default, null}, size 2, and throws. With a
	 * single type there is nothing to compare, so it returns at once.
	 */
	private void postMappingAnalyzerAnalysis() {
		if (mappingPerTypeMap.size() == 1) {
			return;
		}
		Map<String, Set<String>> analyzersPerField = new HashMap<>();
		for (String type : mappingPerTypeMap.keySet()) {
			Map<String, Field> mapping = mappingPerTypeMap.get(type);
			for (String field : mapping.keySet()) {
				Set<String> analyzersSet = analyzersPerField.containsKey(field) ? analyzersPerField.get(field) : new HashSet<>();
				analyzersSet.add(mapping.get(field).analyzer);
				analyzersPerField.put(field, analyzersSet);
			}
		}

		Map<String, Set<String>> reducedAnalyzersPerField = analyzersPerField.entrySet().stream()
				.filter(x -> x.getValue().size() > 1)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		if (!reducedAnalyzersPerField.isEmpty()) {
			throw new RuntimeException("Too many analyzers for some fields : " + reducedAnalyzersPerField);
		}
	}

	/**
	 * Registers a dimension whose index field name equals its name, both with FACET_PREFIX, e.g.
	 * tag maps to facet_tag. Needs buildSubMappings to have run first.
	 */
	public void addFacet(String dimName) {
		addFacet(dimName, dimName);
	}

	private void addFacet(String dimName, String indexFieldName) {
		facetsConfig.setIndexFieldName(
				FACET_PREFIX + dimName,
				FACET_PREFIX + indexFieldName);
		// Multi-valued if the path is multi-valued in any type, so one document may carry several
		// facet values for it.
		if (isFieldMultiValued(dimName)) {
			facetsConfig.setMultiValued(FACET_PREFIX + dimName, true);
		}
	}

	private boolean isFieldMultiValued(String dimName) {
		return getMultivaluedFieldCondensedSet().contains(dimName);
	}

	public FacetsConfig getFacetsConfig() {
		return facetsConfig;
	}

	/**
	 * Uses analyzers from all types merged; the overload with a type uses that type's fields only.
	 */
	public PerFieldAnalyzerWrapper getPerFieldAnalyzerWrapper() {
		return new PerFieldAnalyzerWrapper(getDefaultAnalyzer(), getAnalyzerPerFieldMap());
	}

	public PerFieldAnalyzerWrapper getPerFieldAnalyzerWrapper(String type) {
		return new PerFieldAnalyzerWrapper(getDefaultAnalyzer(), getAnalyzerPerFieldMap(type));
	}

	/**
	 * Read once when the class loads; documents of at least this size, 100000 unless configured,
	 * are logged as large.
	 */
	private static final int MIN_SIZE_TO_WARN = DKUApp.getParams().getIntParam("dku.catalog.indexing.minDocSizeForWarning", 100000);

	/**
	 * Records size metrics, builds the Lucene document with its facet fields, then writes it. With
	 * an id, updateDocument deletes indexed documents whose _id term matches and adds the new one,
	 * so re-indexing an id replaces it; without an id the document is only added.
	 */
	public void addDocument(IndexWriter indexWriter, LuceneDocBuilder doc) throws IOException {
		// Documents of the index named internal-columns skip the size warning and histograms.
		if (!"internal-columns".equals(name)) {
			long docSize = doc.getSize();
			if (docSize >= MIN_SIZE_TO_WARN) {
				logger.warn("Large document in index queue: " + doc.getId() + ": " + doc.getSize());
			}
			DSSMetrics.registry().histogram("dku.catalog.indexing.docSizes.global").update(docSize);
			DSSMetrics.registry().histogram("dku.catalog.indexing.docSizes.byType." + doc.docType).update(docSize);
		}
		Document builtDoc = null;
		// Building and facet conversion are timed apart from the write, each under a global timer
		// and a per-type timer.
		try (
		        DSSMetrics.MTimeCtx mtimeCtx = DSSMetrics.mtimeCtx("dku.catalog.indexing.analyze.global", "dku.catalog.indexing.analyze.byType." + doc.docType);
		) {
			Document luceneDocument = doc.buildDocument();
			builtDoc = addDocumentFacets(luceneDocument);
		}

		try (
		        DSSMetrics.MTimeCtx mtimeCtx = DSSMetrics.mtimeCtx("dku.catalog.indexing.index.global", "dku.catalog.indexing.index.byType." + doc.docType);
		) {
			if (doc.hasId()) {
				indexWriter.updateDocument(new Term(FIELD_ID, doc.getId()), builtDoc);
			} else {
				indexWriter.addDocument(builtDoc);
			}
		}
	}


	/**
	 * Adds one SortedSetDocValuesFacetField per value of each configured dimension, then lets
	 * FacetsConfig.build turn them into indexable fields. Example: dimension tag with values a and
	 * an empty string gives labels a and indexEmptyValue; a document with no tag field gets
	 * indexNullValue. With no dimensions configured the document is returned unchanged.
	 */
	private Document addDocumentFacets(Document doc) throws IOException {
		if (facetsConfig.getDimConfigs().isEmpty()) {
			return doc;
		}

		for (Map.Entry<String, FacetsConfig.DimConfig> entry : getFacetsConfig().getDimConfigs().entrySet()) {
			// Dimension keys carry FACET_PREFIX; stripping it gives the document field to read,
			// e.g. facet_tag becomes tag.
			String fieldName = entry.getKey().substring(FACET_PREFIX.length());
			String facetName = entry.getValue().indexFieldName;

			if (doc.getFields(fieldName).length == 0) {
				doc.add(new SortedSetDocValuesFacetField(facetName, indexNullValue));
			} else {
				for (IndexableField indexableField : doc.getFields(fieldName)) {
					String indexableFieldValue = indexableField.stringValue();
					doc.add(new SortedSetDocValuesFacetField(facetName, indexableFieldValue.isEmpty() ? indexEmptyValue : indexableFieldValue));
				}
			}
		}
		return getFacetsConfig().build(doc);
	}

	/**
	 * Derives every secondary lookup from mappingPerTypeMap, so it must run once that map is
	 * complete; the results are snapshots and do not follow later changes to it.
	 */
	protected void buildSubMappings() {
		condensedMapping = mappingPerTypeMap.entrySet()
				.stream()
				.flatMap(m -> m.getValue().entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> {
					// For a path shared by types, sub-fields come from mergeSubFields and the path
					// is multi-valued or restricted if either side is; other flags come from the
					// side mergeSubFields kept.
					Field field = mergeSubFields(left, right);
					field.isMultiValued = left.isMultiValued || right.isMultiValued;
					field.restricted = left.restricted || right.restricted;
					return field;
				}));

		termVectorCondensedMapping = condensedMapping
				.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().termVector));

		// Built from the per-type maps, so a path counts as multi-valued if it is multi-valued in
		// any type.
		multivaluedFieldCondensedSet = mappingPerTypeMap.entrySet().stream()
				.flatMap(m -> m.getValue().entrySet().stream())
				.filter(e -> e.getValue().isMultiValued)
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());

		for (String type : mappingPerTypeMap.keySet()) {
			fieldTypeMappingPerType.put(
					type,
					mappingPerTypeMap
							.get(type)
							.entrySet()
							.stream()
							.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().type)));

			// A restricted field is never serializable, whatever its own serializable flag says.
			serializableMappingPerType.put(
					type,
					mappingPerTypeMap.get(type).entrySet().stream()
							.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().serializable  && !e.getValue().restricted)));

			restrictedFieldsPerType.put(type, mappingPerTypeMap.get(type).entrySet().stream()
					.filter(e -> e.getValue().restricted)
					.map(Map.Entry::getKey)
					.collect(Collectors.toSet()));

			termVectorMappingPerType.put(type, mappingPerTypeMap.get(type).entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().termVector)));

			multivaluedFieldsPerType.put(type, mappingPerTypeMap.get(type).entrySet().stream()
					.filter(e -> e.getValue().isMultiValued)
					.map(Map.Entry::getKey)
					.collect(Collectors.toSet()));

			// Same rule for storage: a field counts here only when it is stored and not
			// restricted.
			storedAndUnrestrictedMappingPerType.put(
					type,
					mappingPerTypeMap.get(type)
							.entrySet()
							.stream()
							.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stored && !e.getValue().restricted)));
		}
	}

	public boolean getForceStore() {
		return forceStore;
	}

}
