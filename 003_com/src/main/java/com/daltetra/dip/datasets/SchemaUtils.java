/*
 * Renames, merges, validates and adjusts table schemas. The two suffixer classes append a suffix
 * to column identifiers under an optional length cap, shortening the identifier and numbering
 * collisions through findUniqueShortenedId. Each suffixer instance keeps a set of names already
 * handed out and a cache keyed by identifier and available length, so repeated calls give the same
 * answer and one instance should serve a group of columns that must stay distinct. The static
 * methods combine schemas by column name through indexColumns and mergeColumn, which widens types
 * in place; they also rename, lowercase and validate columns. fixupImplicitColumns and
 * fixSchemaForComparison add, move or drop the implicit `time` column for Treasure Data
 * connections so that target and data schemas stay comparable.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SAPHANASQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers and nested classes; apart from serialVersionUID it has no fields of
 * its own besides the shared logger.
 */
public class SchemaUtils implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Suffixes column identifiers so that, when maxLength is positive, id plus suffix fits within
     * maxLength. Generated names stay distinct from each other and from the schema column names
     * seeded in the constructor.
     */
    public static class SafeColumnIdentifierSuffixer {

        /**
         * Maps an original identifier to its chosen form for each available length (cap minus
         * suffix length), so the same id and budget give the same result on later calls of this
         * instance, even with a different suffix of equal length.
         */
        protected Map<String, Map<Integer, String>> shortenedIdentifiers = new HashMap<>();
        /**
         * Every name already claimed: the full schema column names from the constructor, each id
         * that fit without shortening, and each generated shortened id; findUniqueShortenedId
         * avoids all of them.
         */
        protected Set<String> shortenIdsSet = new HashSet<>();
        
        /**
         * Null when no schema was given, in which case addSuffix skips the pass over schema
         * columns.
         */
        protected Schema schema;
        /**
         * Total cap including the suffix; null, zero or a negative value means no cap at all.
         */
        private Integer maxLength;
        
        public SafeColumnIdentifierSuffixer(Integer maxLength, Schema schema) {
            this. maxLength = maxLength;
            if (schema != null) {
                this.schema = new Schema();
                for (SchemaColumn col: schema.columns) {
                    this.schema.addColumn(col);
                    // Seeding with full names keeps a later shortened id from taking the name of
                    // an existing column; concat with a null suffix yields just the name.
                    shortenIdsSet.add(concat(col.getName(), null));
                }
            }
        }
        
        /**
         * @return String a + b without null bs
         */
        protected String concat(String a, String b) {
            // A null suffix appends nothing; a null a makes the StringBuilder constructor throw
            // NullPointerException.
            if (b == null) {
                return new StringBuilder(a).toString();
            }
            return new StringBuilder(a).append(b).toString();
        }
        
        protected String applySuffix(String id, String suffix) {
            if (maxLength == null || maxLength <= 0) {
                return concat(id, suffix);
            } else {
                return applySuffixUsingMaxLength(id, suffix, maxLength);
            }
        }
        
        /**
         * Suffix identifier with given suffix, check that identifier length does not exceed maxIdentifierLength
         * If identifier exceeds maxIdentifierLength, shorten it and make it unique (including suffix)
         * @param id
         * @param suffix
         * @param maxIdentifierLength
         * @return The suffixed identifier, not exceeding maxIdentifierLength
         */
        protected String applySuffixUsingMaxLength(String id, String suffix, int maxIdentifierLength) {
            // Budget left for the id; StringUtils.length counts a null suffix as 0. Example: cap
            // 10 with suffix "_x" leaves 8.
            int maxLength = maxIdentifierLength - StringUtils.length(suffix);
            // An id that fits is returned unchanged and claimed, so no later shortened id can take
            // the same name.
            if (id.length() <= maxLength) {
                shortenIdsSet.add(id);
                return concat(id, suffix);
            } else {        
                // This class needs at least 7 characters of budget; a suffix as long as or longer
                // than the cap also ends here, since the budget is then zero or negative.
                if (maxLength < 7) {
                    throw new IllegalArgumentException("Identifier is too long ");
                }       
                // A cache hit returns the earlier choice, which keeps addSuffix stable because it
                // reprocesses every schema column on each call.
                if (shortenedIdentifiers.containsKey(id)) {
                    if (shortenedIdentifiers.get(id).containsKey(maxLength)) {
                        return concat(shortenedIdentifiers.get(id).get(maxLength), suffix);
                    } 
                } else {
                    shortenedIdentifiers.put(id, new HashMap<>());
                }
                
                // Example with budget 8: "customer_name" becomes "customer"; if that is taken,
                // "custom2", then "custom3" and so on, with no leading zero.
                String shortenedId = findUniqueShortenedId(id, maxLength, shortenIdsSet, false);

                shortenedIdentifiers.get(id).put(maxLength, shortenedId);
                shortenIdsSet.add(shortenedId);
                
                assert shortenedId.length() <= maxLength;
                return concat(shortenedId, suffix);
            }
        }
        
        /**
         * Returns columnIdentifier plus suffix, shortened when the cap requires it; the name used
         * is also recorded so later calls avoid it.
         */
        public String addSuffix(String columnIdentifier, String suffix) {
            String base = concat(columnIdentifier, suffix);
            
            // Schema columns are handled first, in schema order, so their shortened forms are
            // settled before the requested identifier; if the identifier is itself a schema
            // column, the second applySuffix call hits the cache and returns the same name.
            if (schema != null) {
                for (SchemaColumn col: schema.columns) {
                    // fill shortenIds with all the existing schema ids, in case they have to be shortened
                    applySuffix(col.getName(), suffix);
                }
            }
            
            String newId = applySuffix(columnIdentifier, suffix);
            
            if (!base.equals(newId)) {
                // identifier was shortened, because it was too long
                logger.warn("Column identifier '" + base + "' was changed to '" + newId + "'");
            }
            return newId;
        }
        
    }
    
    /**
     * Wrapper on SafeColumnIdentifierSuffixer in case we don't want to suffix ids based on an existing schema
     */
    public static class SchemalessSafeColumnIdentifierSuffixer extends SafeColumnIdentifierSuffixer {

        /**
         * Starts with empty sets, so only names produced by earlier calls on this instance are
         * avoided.
         */
        public SchemalessSafeColumnIdentifierSuffixer(Integer maxLength) {
            super(maxLength, null);
        }

        /**
         * Results depend only on the order of earlier calls on this instance, since there are no
         * schema columns to register first.
         */
        @Override
        public String addSuffix(String columnIdentifier, String suffix) {
            String base = concat(columnIdentifier, suffix);
            
            String newId = applySuffix(columnIdentifier, suffix);
            
            if (!base.equals(newId)) {
                // identifier was shortened, because it was too long
                logger.warn("Column identifier '" + base + "' was changed to '" + newId + "'");
            }
            return newId;
        }

        /**
         * Unlike the base version, accepts any budget of 2 or more, pads single-digit numbers with
         * a leading zero, and also renames an id that fits when a shortened id generated earlier
         * already took its name.
         */
        @Override
        protected String applySuffixUsingMaxLength(String id, String suffix, int maxIdentifierLength) {
            int maxLen = maxIdentifierLength - StringUtils.length(suffix);
            // Target length: the id's own length when it fits, otherwise the budget; it is also
            // the cache key.
            int length = Math.min(id.length(), maxLen);
            
            if (id.length() <= maxLen) {
                
                if (!shortenIdsSet.contains(id)) {
                    shortenIdsSet.add(id);
                    // The first time a fitting id is seen it is cached as mapping to itself, so a
                    // repeat call finds that entry and returns the id unchanged instead of
                    // renaming it.
                    shortenedIdentifiers.computeIfAbsent(id, k -> new HashMap<>()).putIfAbsent(length, id);
                    return concat(id, suffix);
                } else if (shortenedIdentifiers.containsKey(id) 
                        && shortenedIdentifiers.get(id).containsKey(length) 
                                && id.equals(shortenedIdentifiers.get(id).get(length))) {

                    // already encountered
                    return concat(id, suffix);
                }
            }
                
            // Reached for ids longer than the budget and for fitting ids whose name another id's
            // shortened form already claimed. findUniqueShortenedId cuts two characters, so length
            // must be at least 2; a budget of zero or less also fails here.
            if (length <= 1) {
                throw new IllegalArgumentException(
                        "Identifier '" + id + "' cannot be suffixed with '" + suffix + "' with a max length of " + maxIdentifierLength + " (max length should be at least " + (StringUtils.length(suffix)+2) + " with this suffix)");
            }
            if (shortenedIdentifiers.containsKey(id)) {
                if (shortenedIdentifiers.get(id).containsKey(length)) {
                    return concat(shortenedIdentifiers.get(id).get(length), suffix);
                }
            } else {
                shortenedIdentifiers.put(id, new HashMap<>());
            }

            // Example with budget 8: "abcdefghij" gives "abcdefgh", then "abcdefghik" gives
            // "abcdef02"; a later "abcdefgh" fits but is already claimed and not cached to itself,
            // so it becomes "abcdef03".
            String shortenedId = findUniqueShortenedId(id, length, shortenIdsSet, true);
            
            shortenedIdentifiers.get(id).put(length, shortenedId);
            shortenIdsSet.add(shortenedId);

            
            assert shortenedId.length() <= maxLen;
            return concat(shortenedId, suffix);
        }
    }

    /**
     * Shortens an id to the given length; if that is already taken, replaces its last two characters by a unique number
     * Throws an IllegalArgumentException if no unique shortened id is found
     * @param id
     * @param length
     * @param shortenedIdsSet  contains ids already used as shortened ids
     * @param prependZero : prepend 0 in front of one digit numbers, typically for accurate alpha-numeric ordering of hashes
     * @return unique shortened id, not present in shortenedIdsSet
     */
    private static String findUniqueShortenedId(String id, int length, Set<String> shortenedIdsSet, boolean prependZero) {
        // Requires 2 <= length <= id.length(), which both callers ensure; otherwise substring
        // throws.
        String shortenedId = id.substring(0, length);
        // n=2 tests the plain prefix, and each later n tests the candidate built in the step
        // before, i.e. numbers 2 to 99; if the candidate ending in 99 is also taken, n reaches 100
        // and the method throws.
        for (int n = 2; n <= 100; n++) {
            if (!shortenedIdsSet.contains(shortenedId)) {
                return shortenedId;
            } else if (n == 100){
                throw new IllegalArgumentException("Cannot shorten more than 100 ids with the same base");
            } else {
                // Example with id "abcdefghij" and length 8: n=2 gives "abcdef2", or "abcdef02"
                // with prependZero; n=10 gives "abcdef10", so two-digit numbers keep the full
                // length.
                shortenedId = id.substring(0, length - 2) + (prependZero && n < 10 ? "0" : "") + n;
            }
        }
        return shortenedId;
    }

    /**
     * Picks the JDBC metadata value that names the result column at 1-based columnIdx; only the
     * SAP HANA dialect reads the label, which JDBC defines as the suggested title, usually the AS
     * alias.
     */
    public static String getColumnNameToUse(SQLDialect dialect, ResultSetMetaData rsmd, int columnIdx) throws SQLException {
        if (dialect instanceof SAPHANASQLDialect) {
            // use the 'label' rather than the 'name' of the column
            return rsmd.getColumnLabel(columnIdx);
        } else {
            return rsmd.getColumnName(columnIdx);
        }
    }

    public static String cleanupColumnName(String columnName) {
        // Names without '*' or '(' are returned as is, even if they contain ')'; otherwise all
        // three characters become underscores, e.g. "count(*)" gives "count___".
        if (!columnName.contains("*") && !columnName.contains("(")) {
            return columnName;
        }
        return columnName.replace('*', '_').replace('(', '_').replace(')', '_');
    }

    /**
     * Result holds s1's columns in order, then each s2 column whose name s1 lacks; a same-named
     * column is merged into the result's matching entry via mergeColumn.
     */
    public static Schema union(Schema s1, Schema s2) {
        Schema union = new Schema();
        union.addColumns(s1.getColumns());
        // Built once from s1's columns only, so each s2 column is matched against s1 names, not
        // against s2 columns added in this loop.
        Map<String, SchemaColumn> index = indexColumns(union);
        
        for (SchemaColumn col : s2.columns) {
            SchemaColumn previous = index.get(col.getName());
            if (previous == null) {
                union.addColumn(col);
            } else {
                mergeColumn(previous, col);
            }
        }
        return union;
    }

    /**
     * Changes col1 only. Differing types widen to their common super type, or to STRING when there
     * is none; two STRING columns keep the larger max length.
     */
    private static void mergeColumn(SchemaColumn col1, SchemaColumn col2) {
        if (col1.getType() != col2.getType()) {
            Type newType = col1.getType().commonSuperType(col2.getType());
            if (newType == null) {
                newType = Type.STRING;
            }
            logger.warn("Type conflict: " + col1.getType().toString() + "/" + col2.getType().toString() + ": fallback to " + newType.toString());
            col1.setType(newType);
        } else if (Type.STRING == col1.getType()) {
            col1.withMaxLength(Math.max(col1.getMaxLength(), col2.getMaxLength()));
        }
    }

    /**
     * Keeps only names present in both, in s1's order; the s1 column objects themselves are merged
     * with their s2 counterparts and placed in the result, so s1's columns change too.
     */
    public static Schema intersect(Schema s1, Schema s2) {
        Map<String, SchemaColumn> index1 = indexColumns(s1);
        Map<String, SchemaColumn> index2 = indexColumns(s2);
        // Sets.intersection returns a view over both key sets; it is only read here.
        Set<String> columnNames = Sets.intersection(index1.keySet(), index2.keySet());
        Schema inter = new Schema();
        for (SchemaColumn previous : s1.columns) {
            if (columnNames.contains(previous.getName())) {
                SchemaColumn col = index2.get(previous.getName());
                mergeColumn(previous, col);
                inter.addColumn(previous);
            }
        }
        return inter;
    }

    /**
     * Lowercases in place with the default locale and returns the same schema; blank names are
     * left untouched.
     */
    public static Schema lowerCase(Schema s) {
        for (SchemaColumn c : s.columns) {
            if (StringUtils.isNotBlank(c.getName())) {
                c.setName(c.getName().toLowerCase());
            }
        }
        return s;
    }

    /**
     * When names repeat, the last column with that name wins.
     */
    public static Map<String, SchemaColumn> indexColumns(Schema schema) {
        Map<String, SchemaColumn> index = new HashMap<>();
        for (SchemaColumn col : schema.columns) {
            index.put(col.getName(), col);
        }
        return index;
    }

    /**
     * Rejects a null or empty schema, blank names and duplicate names (compared case-sensitively);
     * it stops at the first problem found.
     */
    public static void checkSchema(Schema schema) throws IllegalArgumentException {
        if (schema == null || schema.columns == null || schema.columns.size() == 0) {
            throw new IllegalArgumentException("Schema is empty.");
        }
        Set<String> usedNames = new HashSet<>();
        for (SchemaColumn col : schema.columns) {
            if (StringUtils.isBlank(col.getName())) {
                throw new IllegalArgumentException("Column has no name.");
            }
            if (usedNames.contains(col.getName())) {
                throw new IllegalArgumentException("Duplicate column name: " + col.getName());
            }
            usedNames.add(col.getName());

            // A NullPointerException from getType is reported as a missing type.
            try {
                col.getType();
            } catch (NullPointerException npe) {
                throw new IllegalArgumentException("Column " + col.getName() + " has no type");
            }
        }
    }

    /**
     * True only if every column type is primitive; a schema with no columns also yields true.
     */
    public static boolean isSafeForImpala(Dataset dataset) {
        for (SchemaColumn column : dataset.getSchema().getColumns() ) {
            if ( ! column.getType().isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove all non-word characters (anything other than letters, digits and underscores)
     */
    public static String removeNonWordCharacters(String identifier) {
        // Without the UNICODE_CHARACTER_CLASS flag \W matches anything outside ASCII letters,
        // digits and underscore, so "café-1" becomes "caf1".
        return identifier.replaceAll("\\W", "");
    }

    /**
     * Apply user override renaming of columns and optionally lowercase them
     */
    public static void applyOverrides(Schema schema, Map<String, String> outputColumnNameOverrides, boolean lowerCaseColumnsNames) {
        // Overrides are looked up by each column's current name; a missing or blank entry keeps
        // the name. Renaming runs before lowercasing, so override values are lowercased too.
        if (outputColumnNameOverrides != null) {
            for (SchemaColumn sc : schema.columns) {
                String override = outputColumnNameOverrides.get(sc.getName());
                if (StringUtils.isNotBlank(override)) {
                    sc.setName(override);
                }
            }
        }

        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
    }

    /**
     * Makes sure the Schema contains the expected implicit columns for Treasure Data connections, i.e. `time` at the last position
     * If the `time` column exists but is not of an integer type, throws an exception
     */
    public static void fixupImplicitColumns(String connectionType, Schema schema) {
        // Leaves the schema unchanged for other connection types.
        if (DatasetInspector.isTreasureData(connectionType)) {
            // Matching ignores case and only the first matching column is used.
            SchemaColumn timeColumn = schema.columns.stream().filter(SchemaUtils::columnNameEqualsTimeIgnoreCase).findFirst().orElse(null);
            if (timeColumn != null) {
                Type timeColumnType = timeColumn.getType();
                // Any other type, including a null type, throws.
                if (timeColumnType != Type.BIGINT && timeColumnType != Type.TINYINT && timeColumnType != Type.SMALLINT && timeColumnType != Type.INT) {
                    throw new IllegalStateException("If TreasureData datasets define a column named 'time', it must be of type BIGINT but found type " + timeColumnType);
                }
                // Move the time column to the last position
                SchemaColumn lastColumn = schema.columns.get(schema.columns.size()-1);
                // Compared by identity; the list is non-empty because timeColumn was found in it.
                if (lastColumn != timeColumn) {
                    // Removing then appending moves the column to the end and shifts the columns
                    // after it left by one.
                    schema.columns.remove(timeColumn);
                    schema.columns.add(timeColumn);
                }
            } else {
                // With no time column, a BIGINT one is appended at the end.
                timeColumn = new SchemaColumn("time", Type.BIGINT);
                timeColumn.comment = "Unixtime";
                schema.columns.add(timeColumn);
            }
        }
    }

    /**
     * Makes the targetSchema consistent with the dataSchema, in particular by removing the `time` column in case the dataSchema does not contain it
     */
    public static void fixSchemaForComparison(String connectionType, Schema targetSchema, Schema dataSchema) {
        if (DatasetInspector.isTreasureData(connectionType)) {
            // Acts only when the column counts differ and the target has a time column the data
            // lacks, such as one appended by fixupImplicitColumns; every case-insensitive match is
            // then removed from the target.
            if (dataSchema.getColumns().size() != targetSchema.getColumns().size()) {
                boolean targetSchemaHasTimeColumn = targetSchema.getColumns().stream().anyMatch(SchemaUtils::columnNameEqualsTimeIgnoreCase);
                boolean dataSchemaHasTimeColumn = dataSchema.getColumns().stream().anyMatch(SchemaUtils::columnNameEqualsTimeIgnoreCase);
                if (targetSchemaHasTimeColumn && !dataSchemaHasTimeColumn) {
                    targetSchema.getColumns().removeIf(SchemaUtils::columnNameEqualsTimeIgnoreCase);
                }
            }
        }
    }

    private static boolean columnNameEqualsTimeIgnoreCase(SchemaColumn c) {
        return c != null && c.getName() != null && c.getName().toLowerCase(Locale.ROOT).equals("time");
    }

    /**
     * Shared by the nested suffixers and the static methods for rename and type-conflict warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.schema");
}
