/*
 * Editable form of a computed column. The constructor and toDefinition build it from
 * ComputedColumn, fromDefinition converts back, and validate checks definitions and returns
 * readable messages instead of throwing. GREL maps to FORMULA and any other mode to SQL. In
 * reverse, FORMULA maps to GREL and anything else, null included, to SQL.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datasets.Type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ComputedColumnDefinition {
    public String name;
    public String expression;
    public ExpressionMode mode;
    public String type;

    public ComputedColumnDefinition(ComputedColumn cc) {
        this.name = cc.name;
        this.expression = cc.expr;
        this.mode = cc.mode == ComputedColumn.Mode.GREL ? ExpressionMode.FORMULA : ExpressionMode.SQL;
        this.type = cc.type;
    }

    /**
     * Each item is checked under an indexed path, so path "columns" and index 2 give "columns[2]".
     * An empty list yields no errors.
     */
    public static List<String> validate(List<ComputedColumnDefinition> computedColumnDefinitions, String path) {
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < computedColumnDefinitions.size(); i++) {
            var ccd = computedColumnDefinitions.get(i);
            errors.addAll(ccd.validate(path + "[" + i + "]"));
        }
        return errors;
    }

    /**
     * All four checks run independently, so one definition can report up to four messages; an
     * empty result means every check passed.
     */
    public List<String> validate(String path) {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(this.name)) {
            errors.add("Missing or empty 'name' in " + path + ".");
        }
        if (StringUtils.isBlank(this.expression)) {
            errors.add("Missing or empty 'expression' in " + path + ".");
        }
        if (this.mode == null) {
            errors.add("Missing 'mode' in " + path + ". Must be FORMULA or SQL.");
        }
        if (StringUtils.isBlank(this.type)) {
            errors.add("Missing or empty 'type' in " + path + ".");
        } else {
            try {
                // Called only for its exception: an unknown name makes Type.forName throw
                // IllegalArgumentException, which is reported with the offending value.
                Type.forName(this.type);
            } catch (IllegalArgumentException e) {
                errors.add("Invalid DSS type in " + path + ".type: " + this.type);
            }
        }
        return errors;
    }

    /**
     * Null gives a new mutable empty list; otherwise toList() returns an unmodifiable list.
     */
    public static List<ComputedColumn> fromDefinition(List<ComputedColumnDefinition> definitions) {
        if (definitions == null) {
            return new ArrayList<>();
        } else {
            return definitions.stream().map(ComputedColumnDefinition::fromDefinition).toList();
        }
    }

    private static ComputedColumn fromDefinition(ComputedColumnDefinition definition) {
        ComputedColumn cc = new ComputedColumn();
        cc.name = definition.name;
        cc.expr = definition.expression;
        cc.mode = definition.mode == ExpressionMode.FORMULA ? ComputedColumn.Mode.GREL : ComputedColumn.Mode.SQL;
        cc.type = definition.type;
        return cc;
    }

    public static List<ComputedColumnDefinition> toDefinition(List<ComputedColumn> computedColumns) {
        if (computedColumns == null) {
            return new ArrayList<>();
        } else {
            return computedColumns.stream().map(ComputedColumnDefinition::new).toList();
        }
    }
}
