/*
 * Picks the text and background colors for one table cell from a coloring configuration. It works
 * either by testing rule filters against the row or by placing the cell value into a color-scale
 * bin. computeCellColorFormat chooses the rule filters or the scale sample, either from a coloring
 * group or from per-column rules. buildExpressions then turns each filter into an expression, and
 * findFirstMatchingRule returns the index of the first one that evaluates to TRUE. Colors arrive
 * as hex strings and are handed to a caller-supplied factory, so each output format picks its own
 * color type T.
 */
package com.daltetra.dip.formats;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroup;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroupScheme;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroupScope;
import com.daltetra.dip.datasets.ColoringDefinition.ColumnRules;
import com.daltetra.dip.datasets.ColoringDefinition.TableColoringScheme;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class TableColoringHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.output.coloring");

    /**
     * Either argument may be null, meaning that side of the cell keeps no color; the rule branches
     * below pass null for the side they do not set.
     */
    public interface ColorFormatFactory<T> {
        ColorFormat<T> createCellFormat(@Nullable String textColor, @Nullable String backgroundColor);
    }

    /**
     * A value object whose equality covers both colors, so it can serve as a hash key when
     * identical formats need to be grouped.
     */
    public static abstract class ColorFormat<T> {
        public final @Nullable T textColor;
        public final @Nullable T backgroundColor;

        private final int hashCode;

        public ColorFormat(@Nullable T textColor, @Nullable T backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;

            // The hash is computed once because both fields are final, which assumes T's own
            // hashCode does not change afterwards.
            this.hashCode = Objects.hash(textColor, backgroundColor);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // The exact runtime class must match, so two different subclasses holding the same
            // colors are not equal.
            if (o == null || getClass() != o.getClass())
                return false;
            ColorFormat<T> that = (ColorFormat<T>) o;
            return Objects.equals(textColor, that.textColor) && Objects.equals(backgroundColor, that.backgroundColor);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Returns null when coloring or the column name is null, when no rule matches or maps to a
     * known style, or when the bin falls outside the handled cases.
     */
    @Nullable
    public static <T> ColorFormat<T> computeCellColorFormat(Row row, String columnName, String value, ColumnFactory cf,
            TableColoring coloring, ColorFormatFactory<T> cff, @Nullable ColoringGroup coloringGroup,
            TableColoringService coloringService, @Nullable MemTable table) {
        if (coloring == null || columnName == null) {
            return null;
        }

        List<FilterDesc> filterDescs = null;
        List<String> colorScaleSample = null;

        // In group mode, the group's scheme picks rules or a color scale. COLUMNS scope uses this
        // column's own rules, while the other scope colors every column by the rules of
        // basedOnColumnName.
        if (coloring.scheme == TableColoringScheme.COLORING_GROUPS) {

            if (coloringGroup.scheme == ColoringGroupScheme.RULES) {
                if (coloringGroup.scope == ColoringGroupScope.COLUMNS) {
                    filterDescs = coloringGroup.rulesGroup.getBasedOnColumnFilterDescs(columnName);
                } else if (coloringGroup.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN) {
                    filterDescs = coloringGroup.rulesGroup.getBasedOnColumnFilterDescs(coloringGroup.basedOnColumnName);
                }
            } else if (coloringGroup.scheme == ColoringGroupScheme.COLOR_SCALE && coloringGroup.colorScaleDef != null) {
                // A COLUMNS-scoped scale targeting two or more columns leaves the cell uncolored.
                if (coloringGroup.scope == ColoringGroupScope.COLUMNS && coloringGroup.targetedColumnNames != null
                        && coloringGroup.targetedColumnNames.size() > 1) {
                    // Color scale over several columns is not supported
                    return null;
                }
                colorScaleSample = coloringGroup.colorScaleDef.sample;
            }

        } else {
            // Takes the first entry for this column whose rule list is non-empty and whose first
            // rule is enabled; only index 0 is checked for enabled.
            if (coloring.individualColumnsRules != null) {
                ColumnRules columnRules = coloring.individualColumnsRules.stream()
                        .filter(r -> columnName.equals(r.column) && r.rulesDesc != null && !r.rulesDesc.isEmpty()
                                && r.rulesDesc.get(0).enabled)
                        .findFirst()
                        .orElse(null);
                if (columnRules != null) {
                    filterDescs = columnRules.rulesDesc;
                }
            }
        }

        // At most one of filterDescs and colorScaleSample is set by the branches above, so rules
        // and scale never compete.
        if (filterDescs != null) {
            List<Expression> expressions = buildExpressions(filterDescs, cf);

            // The index can be used on filterDescs because buildExpressions keeps one entry per
            // filter, null included.
            int matchedRuleIndex = findFirstMatchingRule(expressions, row);
            if (matchedRuleIndex != -1) {
                FilterDesc filterDesc = filterDescs.get(matchedRuleIndex);
                if (filterDesc != null && filterDesc.uiData != null && filterDesc.uiData.color != null) {
                    // A style class not listed here falls through to the final null return.
                    switch (filterDesc.uiData.color.styleClass) {
                        case "shaker-color-rule--red-background":
                            return cff.createCellFormat(null, "#F0B8BF");
                        case "shaker-color-rule--orange-background":
                            return cff.createCellFormat(null, "#F9C69B");
                        case "shaker-color-rule--green-background":
                            return cff.createCellFormat(null, "#A5D6A7");
                        case "shaker-color-rule--red-text":
                            return cff.createCellFormat("#F44336", null);
                        case "shaker-color-rule--orange-text":
                            return cff.createCellFormat("#F28C38", null);
                        case "shaker-color-rule--green-text":
                            return cff.createCellFormat("#29AF5D", null);
                        case "shaker-color-rule--custom":
                            return cff.createCellFormat(filterDesc.uiData.color.styleCustomFontColor,
                                    filterDesc.uiData.color.styleCustomBackgroundColor);
                    }
                }
            }

        } else if (colorScaleSample != null && table != null) {
            MemColumn column = table.getColumn(columnName);
            if (column == null) {
                return null;
            }

            // When the sample is empty, 11 is passed as the bin count instead.
            int maxColoredBins = colorScaleSample.size() > 0 ? colorScaleSample.size() : 11;
            float binFloat = coloringService.getColorBin(coloring.valueColoringMode, column, value, maxColoredBins);
            // The integer part selects the bin and the remainder is kept for blending; for example
            // 2.4 gives bin 2 and fraction 0.4.
            int bin = (int) binFloat;

            if (bin > 0 && bin <= colorScaleSample.size()) {
                // With coloring analysis present and a bin below the last, the background blends
                // sample[bin-1] toward sample[bin] by the fraction, so 2.4 mixes sample[1] and
                // sample[2] at 0.4. Otherwise sample[bin-1] is used as is. Either way the font
                // color is derived from the background for contrast.
                if (column.analysisForColoring != null && bin < colorScaleSample.size()) {
                    String backgroundColor = Color.getLerpRGB(colorScaleSample.get(bin - 1), colorScaleSample.get(bin),
                            binFloat - bin);
                    return cff.createCellFormat(Color.getFontContrastColor(backgroundColor), backgroundColor);

                } else {
                    String backgroundColor = colorScaleSample.get(bin - 1);
                    return cff.createCellFormat(Color.getFontContrastColor(backgroundColor), backgroundColor);
                }

            } else if (bin == -3) {
                return cff.createCellFormat("#666666", "#DEDEDE");

            } else if (bin == -1) {
                return cff.createCellFormat("#666666", "#DDDDDD");
            }
        }

        return null;
    }

    /**
     * An unparseable filter becomes a null entry rather than being dropped, so list positions stay
     * aligned with filterDescs; the exception itself is not logged.
     */
    public static List<Expression> buildExpressions(List<FilterDesc> filterDescs, ColumnFactory cf) {
        return filterDescs.stream().map(filter -> {
            try {
                String grel = FilterDescUtils.translateAstToGrel(filter);
                Expression expr = new Expression(grel);
                expr.setColumnFactory(cf);
                return expr;
            } catch (Exception e) {
                logger.warn("Unable to parse rule");
                return null;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Returns -1 if nothing matches. Null expressions are skipped, and an evaluation error is
     * logged and counted as no match, so later rules are still tried.
     */
    public static int findFirstMatchingRule(List<Expression> expressions, Row row) {
        for (int exprIndex = 0; exprIndex < expressions.size(); ++exprIndex) {
            Expression expr = expressions.get(exprIndex);
            if (expr != null) {
                try {
                    Object res = expr.evaluate(row);
                    // Only a Boolean TRUE result matches; any other result type is treated as
                    // false.
                    if (res instanceof Boolean && Boolean.TRUE.equals(res)) {
                        return exprIndex;
                    }
                } catch (Exception e) {
                    logger.warn("Unable to apply rule");
                }
            }
        }
        return -1;
    }

}
