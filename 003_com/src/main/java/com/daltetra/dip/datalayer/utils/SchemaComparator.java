/*
 * Compares an existing schema with a newly generated one and returns readable messages about what
 * does not match, where an empty list means no mismatch was found. Columns are paired by position.
 * findIncompatibilities checks blank names, names and types. findDifferences also checks comments,
 * custom fields and meanings before it checks types. Both return early when the existing schema is
 * empty or the column counts differ, and each column reports only its first failing check. Type
 * checks all go through addTypeDifferences, which compares JSON renderings of simplified copies
 * for non-primitive types and can compare string sizes when a dataset's SQL config enables it.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SchemaComparator {
        /**
         * Returns the SQL config's flag. A null dataset, params that are not an SQL config, or an
         * unset (null) flag all give false.
         */
        public static boolean isStringSizeChangeAsIncompatibility(Dataset dataset) {
            if (dataset == null) {
                return false;
            }
            DatasetHandler.DatasetParams dsParams = dataset.getParams();
            if (dsParams instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                AbstractSQLDatasetHandler.AbstractSQLConfig sqlParams = (AbstractSQLDatasetHandler.AbstractSQLConfig) dsParams;
                // The flag is a boxed Boolean, so null is mapped to false explicitly; unboxing a
                // null would throw.
                return sqlParams.stringSizeChangeAsIncompatibility != null ? sqlParams.stringSizeChangeAsIncompatibility : false ;
            }
            return false;
        }

        /**
         * The existing side is the dataset's own schema, so ds must be non-null here even though
         * isStringSizeChangeAsIncompatibility accepts null.
         */
        public static List<String> findIncompatibilities(Dataset ds, Schema generatedSchema, boolean caseSensitive) {
            return findIncompatibilities(ds.getSchema(), generatedSchema, caseSensitive, isStringSizeChangeAsIncompatibility(ds));
        }
        /**
         * The dataset only supplies the string-size flag, and a null ds turns that flag off.
         */
        public static List<String> findIncompatibilities(Dataset ds, Schema dsSchema, Schema generatedSchema, boolean caseSensitive) {
            return findIncompatibilities(dsSchema, generatedSchema, caseSensitive, isStringSizeChangeAsIncompatibility(ds));
        }

        /**
         * With no dataset to read the flag from, changes in string size are never reported.
         */
        public static List<String> findIncompatibilities(Schema existingSchema, Schema generatedSchema, boolean caseSensitive) {
            return findIncompatibilities(existingSchema, generatedSchema, caseSensitive, false);
        }

        /**
         * Columns are matched by index, not by name. For example, existing [a:int, b:string]
         * against generated [a:int, c:string] yields one message: a name change at position 1.
         */
        public static List<String> findIncompatibilities(Schema existingSchema, Schema generatedSchema, boolean caseSensitive, boolean stringSizeChangeAsIncompatibility) {
            List<String> incompatibilities = new ArrayList<String>();
            List<SchemaColumn> generatedColumns = generatedSchema.getColumns();
            List<SchemaColumn> existingColumns = existingSchema.getColumns();
            // This is reported even when the generated schema is empty too, so two empty schemas
            // still count as incompatible.
            if (existingColumns.isEmpty()) {
                incompatibilities.add("The existing schema is empty");
                return incompatibilities;
            }

            // A count mismatch returns at once, so no per-column messages are produced alongside
            // it.
            if (generatedColumns.size() != existingColumns.size()) {
                incompatibilities.add("Different number of columns (" + existingColumns.size() + " columns previously, " + generatedColumns.size() + " columns in the current recipe) ");
                return incompatibilities;
            }

            for (int i = 0; i < existingColumns.size(); i++) {
                SchemaColumn currentCol = existingColumns.get(i);
                SchemaColumn generatedCol = generatedColumns.get(i);
                // A blank existing name is reported without looking at the generated column at
                // all.
                if (StringUtils.isBlank(currentCol.getName())) {
                    incompatibilities.add("Column at position " + i + " is unnamed");
                } else if (!sameName(currentCol,generatedCol,caseSensitive)) {
                    incompatibilities.add("Column name changed at position " + i + " (\"" + generatedCol.getName() + "\" was called \"" + currentCol.getName() + "\" previously). ");
                } else {
                    // Types are compared only once the names match.
                    addTypeDifferences(currentCol, generatedCol, incompatibilities, stringSizeChangeAsIncompatibility);
                }
            }
            return incompatibilities;
        }

        /**
         * Uses the same positional walk as findIncompatibilities, with a longer chain per column:
         * comment, custom fields, meaning, then type. Only the first differing item is reported
         * per column. A column whose comment and type both changed yields only the description
         * message.
         */
        public static List<String> findDifferences(Schema existingSchema, Schema generatedSchema, boolean caseSensitive, boolean stringSizeChangeAsIncompatibility) {
            List<String> differences = new ArrayList<String>();
            List<SchemaColumn> generatedColumns = generatedSchema.getColumns();
            List<SchemaColumn> existingColumns = existingSchema.getColumns();
            if (existingColumns.isEmpty()) {
                differences.add("The existing schema is empty");
                return differences;
            }

            if (generatedColumns.size() != existingColumns.size()) {
                differences.add("Different number of columns (" + existingColumns.size() + " columns previously, " + generatedColumns.size() + " columns in the current recipe) ");
                return differences;
            }

            for (int i = 0; i < existingColumns.size(); i++) {
                SchemaColumn currentCol = existingColumns.get(i);
                SchemaColumn generatedCol = generatedColumns.get(i);
                if (StringUtils.isBlank(currentCol.getName())) {
                    differences.add("Column at position " + i + " is unnamed");
                } else if (!sameName(currentCol,generatedCol,caseSensitive)) {
                    differences.add("Column name mismatch at position " + i + " (\"" + generatedCol.getName() + "\" was called \"" + currentCol.getName() + "\" previously). ");
                } else if (!equals(currentCol.comment, generatedCol.comment)) {
                    differences.add("Column description changed for " + generatedCol.getName());
                } else {
                    // Custom fields count as equal only when both are null, or when both are set
                    // and JSON.jsonEquals agrees. A null on just one side is reported as a change.
                    boolean onlyLeftNull = currentCol.customFields == null && generatedCol.customFields != null;

                    boolean onlyRightNull =  currentCol.customFields != null && generatedCol.customFields == null;

                    boolean notNullsAndDifferent = currentCol.customFields != null && generatedCol.customFields != null && !JSON.jsonEquals(currentCol.customFields, generatedCol.customFields);

                    if(onlyLeftNull || onlyRightNull || notNullsAndDifferent) {
                        differences.add("Custom fields changed for " + generatedCol.getName());
                    } else if (!equals(currentCol.getMeaning() , generatedCol.getMeaning())) {
                        differences.add("Column meaning changed for " + generatedCol.getName() + ": " + currentCol.getMeaning() + " -> " + generatedCol.getMeaning());
                    } else {
                        addTypeDifferences(currentCol, generatedCol, differences, stringSizeChangeAsIncompatibility);
                    }
                }
            }
            return differences;
        }

    /**
     * Null-safe string equality: two nulls are equal, and exactly one null is not.
     */
    private static boolean equals(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else if (a != null && b != null) {
            return a.equals(b);
        }
        return false;
    }

        /**
         * Uses the null-safe StringUtils comparisons, so two null names count as the same name.
         */
        private static boolean sameName(SchemaColumn a, SchemaColumn b, boolean caseSensitive) {
            boolean sameName;
            if (caseSensitive) {
                sameName = StringUtils.equals(a.getName(), b.getName());
            } else {
                sameName = StringUtils.equalsIgnoreCase(a.getName(), b.getName());
            }
            return sameName;
        }

        private static void addComplexTypeDifferences(SchemaColumn currentCol, SchemaColumn generatedCol, List<String> differences) {
            // simplify changes the column in place, so it runs on deep copies to leave the
            // caller's schema columns untouched.
            SchemaColumn simpleCur = simplify(JSON.deepCopy(currentCol));
            SchemaColumn simpleGen = simplify(JSON.deepCopy(generatedCol));
            simpleCur.setName(null);
            simpleGen.setName(null);
            // Comparing JSON text after simplify means metadata such as nested comments, lengths
            // or original types cannot cause a mismatch; only the remaining structural fields can.
            if (!Objects.equals(JSON.json(simpleCur), JSON.json(simpleGen))) {
                differences.add("Complex type mismatch at column " + generatedCol.getName() + ", was :"
                        + JSON.json(simpleCur) + ", detected type is: "
                        + JSON.json(simpleGen));

            }
        }

        private static void addStringTypeDifferences(SchemaColumn currentCol, SchemaColumn generatedCol, List<String> differences) {
            // Any change in maxLength, whether the size grows or shrinks, is reported.
            if (currentCol.maxLength != generatedCol.maxLength) {
                differences.add("String type mismatch on size at column " + generatedCol.getName()
                        + ", size was :" + currentCol.maxLength + ", detected size is: "
                        + generatedCol.maxLength);
            }
        }

        private static void addTypeDifferences(SchemaColumn currentCol, SchemaColumn generatedCol, List<String> differences, boolean stringSizeChangeAsIncompatibility) {
            // Incompatible types give a single message, and the complex and string checks run only
            // when isCompatibleWith passes.
            if (!currentCol.getType().isCompatibleWith(generatedCol.getType())) {
                differences.add("Type mismatch at column " + generatedCol.getName() + " (type was \"" + currentCol.getType().getName() + "\", detected type is " + generatedCol.getType().getName() + "). ");
            } else {
                // The generated column's type decides whether the structural comparison runs.
                if (!generatedCol.getType().isPrimitive()) {
                    addComplexTypeDifferences(currentCol, generatedCol, differences);
                }

                // The size check runs only for STRING columns and only when the caller's flag asks
                // for it.
                if (generatedCol.getType() == Type.STRING && stringSizeChangeAsIncompatibility) {
                    addStringTypeDifferences(currentCol, generatedCol, differences);
                }
            }
        }

    // Strips everything but the structural type information, recursively
    private static SchemaColumn simplify(SchemaColumn col) {
        col.comment = null;
        col.customFields = null;
        col.setName(null);
        col.maxLength = 0;
        col.downcastedToStringFromMeaning = null;
        col.originalType = null;
        col.timestampNoTzAsDate = false;
        // Array content, map keys, map values and object fields are stripped the same way, so
        // metadata at any depth is ignored.
        if (col.arrayContent != null) {
            simplify(col.arrayContent);
        }
        if (col.mapKeys != null) {
            simplify(col.mapKeys);
        }
        if (col.mapValues != null) {
            simplify(col.mapValues);

        }
        if (col.objectFields != null) {
            for (SchemaColumn field : col.objectFields) {
                simplify(field);
            }
        }
        return col;
    }
}
