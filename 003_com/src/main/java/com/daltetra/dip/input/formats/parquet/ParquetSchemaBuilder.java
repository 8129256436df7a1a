/*
 * Builds the Parquet MessageType that matches a DSS schema, naming the message after the chosen
 * flavor and turning each column into a Parquet type. Every column is optional, and nested arrays,
 * maps and objects recurse through dssTypeToParquet with a fixed set of field names that
 * ParquetRowBuilder writes into. Names are lowercased when lowerCaseIdentifiers is set.
 * DATETIMENOTZ columns try, through reflection, to attach a timestamp logical type that is not
 * adjusted to UTC, and fall back to the TIMESTAMP_MILLIS original type. Two static fields record
 * the outcome of that attempt for every builder in the JVM, so the result of the first
 * DATETIMENOTZ column fixes how later ones are built.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Iterables;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.parquet.schema.ConversionPatterns;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

class ParquetSchemaBuilder {
    private static Logger logger = Logger.getLogger(ParquetSchemaBuilder.class);
    
    /**
     * Static, so after one reflection failure every DATETIMENOTZ column built later, by any
     * instance, uses the plain TIMESTAMP_MILLIS type without trying again.
     */
    private static boolean hasLoggedReflectionError = false;
    private final boolean lowerCaseIdentifiers;
    private final ParquetFormatConfig.Flavor flavor;
    
    public ParquetSchemaBuilder(boolean lowerCaseIdentifiers, ParquetFormatConfig.Flavor flavor){
        this.lowerCaseIdentifiers = lowerCaseIdentifiers;
        this.flavor = flavor;
    }

    /**
     * Gives the message name for each supported flavor; a flavor without a case here throws.
     */
    public static String messageTypeNameFromFlavor(ParquetFormatConfig.Flavor flavor){
        switch(flavor) {
        case HIVE: return "hive_schema";
        case PIG: return "pig_schema";
        case SPARK: return "spark_schema";
        default:
            throw new RuntimeException("Flavor "+flavor+" isn't supported");
        }
    }

    /**
     * Column order in the message follows the iteration order of columns, which must match the
     * order ParquetRowBuilder uses for field indexes.
     */
    public MessageType dssSchemaToParquet(Iterable<SchemaColumn> columns){
        MessageType mt = new MessageType(messageTypeNameFromFlavor(flavor), dssTypesToParquet(Iterables.toArray(columns, SchemaColumn.class)));
        return mt;
    }

    private Type[] dssTypesToParquet(SchemaColumn[] dssCol) {
        Type[] types = new Type[dssCol.length];
        for(int i = 0; i < dssCol.length; i++){
            types[i] = dssTypeToParquet(dssCol[i]);
        }
        return types;
    }

    private Type dssTypeToParquet(SchemaColumn dssCol) {
        // Columns and object fields are OPTIONAL, so any value left unwritten reads back as null.
        return dssTypeToParquet(dssCol, Type.Repetition.OPTIONAL);
    }

    /**
     * TINYINT and SMALLINT widen to INT32 with no narrower annotation, so readers see them as
     * plain 32-bit ints.
     */
    private Type dssTypeToParquet(SchemaColumn dssCol, Type.Repetition repetition) {
        String colName = dssCol.getName();
        if(lowerCaseIdentifiers) colName = colName.toLowerCase();
        
        switch(dssCol.getType()){
            case TINYINT:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT32, colName);
            case SMALLINT:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT32, colName);
            case INT:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT32, colName);
            case BIGINT:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT64, colName);
            case FLOAT:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.FLOAT, colName);
            case DOUBLE:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.DOUBLE, colName);
            case STRING:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.BINARY, colName, OriginalType.UTF8);
            case BOOLEAN:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.BOOLEAN, colName);
            case DATE:
                // INT96 with no annotation matches the nanotime value that writeHiveDate writes.
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT96, colName);
            case DATETIMENOTZ:
                // The fallback annotates INT64 millis with the older TIMESTAMP_MILLIS original
                // type.
                PrimitiveType base = new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT64, colName, OriginalType.TIMESTAMP_MILLIS);
                if(hasLoggedReflectionError) {
                    return base;
                }
                try {
                        // Any exception from the reflection path, not only a missing class, is
                        // caught below and gives the fallback.
                        return tryGetDatetimeNoTz(repetition, colName);
                } catch(Exception e){
                    if(!hasLoggedReflectionError){
                        Logger.getLogger("dip.parquet").info("Unable to set logicaltype annotation", e);
                        hasLoggedReflectionError = true;
                    }
                    return base;
                }
            case DATEONLY:
                return new PrimitiveType(repetition, PrimitiveType.PrimitiveTypeName.INT32, colName, OriginalType.DATE);
            case ARRAY:
                return dssArrayToParquet(dssCol, repetition);
            case MAP:
                return dssMapToParquet(dssCol, repetition);
            case OBJECT:
                return dssObjectToParquet(dssCol, repetition);
            default:
                throw new NotImplementedException("DSS type " + dssCol.getType().getName() + " is not supported by Parquet writer");
        }
    }

    /**
     * Remembers which way of attaching the annotation worked, so only the first DATETIMENOTZ
     * column probes; null means not yet probed.
     */
    private enum AnnotationPutVersion {V1, V2};
    private static AnnotationPutVersion annotationPutVersion = null;
    /**
     * Looks up the Parquet logical type API by name so the code still runs when those classes are
     * absent, in which case the exception leads the caller to use the fallback type.
     */
    private static PrimitiveType tryGetDatetimeNoTz(Type.Repetition repetition, String colName) throws Exception {
        Class<?> timeUnitClass = PrimitiveType.class.getClassLoader().loadClass("org.apache.parquet.schema.LogicalTypeAnnotation$TimeUnit");
        Object timeUnit = null;
        for (Object v : timeUnitClass.getEnumConstants()) {
            // Finds the MILLIS constant by its string form, since the enum type is known only
            // through reflection.
            if ("MILLIS".equals(v.toString())) {
                timeUnit = v;
                break;
            }
        }
        if (timeUnit == null) {
            throw new Exception("Unable to get MILLIS enum value via reflection");
        }

        Class<?> annotationClass = PrimitiveType.class.getClassLoader().loadClass("org.apache.parquet.schema.LogicalTypeAnnotation");
        Method timestampTypeMethod = annotationClass.getMethod("timestampType", Boolean.TYPE, timeUnit.getClass());
        // Calls the static timestampType(isAdjustedToUTC, unit) with false, the Parquet form of a
        // local date-time in milliseconds.
        Object annotation = timestampTypeMethod.invoke(null, false, timeUnit);
        
        if(annotationPutVersion == null) {
            // try with v1 first, fall back to the builder if the constructor is not accessible
            PrimitiveType annotated = null;
            try{
                annotated = putAnnotationV1(repetition, colName, annotationClass, annotation);
                annotationPutVersion = AnnotationPutVersion.V1;
            }catch(IllegalAccessException exc){
                logger.warn("Unable to set annotation on parquet column with old method: "+ExceptionUtils.getMessageWithCauses(exc));
                annotated = putAnnotationV2(repetition, colName, annotationClass, annotation);
                annotationPutVersion = AnnotationPutVersion.V2;
            }
            return annotated;
        } else if(annotationPutVersion == AnnotationPutVersion.V1){
            return putAnnotationV1(repetition, colName, annotationClass, annotation);
        } else if(annotationPutVersion == AnnotationPutVersion.V2){
            return putAnnotationV2(repetition, colName, annotationClass, annotation);
        }
        throw new NotImplementedException("Unexpected annotation setting method");
    }

    /**
     * Builds an INT64 column through Types.primitive(...).named(colName), then returns a copy with
     * the logical type annotation attached.
     */
    private static PrimitiveType putAnnotationV2(Type.Repetition repetition, String colName, Class<?> annotationClass, Object annotation)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method primitiveBuilder = Types.class.getMethod("primitive",
                PrimitiveType.PrimitiveTypeName.class,
                Type.Repetition.class);
        Types.PrimitiveBuilder builder =
                (Types.PrimitiveBuilder) primitiveBuilder.invoke(
                        null,
                        PrimitiveType.PrimitiveTypeName.INT64,
                        repetition);
        Method build = Types.PrimitiveBuilder.class.getMethod("named", String.class);
        PrimitiveType annotated = (PrimitiveType) build.invoke(builder, colName);
        Method withLogical = PrimitiveType.class.getMethod("withLogicalTypeAnnotation", annotationClass);
        return (PrimitiveType) withLogical.invoke(annotated, annotation);
    }

    private static PrimitiveType putAnnotationV1(Type.Repetition repetition, String colName, Class<?> annotationClass, Object annotation)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // getDeclaredConstructor also finds non-public constructors, which is why an
        // IllegalAccessException can arise here and trigger the builder path.
        Constructor<PrimitiveType> constructor = PrimitiveType.class.getDeclaredConstructor(Type.Repetition.class, PrimitiveType.PrimitiveTypeName.class, String.class, annotationClass);
        return constructor.newInstance(repetition, PrimitiveType.PrimitiveTypeName.INT64, colName, annotation);
    }

    /**
     * Maps an object column to a group of its fields; a schema with no field list is rejected.
     */
    private Type dssObjectToParquet(SchemaColumn dssCol, Type.Repetition repetition) {
        String colName = dssCol.getName();
        if(lowerCaseIdentifiers) colName = colName.toLowerCase();
        
        if(dssCol.objectFields == null){
            throw new RuntimeException("Invalid schema: object structure type is unspecified: "+JSON.prettyLog(dssCol));
        }
        SchemaColumn[] fields = dssCol.objectFields.toArray(new SchemaColumn[dssCol.objectFields.size()]);
        Type[] parquetTypes = dssTypesToParquet(fields);
        Set<String> dedupNames = new HashSet<String>();
        
        // Names are checked after lowercasing, so fields "Id" and "id" with lowerCaseIdentifiers
        // set both become "id" and fail here rather than producing an invalid group.
        for(Type t : parquetTypes){
            String name = t.getName();
            if(dedupNames.contains(name)){
                throw new RuntimeException("Duplicate field \""+name+"\" in object (lowerCaseIdentifiers="+lowerCaseIdentifiers+")\n"+
                                           JSON.prettyLog(dssCol));
            }
            dedupNames.add(name);
        }
        return new GroupType(repetition, colName, parquetTypes);
    }

    /**
     * Builds the standard map group; its repeated "map" entry with "key" and "value" fields is
     * what writeMap fills in.
     */
    private Type dssMapToParquet(SchemaColumn dssCol, Type.Repetition repetition) {
        String colName = dssCol.getName();
        if(lowerCaseIdentifiers) colName = colName.toLowerCase();
        
        if(dssCol.mapKeys == null){
            throw new RuntimeException("Invalid schema: type of map keys is unspecified: "+JSON.prettyLog(dssCol));
        }
        if(dssCol.mapValues == null){
            throw new RuntimeException("Invalid schema: type of map values is unspecified: "+JSON.prettyLog(dssCol));
        }

        // The key and value columns are deep-copied before being renamed, so the caller's schema
        // keeps its own names.
        SchemaColumn dssKeyColType = JSON.deepCopy(dssCol.mapKeys);
        dssKeyColType.setName("key");
        SchemaColumn dssValColType = JSON.deepCopy(dssCol.mapValues);
        dssValColType.setName("value");

        // The key is REQUIRED, as the map layout needs, while the value stays OPTIONAL so null
        // values can be left out.
        Type keyType = dssTypeToParquet(dssKeyColType, Type.Repetition.REQUIRED); // required group map(MAP_KEY_VALUE) { required binary key; optional binary value; }
        Type valType = dssTypeToParquet(dssValColType);
        return ConversionPatterns.mapType(repetition, colName, keyType, valType);
    }

    /**
     * The array layout depends on the flavor and must match writeArray's branch for the same
     * flavor.
     */
    private Type dssArrayToParquet(SchemaColumn dssCol, Type.Repetition repetition) {
        String colName = dssCol.getName();
        if(lowerCaseIdentifiers) colName = colName.toLowerCase();
        
        if(dssCol.arrayContent == null){
            throw new RuntimeException("Invalid schema: type of array elements is unspecified: "+JSON.prettyLog(dssCol));
        }

        switch(flavor){
            case HIVE:
            case SPARK:
                SchemaColumn content = JSON.deepCopy(dssCol.arrayContent);
                content.setName("array_element");
                // For HIVE and SPARK this gives a LIST group holding a repeated group "bag" with
                // one optional "array_element" field, the names writeHiveArray uses.
                return ConversionPatterns.listType(repetition, colName, new GroupType(Type.Repetition.REPEATED, "bag", dssTypeToParquet(content)));
            case PIG:
                content = JSON.deepCopy(dssCol.arrayContent);
                content.setName("bag");
                // PIG arrays are bags of tuples only, so any non-object element type fails while
                // the schema is being built, before any row is written.
                if (content.getType() != com.daltetra.dip.datasets.Type.OBJECT) {
                    throw new RuntimeException("Parquet Pig flavor doesn't support arrays of primitives. Only bag of tuples are supported (which are mapped to array of objects in DSS).");
                }
                // Here the object itself is the repeated "bag" field, with no wrapper group, which
                // matches writePigArray writing objects directly under "bag".
                Type t = dssTypeToParquet(content, Type.Repetition.REPEATED);
                return ConversionPatterns.listType(repetition, colName, t);
            default:
                throw new NotImplementedException("Parquet "+flavor+" flavor isn't implemented");
        }
    }
}
