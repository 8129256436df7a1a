/*
 * Builds string-to-string variable maps for recipe runs and substitutes them into text. The add*
 * methods fill a caller-supplied mutable map with partition dimension values of target and source
 * datasets, calendar offsets for time dimensions, the root location of filesystem-backed datasets,
 * and SQL partition filter clauses; a later put with the same key overwrites an earlier one.
 * getSQLTableVariables instead returns a fresh map of table variables for every input and output
 * reference of a recipe. substitute replaces bare $NAME tokens first, longest names first, and
 * then resolves ${NAME} placeholders from the same map, while substituteSafe resolves only the
 * ${NAME} form.
 */
package com.daltetra.dip.dataflow.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.utils.DatasetVariablesUtils.InRecipeVariableUsageContext;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jspecify.annotations.Nullable;

public class FlowVariables {

    /**
     * Target variables use the DKU_DST_ prefix. Each partitioned source gets
     * DKU_SRC_<datasetName>_ variables, and also the shorter DKU_SRC_ ones when the subgraph has
     * exactly one source.
     */
    public static void addPartitioningVariables(AuthCtx authCtx, final Map<String, String> additionalVariables, RunnableSubgraph subgraph, DatasetsDAO datasetsDAO) throws IOException, CodedException, DKUSecurityException {
        // All targets share the DKU_DST_ prefix, so the last processed target wins
        for (FlowPartitionable fds : subgraph.getPartitionedTargets()) {
            Partitionable dataset = fds.getPartitioned(datasetsDAO);
            Partition targetPart = subgraph.getTargetPartitions().get(fds.getFullName());
            addVariablesForDstDataset(authCtx, additionalVariables, dataset, targetPart, "DKU_DST_");
        }
        for (FlowPartitionable fds : subgraph.getPartitionedSources()) {
            Partitionable dataset = fds.getPartitioned(datasetsDAO);
            // The partitionable is cast to FlowComputable to look up its source partitions, so a
            // source that is not a FlowComputable fails here with a ClassCastException.
            List<Partition> sourceParts = subgraph.getSourcePartitions((FlowComputable) fds);
            String prefix = "DKU_SRC_" + dataset.getName() + "_";
            addVariablesForSrcDataset(authCtx, additionalVariables, dataset, sourceParts, prefix);
            // The count covers every source of the subgraph, not only the partitioned ones, so a
            // partitioned source next to an unpartitioned one gets only the long-prefix names.
            if (subgraph.getSources().size() == 1) {
                // Single input datasets make shorter variables
                prefix = "DKU_SRC_";
                addVariablesForSrcDataset(authCtx, additionalVariables, dataset, sourceParts, prefix);
            }
        }
    }

    /**
     * Recipe types in this set are flagged to the dataset SQL variable builder as supporting only
     * a single SELECT statement.
     */
    private final static Set<String> INJECT_SQL_QUERY_RECIPE_TYPES = new HashSet<>(Arrays.asList(
            SQLQueryRecipeMeta.META.getType(),
            SQLScriptRecipeMeta.META.getType(),
            HiveRecipeMeta.META.getType()));

    /* Get the variables of SQL tables of inputs and outputs of the recipe
     */
    public static Map<String, String> getSQLTableVariables(
            final AuthCtx authCtx,
            SerializedRecipe recipe) throws IOException, DKUSecurityException {
        return getSQLTableVariables(authCtx, recipe, false);
    }

    /**
     * Inputs pass the caller's isForHiveValidation flag, while outputs always pass false. Each
     * reference carries its position inside its role's item list, tagged "input" or "output". All
     * results are merged with putAll, so a key produced by a later reference replaces the same key
     * from an earlier one.
     */
    public static Map<String, String> getSQLTableVariables(
            final AuthCtx authCtx,
            SerializedRecipe recipe,
            final boolean isForHiveValidation) throws IOException, DKUSecurityException {
        Map<String, String> result = new HashMap<>();
        for (Entry<String, InputRole> inputs : recipe.getInputsUnsafe().entrySet()) {
            List<RecipeInput> roleItems = inputs.getValue().items;
            for (int i = 0; i < roleItems.size(); ++i) {
                SerializedRecipe.RecipeInput input = roleItems.get(i);
                result.putAll(getSQLTableVariables(authCtx, recipe, input.ref, "input", i, isForHiveValidation));
            }
        }
        for (Entry<String, OutputRole> outputs : recipe.getOutputsUnsafe().entrySet()) {
            List<RecipeOutput> roleItems = outputs.getValue().items;
            for (int i = 0; i < roleItems.size(); ++i) {
                SerializedRecipe.RecipeOutput output = roleItems.get(i);
                result.putAll(getSQLTableVariables(authCtx, recipe, output.ref, "output", i, false));
            }
        }
        return result;
    }

    /**
     * Fetches the DatasetsDAO bean from the Spring context on each call and resolves the reference
     * relative to the recipe's project. A reference with no stored dataset adds nothing, so the
     * returned map is empty rather than an error.
     */
    private static Map<String, String> getSQLTableVariables(
            final AuthCtx authCtx,
            SerializedRecipe recipe,
            String ref,
            String prefix,
            int indexInRole,
            boolean isForHiveValidation) throws IOException, DKUSecurityException {
        Map<String, String> result = new HashMap<>();
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, ref);
        SerializedDataset sd = datasetsDAO.getOrNull(loc);
        if (sd != null) {
            Dataset dataset = Dataset.fromSerialized(sd);
            // recipe.type is matched against the set of SQL query, SQL script and Hive recipe
            // types.
            boolean recipeOnlySupportsSingleSelectStatement = INJECT_SQL_QUERY_RECIPE_TYPES.contains(recipe.type);
            result.putAll(DatasetVariablesUtils.getSQLVariablesForDataset(
                    InRecipeVariableUsageContext.builder()
                            .withAuthCtx(authCtx)
                            .withDataset(dataset)
                            .withUsageLabel(recipe.name)
                            .withIsForHiveValidation(isForHiveValidation)
                            .withOnlySupportsSingleSelectStatement(recipeOnlySupportsSingleSelectStatement)
                            .withIndexInRole(prefix, indexInRole)
                            .withDatasetSmartRef(ref)
                            .build()));
        }
        return result;
    }

    /**
     * Every source dataset gets DKU_PARTITION_FILTER_<datasetName> variables, and when the
     * subgraph has exactly one source the unsuffixed DKU_PARTITION_FILTER ones are added too.
     */
    public static void addWhereClauseVariables(final Map<String, String> additionalVariables, RunnableSubgraph subgraph, DatasetsDAO datasetsDAO, SQLDialect dialect) throws IOException {
        for (FlowDataset fds : subgraph.getSourceDatasets()) {
            Dataset dataset = fds.getMandatory(datasetsDAO);
            List<Partition> sourceParts = subgraph.getSourcePartitions(fds);
            addWhereClauseVariablesForSrcDataset(additionalVariables, dataset, sourceParts, "_" + dataset.getName(), dialect);
            if (subgraph.getSources().size() == 1) {
                addWhereClauseVariablesForSrcDataset(additionalVariables, dataset, sourceParts, "", dialect);
            }
        }
    }

    /**
     * The location variable is written before the partition check, so an unpartitioned filesystem
     * dataset still gets DKU_LOCATION_<name>. Its key ignores the prefix, so a source and a target
     * with the same name share it.
     */
    public static void addVariablesForDstDataset(
            final AuthCtx authCtx,
            final Map<String, String> additionalVariables,
            final Partitionable partitioned,
            final Partition partition,
            String prefix) throws IOException, CodedException, DKUSecurityException {
        // The handler is only built for datasets whose handler meta reports a filesystem type, and
        // try-with-resources closes it once the root path has been read.
        if (partitioned instanceof Dataset && DatasetHandlerFactory.getMeta((Dataset) partitioned).isFS()) {
            try (AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler)DatasetHandlerFactory.build(authCtx, ((Dataset) partitioned))) {

                String preferredLocation = fsdh.getInformationalRootPath();
                /*
                 * The informational root path may be a non-local URL (e.g. s3://bucket/...)
                 */
                additionalVariables.put("DKU_LOCATION_" + partitioned.getName(), preferredLocation);
            }
        }

        // A null partition or a partition without a scheme means the target is unpartitioned and
        // gets no dimension variables.
        if(partition == null || partition.getScheme() == null) return; // not partitioned

        for(String dimName : partition.getScheme().getDimensionNames()) {
            Dimension dim = partition.getScheme().getDimension(dimName);
            DimensionValue dimVal = partition.getDimensionValues().get(dimName);

            // Time dimensions get the expanded calendar variables in addition to the raw id. The
            // value is cast to TimeDimensionValue, so a time dimension must carry a time value.
            if (dim instanceof TimeDimension) {
                addVariablesForTimeDimension(additionalVariables, (TimeDimension) dim, (TimeDimensionValue) dimVal, prefix);
            }

            // Every dimension, time or not, also gets prefix+dimName set to the raw partition id.
            additionalVariables.put(prefix + dimName, dimVal.id());
        }
    }

    public static void addVariablesForSrcDataset(
            final AuthCtx authCtx,
            final Map<String, String> additionalVariables,
            final Partitionable partitioned,
            final List<Partition> partitions,
            String prefix) throws IOException, DKUSecurityException, CodedException {
        if (partitioned instanceof Dataset && DatasetHandlerFactory.getMeta((Dataset) partitioned).isFS()) {
            try (AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler)DatasetHandlerFactory.build(authCtx, ((Dataset) partitioned))) {
                String preferredLocation = fsdh.getInformationalRootPath();
                /*
                 * The informational root path may be a non-local URL (e.g. s3://bucket/...)
                 */
                additionalVariables.put("DKU_LOCATION_" + partitioned.getName(), preferredLocation);
            }
        }

        // Only the first partition's scheme is checked. An empty list passes this check, but the
        // later loops then add nothing, so only the location variable can appear.
        if (partitions.size() >= 1 && partitions.get(0).getScheme() == null) return; // not partitioned

        // With exactly one partition the per-dimension variables match the target ones. The
        // FIRST_DATE, LAST_DATE and _VALUES variables below are still computed for that single
        // partition as well.
        if (partitions.size() == 1) {
            for (String dimName : partitioned.getPartitioningSchema().getDimensionNames()) {
                Dimension dim = partitioned.getPartitioningSchema().getDimension(dimName);
                DimensionValue dimVal = partitions.get(0).getDimensionValues().get(dimName);

                if (dim instanceof TimeDimension) {
                    addVariablesForTimeDimension(additionalVariables, (TimeDimension) dim, (TimeDimensionValue) dimVal, prefix);
                }

                additionalVariables.put(prefix + dimName, dimVal.id());
            }
        }

        // compute [FIRST_DATE..LAST_DATE] and list of values for each dimension
        List<String> timeIds = new ArrayList<>();
        // Sets drop duplicate ids across partitions, and because they are hash sets the later
        // joined order is unspecified.
        Map<String, Set<String>> values = Maps.newHashMap();

        for (Partition p : partitions) {
            for (String dimName : partitioned.getPartitioningSchema().getDimensionNames()) {
                Dimension dim = partitioned.getPartitioningSchema().getDimension(dimName);
                String partitionId = p.getDimensionValues().get(dimName).id();

                Set<String> list = values.get(dimName);
                if (list == null) {
                    list = Sets.newHashSet();
                    values.put(dimName, list);
                }
                list.add(partitionId);

                // Ids from all time dimensions go into one list, and duplicates are kept, since
                // only the first and last entries are used.
                if (dim instanceof TimeDimension) {
                    timeIds.add(partitionId);
                }
            }
        }

        if (timeIds.size() > 0) {
            // After sorting with PartitioningUtils.sortIdsList, the first and last ids become
            // FIRST_DATE and LAST_DATE.
            PartitioningUtils.sortIdsList(timeIds, false);
            additionalVariables.put(prefix + "FIRST_DATE", timeIds.get(0));
            additionalVariables.put(prefix + "LAST_DATE", timeIds.get(timeIds.size() - 1));
        }

        for (Entry<String, Set<String>> e : values.entrySet()) {
            // Values are quoted and comma-joined for use in SQL IN lists. For example, a dimension
            // country with ids FR and DE gives <prefix>country_VALUES = 'FR', 'DE', in either
            // order.
            additionalVariables.put(prefix + e.getKey() + "_VALUES", "'" + Joiner.on("', '").join(e.getValue()) + "'");
        }
    }

    /**
     * YEAR is padded to four digits and MONTH to two. Day and hour variables, including every
     * offset variable, are only produced when the dimension has a day.
     */
    public static void addVariablesForTimeDimension(Map<String, String> additionalVariables, TimeDimension td, TimeDimensionValue tdv, String prefix) {
        String vp = prefix;

        if (td.hasYear()) {
            additionalVariables.put(vp + "YEAR", String.format("%04d", tdv.getYear()));
        }
        if (td.hasMonth()) {
            additionalVariables.put(vp + "MONTH", String.format("%02d", tdv.getMonth()));
        }
        if (td.hasDay()) {
            Calendar cal = DKUtils.getUTCCalendar();
            // Calendar months are zero-based, hence the minus one; minutes and seconds are zeroed
            // so the offsets only move whole days and hours.
            cal.set(tdv.getYear(), tdv.getMonth() - 1, tdv.getDay(), tdv.getHour(), 0, 0);

            additionalVariables.put(vp + "DAY", String.format("%02d", tdv.getDay()));
            additionalVariables.put(vp + "DATE", String.format("%04d-%02d-%02d", tdv.getYear(), tdv.getMonth(), tdv.getDay()));
            // Offsets are applied cumulatively to the same calendar: +1 day gives 1DAYAFTER, then
            // -2 gives the day before, then -6 gives seven days before the partition.
            cal.add(Calendar.DATE, 1);
            generateForCalendar(td, additionalVariables, cal, vp, "1DAYAFTER");
            cal.add(Calendar.DATE, -2);
            generateForCalendar(td, additionalVariables, cal, vp, "1DAYBEFORE");
            cal.add(Calendar.DATE, -6);
            generateForCalendar(td, additionalVariables, cal, vp, "7DAYSBEFORE");
            if (td.hasHour()) {
                // Adding 7 days returns to the partition's own day before the hour offsets are
                // applied. For example, hour 00 gives HOUR_1HOURBEFORE 23 and DATE_1HOURBEFORE the
                // previous day.
                cal.add(Calendar.DATE, 7);
                additionalVariables.put(vp + "HOUR", String.format("%02d", tdv.getHour()));
                cal.add(Calendar.HOUR_OF_DAY, 1);
                generateForCalendar(td, additionalVariables, cal, vp, "1HOURAFTER");
                cal.add(Calendar.HOUR_OF_DAY, -2);
                generateForCalendar(td, additionalVariables, cal, vp, "1HOURBEFORE");
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
    }

    /**
     * DATE_<suffix> is always written in yyyy-MM-dd form; the hour, day, month and year variants
     * are written only for the fields the dimension has.
     */
    private static void generateForCalendar(TimeDimension td, Map<String, String> map, Calendar cal, String prefix, String suffix) {
        // A new SimpleDateFormat is created on each call because instances are not thread-safe,
        // and it uses the calendar's time zone so the date matches the calendar fields.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(cal.getTimeZone());
        map.put(prefix + "DATE_" + suffix, sdf.format(cal.getTime()));

        if (td.hasHour()) {
            map.put(prefix + "HOUR_" + suffix, String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
        }
        if (td.hasDay()) {
            map.put(prefix + "DAY_" + suffix, String.format("%02d", cal.get(Calendar.DATE)));
        }
        if (td.hasMonth()) {
            // Calendar.MONTH is zero-based, so one is added to get the usual 01 to 12.
            map.put(prefix + "MONTH_" + suffix, String.format("%02d", 1 + cal.get(Calendar.MONTH)));
        }
        if (td.hasYear()) {
            map.put(prefix + "YEAR_" + suffix, String.format("%02d", cal.get(Calendar.YEAR)));
        }
    }

    /**
     * Only ${name} placeholders are resolved. A name missing from the map looks up null, and
     * StrSubstitutor then leaves that placeholder unchanged.
     */
    public static String substituteSafe(final Map<String, String> subst, String input) {
        StrSubstitutor subs = new StrSubstitutor(
                new StrLookup() {
                    @Override
                    public String lookup(String s) {
                        return subst.get(s);
                    }
                });
        return subs.replace(input);
    }

    public static String substitute(final Map<String, String> subst, String i) {
        // Entries are ordered by key length, longest first, so among overlapping names the longer
        // ones are replaced before their shorter prefixes.
        Collection<Entry<String, String>> c = Ordering.natural().reverse().onResultOf(
                new Function<Entry<String, String>, Integer>() {
                    @Override
                    public Integer apply(@Nullable Entry<String, String> arg0) {
                        return arg0.getKey().length();
                    }}).sortedCopy(subst.entrySet());

        for (Entry<String, String> av : c) {
            // The key is quoted so regex metacharacters in it match literally. The required
            // trailing non-word character stops $FOO from matching inside $FOOBAR, but it also
            // means a token at the very end of the input is not replaced in this pass.
            String regex = Pattern.quote("$" + av.getKey())  + "([^A-Za-z0-9_])";
            String value = av.getValue();
            if (value != null) {
                // quoteReplacement keeps $ and backslash characters in the value literal inside
                // replaceAll.
                value = Matcher.quoteReplacement(value);
            }
            // The captured terminator is put back after the value, so "$A," with A=x becomes "x,".
            i = i.replaceAll(regex, value + "$1");
        }

        StrSubstitutor subs = new StrSubstitutor(
                new StrLookup() {
                    @Override
                    public String lookup(String s) {
                        return subst.get(s);
                    }
                });
        // After the bare-token pass, ${name} placeholders are resolved from the same map, with
        // unknown names left as they are.
        i = subs.replace(i);

        return i;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.flow.variables");

    /**
     * Add the partition filter clause for a source dataset as variables
     * DKU_PARTITION_FILTER{suffix} and DKU_PARTITION_FILTER_ALIAS{suffix} (columns aliased with "dku_src")
     * @param additionalVariables the map where the variables are added
     * @param dataset the dataset in the FROM clause
     * @param partitions list of input partition expansions for the dataset
     * @param suffix suffix appended to the variable names
     * @param dialect dialect
     */
    public static void addWhereClauseVariablesForSrcDataset(final Map<String, String> additionalVariables, Dataset dataset, List<Partition> partitions, String suffix, SQLDialect dialect) throws IOException {
        // An empty partition list adds no filter variables.
        if (partitions.size() == 0) return; // no partitions

        if (partitions.size() >= 1 && partitions.get(0).getScheme() == null) return; // not partitioned

        // The filter is built from the first partition's scheme across all partitions, and a null
        // builder adds nothing.
        ExpressionBuilder partitionClause = ExpressionUtils.getPartitionFilterClause(partitions.get(0).getScheme(), dataset, partitions, dialect);
        if (partitionClause != null) {
            additionalVariables.put("DKU_PARTITION_FILTER" + suffix, partitionClause.toSQL(dialect));
            // Aliasing is applied to the same builder, so the unaliased SQL must be rendered
            // first; the second rendering prefixes columns with dku_src.
            ExpressionUtils.aliasColumns(partitionClause, "dku_src");
            additionalVariables.put("DKU_PARTITION_FILTER_ALIAS" + suffix, partitionClause.toSQL(dialect));
        }
    }


}
