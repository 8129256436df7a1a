/*
 * Converts a Parquet message type into the program's Schema, one column per top-level field,
 * recursing into nested groups, lists and maps. Primitive fields are typed from their physical
 * type plus their original-type annotation. INT32 dates and INT64 timestamps also depend on the
 * read temporal mode and on whether the top-level column of the same name in the current schema is
 * already DATE. List layout follows the flavor that RowTupleConverter.messageTypeNameToFlavor
 * derives from the message name, with the dataset default as fallback. A static flag shared by
 * every call stops the reflective timestamp lookup once it has failed.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.ReadTemporalMode;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;

public class ParquetSchemaConverter {
	private static Logger logger = Logger.getLogger("dip.parquet");

	/**
	 * Matched against the toString of the original type, so only these two annotations on INT64
	 * take the temporal path.
	 */
	static Set<String> TIMESTAMP_ORIGINAL_TYPES = Sets.newHashSet("TIMESTAMP_MILLIS", "TIMESTAMP_MICROS");
	/**
	 * Set after the first failed reflective lookup. From then on every INT64 timestamp skips the
	 * lookup and keeps isAdjustedToUTC true. It is static and unsynchronized, so all conversions
	 * in the JVM share it.
	 */
	private static boolean hasLoggedReflectionError = false;

	/**
	 * Builds a new Schema in field order. currentSchema may be null, in which case no field is
	 * matched to an earlier type. A message with no fields gives an empty schema.
	 */
	public static Schema convert(MessageType messageType, Schema currentSchema, ReadTemporalMode readTemporalMode, Flavor datasetDefaultFlavor) {
		Schema schema = new Schema();
		for (int i = 0; i < messageType.getFieldCount(); i++) {
			schema.addColumn(convertTypeToSchemaColumn(messageType, messageType.getType(i), currentSchema, readTemporalMode, datasetDefaultFlavor));
		}
		return schema;
	}

	/**
	 * The column is named after the Parquet field. Groups become ARRAY (through convertList), MAP
	 * or OBJECT, and children are converted with the same root type so they see the same flavor
	 * and temporal rules.
	 */
	private static SchemaColumn convertTypeToSchemaColumn(MessageType rootType, Type parquetType, Schema currentSchema, ReadTemporalMode readTemporalMode, Flavor datasetDefaultFlavor) {
		SchemaColumn sc = new SchemaColumn();
		sc.setName(parquetType.getName());
		
		// The lookup uses the bare field name on the top-level schema, and only for top-level
		// fields. A nested field that shares its name with a top-level column is not matched to
		// that column.
		boolean isTopLevel = rootType.containsField(parquetType.getName()) && rootType.getType(parquetType.getName()) == parquetType;
		SchemaColumn currentColumn = currentSchema != null && isTopLevel ? currentSchema.getColumn(parquetType.getName()) : null;
		
		if (parquetType.isPrimitive()) {
			convertPrimitiveToSchemaColumn(parquetType, sc, currentColumn, readTemporalMode);
		} else {
			GroupType groupType = parquetType.asGroupType();
			if (groupType.getOriginalType() == OriginalType.LIST) {
				convertList(sc, rootType, groupType, currentSchema, readTemporalMode, datasetDefaultFlavor);
			} else if (groupType.getOriginalType() == OriginalType.MAP) {
				// repeated key_value
				Type keyType = groupType.getType(0).asGroupType().getType(0);
				// The map layout is read by position: the first child of the first group is the
				// key and the second is the value, without checking their names.
				Type valueType = groupType.getType(0).asGroupType().getType(1);
				// Keys and values are never root fields, so isTopLevel is false for them and their
				// temporal typing depends only on readTemporalMode.
				sc.mapKeys = convertTypeToSchemaColumn(rootType, keyType, currentSchema, readTemporalMode, datasetDefaultFlavor);
				sc.mapValues = convertTypeToSchemaColumn(rootType, valueType, currentSchema, readTemporalMode, datasetDefaultFlavor);
				sc.setType(com.daltetra.dip.datasets.Type.MAP);
			} else {
				// Any other group, including one with no annotation, becomes OBJECT with one child
				// column per field, in field order.
				sc.objectFields = new ArrayList<SchemaColumn>();
				for (int i = 0; i < groupType.getFieldCount(); i++) {
					sc.objectFields.add(convertTypeToSchemaColumn(rootType, groupType.getType(i), currentSchema, readTemporalMode, datasetDefaultFlavor));
				}
				sc.setType(com.daltetra.dip.datasets.Type.OBJECT);
			}
		}

		return sc;
	}

	private static void convertPrimitiveToSchemaColumn(Type parquetType, SchemaColumn sc, SchemaColumn currentColumn, ReadTemporalMode readTemporalMode) {
		PrimitiveType pt = parquetType.asPrimitiveType();
		PrimitiveTypeName ptn = pt.getPrimitiveTypeName();
		// Empty string when the field has no annotation, so the timestamp set lookup in
		// convertInt64ToSchemaColumn misses and the field falls back to BIGINT.
		String originalTypeStr = pt.getOriginalType() != null ? pt.getOriginalType().toString() : "";

		switch (ptn) {
		case BINARY:
			// A DECIMAL with metadata is read as DOUBLE and keeps its precision and scale, e.g.
			// precision 10 and scale 2 give "decimal(10,2)". A BINARY without that annotation is
			// read as STRING.
			if (parquetType.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
				sc.setType(com.daltetra.dip.datasets.Type.DOUBLE);
				sc.withOriginalType("decimal(" + pt.getDecimalMetadata().getPrecision() + "," + pt.getDecimalMetadata().getScale() + ")");
			} else {
				sc.setType(com.daltetra.dip.datasets.Type.STRING);
			}
			break;
		case BOOLEAN:
			sc.setType(com.daltetra.dip.datasets.Type.BOOLEAN);
			break;
		case DOUBLE:
			sc.setType(com.daltetra.dip.datasets.Type.DOUBLE);
			break;
		case FIXED_LEN_BYTE_ARRAY:
			// Same DECIMAL-or-STRING rule as BINARY, for fixed-length arrays.
			if (parquetType.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
				sc.setType(com.daltetra.dip.datasets.Type.DOUBLE);
				sc.withOriginalType("decimal(" + pt.getDecimalMetadata().getPrecision() + "," + pt.getDecimalMetadata().getScale() + ")");
			} else {
				sc.setType(com.daltetra.dip.datasets.Type.STRING);
			}
			break;
		case FLOAT:
			sc.setType(com.daltetra.dip.datasets.Type.FLOAT);
			break;
		case INT32:
			convertInt32ToSchemaColumn(parquetType, pt, sc, currentColumn, readTemporalMode);
			break;
		case INT64:
			convertInt64ToSchemaColumn(parquetType, pt, sc, originalTypeStr, currentColumn, readTemporalMode);
			break;
		case INT96:
			// INT96 is always DATE, whatever readTemporalMode or the current schema say.
			sc.setType(com.daltetra.dip.datasets.Type.DATE);
			break;
		default:
			// Any other primitive type name aborts the whole conversion with
			// NotImplementedException.
			throw new NotImplementedException("DSS doesn't support Parquet/" + ptn);
		}
	}

	/**
	 * Checks run in order: DECIMAL first, then the two timestamp annotations, and BIGINT for
	 * everything else.
	 */
	private static void convertInt64ToSchemaColumn(Type parquetType, PrimitiveType pt, SchemaColumn sc, String originalTypeStr, SchemaColumn currentColumn, ReadTemporalMode readTemporalMode) {
		if (parquetType.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
			sc.setType(com.daltetra.dip.datasets.Type.DOUBLE);
			sc.withOriginalType("decimal(" + pt.getDecimalMetadata().getPrecision() + "," + pt.getDecimalMetadata().getScale() + ")");
		} else if (TIMESTAMP_ORIGINAL_TYPES.contains(originalTypeStr)) {
			boolean isMicros = originalTypeStr.equals("TIMESTAMP_MICROS");
			// Default used when the annotation cannot be read, so AS_TEMPORAL then gives DATE.
			boolean isAdjustedToUTC = true;
			if (!hasLoggedReflectionError) {
				try {
					// The method is looked up by name at run time. If the loaded Type class has no
					// such method, the NoSuchMethodException lands in the catch below and sets the
					// flag.
					Method getAnnotationMethod = parquetType.getClass().getMethod("getLogicalTypeAnnotation");
					Object annotation = getAnnotationMethod.invoke(parquetType);
					// Only a TimestampLogicalTypeAnnotation is asked for its UTC flag. A null or
					// any other annotation keeps the default of true.
					if (annotation != null && annotation.getClass().getSimpleName().equals("TimestampLogicalTypeAnnotation")) {
						Method isAdjustedToUTCMethod = annotation.getClass().getMethod("isAdjustedToUTC");
						isAdjustedToUTC = (Boolean)isAdjustedToUTCMethod.invoke(annotation);						
					}
				} catch (Exception e) {
					if (!hasLoggedReflectionError) {
						logger.info("Unable to get logicaltype annotation", e);
						hasLoggedReflectionError = true;
					}
				}
			}
			
			// An existing DATE column takes precedence and records the unit, e.g. TIMESTAMP_MILLIS
			// gives DATE with "date_milli". Without one, AS_TEMPORAL gives DATE if UTC-adjusted
			// and DATETIMENOTZ otherwise. Any other mode gives BIGINT holding the raw number.
			if (currentColumn != null && currentColumn.getType() == com.daltetra.dip.datasets.Type.DATE) {
				sc.withOriginalType(isMicros ? "date_micro" : "date_milli");
				sc.setType(com.daltetra.dip.datasets.Type.DATE);				
			} else if (readTemporalMode == ReadTemporalMode.AS_TEMPORAL) {
				if (isAdjustedToUTC) {
					sc.setType(com.daltetra.dip.datasets.Type.DATE);					
				} else {
					sc.setType(com.daltetra.dip.datasets.Type.DATETIMENOTZ);
				}
			} else {
				sc.setType(com.daltetra.dip.datasets.Type.BIGINT);				
			}
		} else {
			sc.setType(com.daltetra.dip.datasets.Type.BIGINT);
		}
	}

	/**
	 * DECIMAL becomes DOUBLE. The DATE annotation becomes DATE with "date_day" when the current
	 * column is DATE, DATEONLY under AS_TEMPORAL, and INT otherwise. Plain INT32 is INT.
	 */
	private static void convertInt32ToSchemaColumn(Type parquetType, PrimitiveType pt, SchemaColumn sc, SchemaColumn currentColumn, ReadTemporalMode readTemporalMode) {
		if (parquetType.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
			sc.setType(com.daltetra.dip.datasets.Type.DOUBLE);
			sc.withOriginalType("decimal(" + pt.getDecimalMetadata().getPrecision() + "," + pt.getDecimalMetadata().getScale() + ")");
		} else if(parquetType.getOriginalType() == OriginalType.DATE) {
			sc.setType(com.daltetra.dip.datasets.Type.DATEONLY);
			
			if (currentColumn != null && currentColumn.getType() == com.daltetra.dip.datasets.Type.DATE) {
				sc.withOriginalType("date_day");
				sc.setType(com.daltetra.dip.datasets.Type.DATE);				
			} else if (readTemporalMode == ReadTemporalMode.AS_TEMPORAL) {
				sc.setType(com.daltetra.dip.datasets.Type.DATEONLY);
			} else {
				sc.setType(com.daltetra.dip.datasets.Type.INT);				
			}
		}
		else {
			sc.setType(com.daltetra.dip.datasets.Type.INT);
		}
	}

	/**
	 * Sets sc to ARRAY with its element column in arrayContent, locating the element according to
	 * the flavor's list layout.
	 */
	private static void convertList(SchemaColumn sc, MessageType rootType, GroupType groupType, Schema currentSchema, ReadTemporalMode readTemporalMode, Flavor datasetDefaultFlavor) {
		// The layout of a list depends on the Parquet flavour/dialect.
		Flavor flavor = RowTupleConverter.messageTypeNameToFlavor(rootType.getName(), datasetDefaultFlavor);
		switch (flavor) {
		case SPARK:
		case HIVE:
			// Arrow-Spark & Arrow-Hive :
			// <list-repetition> group <name> (LIST) {
			//     repeated group list {
			//        <element-repetition> <element-type> element;
			//     }
			// }
			Type elementType = groupType.getType(0).asGroupType().getType(0);
			sc.setType(com.daltetra.dip.datasets.Type.ARRAY);
			sc.arrayContent = convertTypeToSchemaColumn(rootType, elementType, currentSchema, readTemporalMode, datasetDefaultFlavor);
			break;
		case PIG:
			// for Arrow-Pig, the repeated group itself is used as the element:
			// <list-repetition> group <name> (LIST) {
			//     repeated group bag {
			//        <element-repetition> <element-type> array_element;
			//     }
			// }
			elementType = groupType.getType(0);
			sc.setType(com.daltetra.dip.datasets.Type.ARRAY);
			sc.arrayContent = convertTypeToSchemaColumn(rootType, elementType, currentSchema, readTemporalMode, datasetDefaultFlavor);
			break;
		default:
			break; // column is left without a type
		}
	}
}
