/*
 * Translates column schemas between Pig field descriptions and the platform's SchemaColumn model
 * in both directions. Reading from Pig, convertTypeFromPig recurses through bags, tuples and maps,
 * and generateSchema turns a relation into a Schema whose names pass through cleanPigFieldName and
 * SafeColumnNamer. Writing to Pig, toPigType renders a column as a Pig type string through the
 * array, map and tuple helpers and throws NotImplementedException for anything they do not handle.
 * generateSuggestions compares each stored relation with its target dataset and proposes
 * replacement schemas, while checkPigSchemaCompatibility and isFormatCompatible screen a dataset
 * before use.
 */
package com.daltetra.dip.pig;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.custom.CustomPythonFormatMeta;
import com.daltetra.dip.util.SafeColumnNamer;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.hproxy.model.pig.FieldDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PigSchemaTools {
	/**
	 * Keeps only the part after the last dot when that part is letters, digits and underscores, so
	 * "rel.price" becomes "price"; a name such as "a::b" does not match and is returned unchanged.
	 */
	private static final Pattern fieldCleaner = Pattern.compile("^(?:.*\\.)?([a-z0-9A-Z_]+?)$");
    /*
     * Identifiers (names) must
     * begin with a letter and be composed entirely of alphanumeric characters and the underscore
     * character.
     */
    private static Pattern pigLatinNamePattern = Pattern.compile(
                                            "^[a-zA-Z][a-zA-Z0-9_]*$");
	
	/**
	 * Scalar Pig types map directly, with long and biginteger both becoming BIGINT and bigdecimal
	 * becoming DOUBLE; chararray and any unrecognised type name fall through to STRING.
	 */
	public static SchemaColumn convertTypeFromPig(FieldDescription fd) {
		SchemaColumn sc = new SchemaColumn();
		// This name survives only on the scalar branches; the compound branches replace sc with a
		// column their helper builds and names itself.
		sc.setName(fd.name);
		
		switch (fd.type) {
		case "bag": sc = convertBagFromPig(fd); break;
		case "tuple": sc = convertTupleFromPig(fd); break;
		case "map": sc = convertMapFromPig(fd); break;
		
		case "bag-of-tuples": sc = convertBagOfTuples(fd); break;
		
		case "int": sc.setType(Type.INT); break;
		case "long": sc.setType(Type.BIGINT); break;
		case "biginteger": sc.setType(Type.BIGINT); break;
		case "float": sc.setType(Type.FLOAT); break;
		case "double": sc.setType(Type.DOUBLE); break;
		case "bigdecimal": sc.setType(Type.DOUBLE); break;
		case "boolean": sc.setType(Type.BOOLEAN); break;
	
		case "chararray": 
		default:
			sc.setType(Type.STRING);
		}
		return sc;
	}
	
	/**
	 * Treats fd itself as the tuple: its fields become the object content, and both the array and
	 * its content take fd's name.
	 */
	private static SchemaColumn convertBagOfTuples(FieldDescription fd) {
		SchemaColumn bag = new SchemaColumn();
		bag.setType(Type.ARRAY);
		bag.setName(fd.name);
		bag.arrayContent = convertTupleFromPig(fd);
		return bag;
	}

	/**
	 * Keys are always STRING named "key". Exactly one child field gives the value type; zero,
	 * several or null children give a STRING value, which is also named "key".
	 */
	private static SchemaColumn convertMapFromPig(FieldDescription fd) {
		SchemaColumn sc = new SchemaColumn();
		sc.setName(fd.name);
		sc.setType(Type.MAP);
		sc.mapKeys = new SchemaColumn();
		sc.mapKeys.setName("key");
		sc.mapKeys.setType(Type.STRING);
		if (fd.fields != null && fd.fields.size() == 1)
			sc.mapValues = convertTypeFromPig(fd.fields.get(0));
		else {
			sc.mapValues = new SchemaColumn();
			sc.mapValues.setType(Type.STRING);
			sc.mapValues.setName("key");
		}
		return sc;
	}

	private static SchemaColumn convertTupleFromPig(FieldDescription fd) {
		SchemaColumn sc = new SchemaColumn();
		sc.setName(fd.name);
		sc.setType(Type.OBJECT);
		sc.objectFields = new ArrayList<SchemaColumn>();
		
		// fd.fields must be non-null; each child goes back through convertTypeFromPig, so tuples
		// nested in tuples are converted at any depth.
		for (FieldDescription ofd : fd.fields)
			sc.objectFields.add(convertTypeFromPig(ofd));

		return sc;
	}

	private static SchemaColumn convertBagFromPig(FieldDescription fd) {

		// Accepts only a bag whose single field is a tuple, so bag{tuple(a:int)} becomes an ARRAY
		// of OBJECT with field a; any other bag shape throws, and fd.fields must be non-null.
		if (fd.fields.size() == 1 && fd.fields.get(0).type.equals("tuple")) {
			SchemaColumn sc = new SchemaColumn();
			sc.setName(fd.name);
			sc.setType(Type.ARRAY);
			sc.arrayContent = convertTupleFromPig(fd.fields.get(0));
			return sc;
		}
		else 
			throw new NotImplementedException("Unsupported bag type from Pig (only bag-of-tuples are supported");
	}
	

    /**
     * Every field is rendered with its checked name, so an OBJECT with a INT and b STRING gives
     * "tuple(a:int,b:chararray)".
     */
    private static String toPigTupleType(SchemaColumn type) {
    	List<String> pigFields = new ArrayList<String>();
    	for (SchemaColumn dkuField : type.objectFields) {
    		pigFields.add(toPigType(dkuField, true));
    	}
    	return "tuple(" + StringUtils.join(pigFields, ",") + ")";
    }
    
    /**
     * Only the value type is written, without a name, so STRING keys with INT values give
     * "map[int]"; any other key type throws.
     */
    private static String toPigMapType(SchemaColumn sc) {
    	if (sc.mapKeys.getType() != Type.STRING)
    		throw new NotImplementedException("Pig doesn't support non-string map keys (column " + sc.getName() + ")");
		return "map[" + toPigType(sc.mapValues, false) + "]";
    }

    /**
     * Only arrays of OBJECT are accepted, since they become bags of tuples: an array of OBJECT
     * with x INT gives "bag{tuple(x:int)}".
     */
    private static String toPigArrayType(SchemaColumn sc) {
    	if (sc.arrayContent.getType() != Type.OBJECT)
    		throw new NotImplementedException("The type array<" + sc.arrayContent.getType().toString().toLowerCase() + "> cannot be used in a Pig recipe. Only array<object> is supported, because Pig only supports bag of tuples. (in column " + sc.getName() + ").");
		return "bag{" + toPigTupleType(sc.arrayContent) + "}";
}

	/**
	 * Returns the name unchanged when it matches pigLatinNamePattern and throws otherwise; "col_2"
	 * passes while "2col" and "my-col" fail.
	 */
	public static String checkPigIdentifier(String name) {
		if (pigLatinNamePattern.matcher(name).matches())
			return name;
		else
			throw new NotImplementedException(
					"Invalid identifier : \"" + name + "\". Pig identifiers start with a letter and can be followed by any number of letters, digits, or underscores."
					);
	}

    
	/**
	 * Throws an exception if the schema can't be converted into Pig 
	 */
	public static void checkPigSchemaCompatibility(Dataset dataset) {
		// Converts every top-level column only so that any failure throws; the strings are
		// discarded. Top-level names go unchecked because prependName is false, but nested tuple
		// field names are checked. Every failure, including a null schema, is rethrown with the
		// dataset's full name in front.
		try {
			Schema schema = dataset.getSchema();
			if (schema == null)
				throw new RuntimeException("Invalid null schema");
			for (SchemaColumn sc : schema.getColumns())
				toPigType(sc, false);
		}
		catch (Exception e) {
			throw new RuntimeException("Error in dataset " + dataset.getFullName() + ": " + e.getMessage(), e);
		}
	}
	    
    
	/**
	 * @param prependName: whether to add "<col>:" before the type
	 */
    public static String toPigType(SchemaColumn sc, boolean prependName) {
    	// TINYINT and SMALLINT widen to int and DATE is written as chararray; with prependName a
    	// BIGINT column n gives "n:long", without it just "long", and any type not listed throws.
    	switch (sc.getType()) {
    	case TINYINT: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "int";
    	case SMALLINT: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "int";
    	case INT: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "int";
    	case BIGINT: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "long";
    	case FLOAT: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "float";
    	case DOUBLE: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "double";
    	case BOOLEAN: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "boolean";
    	case STRING: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "chararray";
    	case DATE: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + "chararray";
    	case ARRAY: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + toPigArrayType(sc);
    	case MAP: return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + toPigMapType(sc);
    	case OBJECT:return (prependName ? checkPigIdentifier(sc.getName()) + ":" : "") + toPigTupleType(sc);
    	default: throw new NotImplementedException("Unsupported type " + sc.getType() + " in Pig recipe (column " + sc.getName() + ")");
    	}
    }

	/**
	 * Two passes keep the names aligned: every cleaned name is handed to SafeColumnNamer before
	 * getSafeNames is read, and safeNames.get(i) then pairs with rel.fields.get(i). A relation
	 * with null fields yields an empty schema.
	 */
	public static Schema generateSchema(FieldDescription rel) {
		Schema schema = new Schema();
		if (rel.fields == null)
			return schema;
		SafeColumnNamer namer = new SafeColumnNamer();

		for (FieldDescription col : rel.fields) {
			String cleanName = cleanPigFieldName(col.name);
			namer.addUnsafe(cleanName);
		}
		List<String> safeNames = namer.getSafeNames();


		for (int i = 0 ; i < rel.fields.size(); ++i) {			
			FieldDescription col = rel.fields.get(i);
			String colName = safeNames.get(i);
			SchemaColumn sc = convertTypeFromPig(col);
			// Overwrites the raw Pig name set by convertTypeFromPig with the safe name.
			sc.setName(colName);
			schema.addColumn(sc);
		}
		return schema;
	}
    
	/**
	 * Null or blank input becomes "", which the pattern cannot match, so "" is returned.
	 */
	public static String cleanPigFieldName(String name) {
		if (StringUtils.isBlank(name))
			name = "";
		return fieldCleaner.matcher(name).replaceFirst("$1");
	}

	/**
	 * One proposed replacement: the serialized dataset carrying the schema generated from the
	 * relation, and the incompatibility messages that led to it.
	 */
	public static class Suggestion {
		public SerializedDataset dataset;
		public List<String> reasons;
	}
	

	public static class PigSchemaCoercionException extends Exception {
		private static final long serialVersionUID = 1L;
	
		PigSchemaCoercionException(String message) {
			super(message);
		}
	}
	
	/**
	 * Returns one Suggestion per mapping whose dataset schema disagrees with the generated one,
	 * and an empty list when pigSchema is null or nothing disagrees. A missing dataset throws
	 * RuntimeException and a missing or schemaless relation throws PigSchemaCoercionException,
	 * either of which ends the whole loop.
	 */
	public static List<Suggestion> generateSuggestions(DatasetsDAO dao, Map<String, FlowComputable> targetableDatasets, 
			List<FieldDescription> pigSchema, List<DatasetRelationMapping> dkuStoreMap) throws IOException, PigSchemaCoercionException {

		List<Suggestion> suggests = new ArrayList<Suggestion>();
		if (pigSchema == null)
			return suggests;
	
		for (DatasetRelationMapping mapping : dkuStoreMap) {
	
			// The cast expects every dataset named by a mapping to be a FlowDataset.
			FlowDataset flowDataset = (FlowDataset) targetableDatasets.get(mapping.dataset);
			if (flowDataset == null)
				throw new RuntimeException("Unable to find dataset '" + mapping.dataset + "'");
			Dataset dataset = flowDataset.getMandatory(dao);
	
			FieldDescription relation = null;
			// The loop does not stop at a match, so if several relations share the name the last
			// one is used.
			for (FieldDescription field : pigSchema)
				if (field.name.equals(mapping.relation))
					relation = field;
	
			if (relation == null)
				throw new PigSchemaCoercionException("Unable to find the relation '" + mapping.relation + "' (stored into the dataset '" + mapping.dataset + "')");
	
			if (relation.fields == null)
				throw new PigSchemaCoercionException("Relation " + mapping.relation + " does not have a schema, cannot DKUSTORE it");
	
			List<String> incompatibilityMsgs = SchemaComparator.findIncompatibilities(dataset.getSchema(), generateSchema(relation), true);
			if (incompatibilityMsgs.size() > 0) {
				// Rebuilding from the serialized form gives a second Dataset object, so setSchema
				// is called on it rather than on the one loaded through dao.
				Dataset datasetCopy = Dataset.fromSerialized(dataset.serialize());
				datasetCopy.setSchema(generateSchema(relation));
	
				Suggestion suggestion = new Suggestion();
				suggestion.reasons = incompatibilityMsgs;
				suggestion.dataset = datasetCopy.serialize();
				suggests.add(suggestion);
			}
		}
	        
		return suggests;
	}
	
	/**
	 * compatible starts false, so no() needs only to set the reason, while yes() leaves reason
	 * null.
	 */
	public static class PigCompatibilityStatus {
		public boolean compatible;
		public String reason;
		
		static PigCompatibilityStatus no(String reason) {
			PigCompatibilityStatus ret = new PigCompatibilityStatus();
			ret.reason = reason;
			return ret;
		}
		
		static PigCompatibilityStatus yes() {
			PigCompatibilityStatus ret = new PigCompatibilityStatus();
			ret.compatible = true;
			return ret;
		}
	}
	
	/**
	 * Checks run in order and the first failing reason is returned: the dataset must pass canHDFS,
	 * must have a format type, and that format's meta must not be a CustomPythonFormatMeta.
	 */
	public static PigCompatibilityStatus isFormatCompatible(Dataset dataset) {
		if (false == DatasetInspector.canHDFS(dataset))
			return PigCompatibilityStatus.no("Dataset is not compatible with HDFS");
		
		if (dataset.getFormatType() == null)
			return PigCompatibilityStatus.no("Dataset has no format");
		
		FormatMeta<?, ?> formatMeta = FormatFactory.getMeta(dataset.getFormatType());
		if (formatMeta instanceof CustomPythonFormatMeta)
			return PigCompatibilityStatus.no("The format of this dataset cannot be read by Pig");
			
		return PigCompatibilityStatus.yes();
	}

}
