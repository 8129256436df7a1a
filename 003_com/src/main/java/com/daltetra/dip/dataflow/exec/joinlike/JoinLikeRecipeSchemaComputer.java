/*
 * Adds newly appearing input columns to a join-like recipe's configured selection when the
 * caller's options supply matching templates. Inputs in AUTO_NON_CONFLICTING or ALL mode are
 * skipped. For each other input, updateSelectedColumns compares its schema with the columns
 * already selected for it and, for each unselected column, looks up templates by the column's
 * type. The first template whose name regex matches the whole column name yields a new selection,
 * with an alias derived from the template's alias pattern. Each addition goes to
 * params.selectedColumns and is reported in ret.recipeChanges.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeSchemaComputer;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class JoinLikeRecipeSchemaComputer extends RecipeSchemaComputer {
    public JoinLikeRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    public void updateSelectedColumns(JoinRecipeSchemaComputer.JoinRecipeUpdateOptions options, RecipeSchemaService.RecipeSchemaAutoupdateResult ret, List<Schema> inputSchemas, JoinLikeRecipePayloadParams<?,?,?> params) {
        for (int i=0; i<params.virtualInputs.size(); i++) {
            JoinInputDescBase inputDesc = params.virtualInputs.get(i);
            if (inputDesc.outputColumnsSelectionMode == JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING
                    || inputDesc.outputColumnsSelectionMode == JoinInputDescBase.OutputColumnsSelectionMode.ALL) {
                // Columns of these inputs are resolved automatically, no need to select additional ones
                continue;
            }

            Set<String> currentSelectedColumns = Sets.newHashSet();
            // Only names are compared, so a column already selected under any alias is not added
            // again.
            for (ColumnDesc column : params.selectedColumns) {
                if (column.table != i) {
                    continue;
                }
                currentSelectedColumns.add(column.name);
            }
            Schema schema = inputSchemas.get(i);
            for (SchemaColumn column : schema.getColumns()) {
                if (currentSelectedColumns.contains(column.getName())) {
                    continue;
                }
                // Templates are keyed by column type; a column whose type has no entry stays
                // unselected.
                if (!options.newSelectedColumns.containsKey(column.getType())) {
                    continue;
                }
                List<ColumnDesc> templates = options.newSelectedColumns.get(column.getType());
                for (ColumnDesc template : templates) {
                    // A template table below 0 applies to every input; otherwise only to that
                    // input index.
                    if (template.table >= 0 && template.table != i) {
                        continue;
                    }
                    // Pattern.matches requires the template regex to match the whole column name.
                    if (!Pattern.matches(template.name, column.getName())) {
                        continue;
                    }
                    ColumnDesc val = JSON.deepCopy(template);
                    val.name = column.getName();
                    val.table = i;
                    if (StringUtils.isNotBlank(template.alias)) {
                        // The alias is a replacement string, so $1 and the like refer to groups of
                        // the name regex; e.g. name (.*)_id with alias key_$1 turns user_id into
                        // key_user.
                        Matcher matcher = Pattern.compile(template.name).matcher(val.name);
                        if (matcher.matches()) {
                            StringBuffer sb = new StringBuffer();
                            matcher.appendReplacement(sb, template.alias);
                            val.alias = sb.toString();
                        }
                    }
                    params.addSelectedColumn(val);
                    ret.recipeChanges.add(String.format("Selected %s as %s", val.name, StringUtils.defaultIfBlank(val.alias, val.name)));
                    // Stops at the first matching template, so each column is added at most once
                    // and template order decides which one applies.
                    break;
                }
            }
        }
    }


}
