/*
 * Writes rows as an HTML table and can style each td with CSS colors computed from a
 * table-coloring setup. The caller sets the schema and the coloring, and optionally a MemTable,
 * before anything is written. It then calls header once, format for each row, footer, and finally
 * close or cancel. header creates the PrintWriter over its own stream, and every later write goes
 * through that writer whatever stream is passed. Cell values, column names and the constructor's
 * text settings are HTML-escaped unless doNotEscapeHtml is set.
 */
package com.daltetra.dip.formats.html;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.formats.TableColoringHelper;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Output formatter that generates an HTML formatted table.
 */
public class HtmlOutputFormatter implements OutputFormatter, AutoCloseable {
    private TableColoring coloring;
    private Schema outputSchema;
    private PrintWriter writer;

    private final int border;
    private final String cssClasses;
    private final boolean header;
    private final String indentString;
    private final String nullString;
    private boolean doNotEscapeHtml;
    /**
     * Filled in header only when coloring has groups. It maps each column name to the group
     * applied to it, which may be null, and format reads it for the COLORING_GROUPS scheme.
     */
    private final Map<String, ColoringDefinition.ColoringGroup> columnNameToColoringGroups = new HashMap<>();

    private final transient TableColoringService coloringService;

    /**
     * Passed to the group-based color computation. It stays null unless setMemTable receives a
     * MemTable, because other objects are ignored.
     */
    private MemTable table;

    public HtmlOutputFormatter(final int border, final String cssClasses, final boolean header,
            final String indentString, final String nullString, final boolean doNotEscapeHtml) {

        // This must come first, because escape reads this flag. The cssClasses, indentString and
        // nullString below are therefore stored already escaped, or raw when the flag is true.
        this.doNotEscapeHtml = doNotEscapeHtml;
        this.border = border;
        this.cssClasses = escape(cssClasses);
        this.header = header;
        this.indentString = escape(indentString);
        this.nullString = escape(nullString);

        // The coloring service is looked up from the Spring context once, here, so building a
        // formatter needs that context to be available.
        this.coloringService = SpringUtils.getBean(TableColoringService.class);
    }

    @Override
    public void header(ColumnFactory columnFactory, OutputStream os) throws Exception {
        logger.info("Starting HTML write");

        // From here on only this writer is written to; format and footer ignore their own os
        // argument. The PrintWriter is not set to autoflush, so footer's flush is what pushes the
        // output out.
        writer = new PrintWriter(os);

        StringBuilder htmlTable = new StringBuilder("<table");
        // Example: border 2 and cssClasses "a b" give <table border="2" class="a b">, while border
        // 0 and blank classes give a bare <table>.
        if (border > 0) {
            htmlTable.append(" border=\"").append(border).append("\"");
        }

        if (StringUtils.isNotBlank(cssClasses)) {
            htmlTable.append(" class=\"").append(cssClasses).append("\"");
        }
        htmlTable.append(">");

        println(0, htmlTable.toString());

        if (header) {
            println(1, "<thead>");

            println(2, "<tr>");
            for (SchemaColumn column : outputSchema.getColumns()) {
                println(3, "<th>" + escape(column.getName()) + "</th>");
            }
            println(2, "</tr>");

            println(1, "</thead>");
        }

        println(1, "<tbody>");

        if (coloring != null && coloring.coloringGroups.size() > 0) {
            // prepare datastructure to maintain for each column, to which group
            // does it belong
            for (SchemaColumn column : outputSchema.getColumns()) {
                columnNameToColoringGroups.put(column.getName(),
                        ColoringDefinition.findAppliedColoringGroup(coloring.coloringGroups, column.getName()));
            }
        }
    }

    @Override
    public void format(Row row, ColumnFactory columnFactory, OutputStream os) throws Exception {
        // writer is null both before header and after close or cancel, so a row written at either
        // point throws.
        if (writer == null) {
            throw new IllegalStateException("HTMLOutputFormatter has been closed");
        }

        ColorFormat colorFormat = null;
        // With SINGLE_COLUMN_RULES, one format is computed per row from the configured column,
        // with no cell value passed in. It is then kept for every cell, since no branch below
        // reassigns it for this scheme.
        if (coloring != null && coloring.scheme == ColoringDefinition.TableColoringScheme.SINGLE_COLUMN_RULES) {
            colorFormat = computeCellColorFormat(row, coloring.singleColumn, null, columnFactory);
        }

        // A fresh map for each row. In a group based on another column, every target cell in the
        // row shares the color of that column's value, so the color is computed once per group and
        // row.
        Map<ColoringDefinition.ColoringGroup, ColorFormat> cachedBasedOnAnotherColumnColorFormats = new HashMap<>();

        println(2, "<tr>");

        for (SchemaColumn column : outputSchema.getColumns()) {
            String value = row.get(columnFactory.column(column.getName()));

            if (coloring != null) {
                if (coloring.scheme == ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES) {
                    colorFormat = computeCellColorFormat(row, column.getName(), value, columnFactory);
                } else if (coloring.scheme == ColoringDefinition.TableColoringScheme.COLORING_GROUPS) {
                    ColoringDefinition.ColoringGroup coloringGroup = columnNameToColoringGroups.get(column.getName());
                    if (coloringGroup == null || (coloringGroup.scheme != ColoringDefinition.ColoringGroupScheme.RULES
                            && coloringGroup.scheme != ColoringDefinition.ColoringGroupScheme.COLOR_SCALE)) {
                        // we do not need to handle color format based on cells
                        // value for this column, it's either not colored or
                        // uses static color coloring
                        colorFormat = null;
                    } else {
                        if (coloringGroup.isBasedOnTargetedColumn(column.getName())) {
                            // group based on the column we are currently
                            // processing, compute based on value in this cell
                            colorFormat = computeCellColorFormat(row, column.getName(), value, columnFactory,
                                    coloringGroup);
                        } else if (coloringGroup.isBasedOnAnotherColumn(column.getName())) {
                            // group based on another column, meaning the target
                            // columns will all have same color so we can cache
                            // it and compute color format only again for
                            // another "basedOnColumn"
                            colorFormat = cachedBasedOnAnotherColumnColorFormats.get(coloringGroup);
                            if (colorFormat == null) {
                                colorFormat = computeCellColorFormat(row, coloringGroup.basedOnColumnName,
                                        row.get(columnFactory.getColumn(coloringGroup.basedOnColumnName)), columnFactory,
                                        coloringGroup);
                                cachedBasedOnAnotherColumnColorFormats.put(coloringGroup, colorFormat);
                            }
                        }
                    }
                }
            }
            StringBuilder htmlCell = new StringBuilder("<td");
            // Example: textColor "red" and backgroundColor "#eee" give
            // style="color:red;background-color:#eee". A null or empty color is left out, and if
            // both are missing an empty style attribute is still written.
            if (colorFormat != null) {
                htmlCell.append(" style=\"");
                if (!(colorFormat.textColor == null || colorFormat.textColor.isEmpty())) {
                    htmlCell.append("color:").append(colorFormat.textColor).append(";");
                }
                if (!(colorFormat.backgroundColor == null || colorFormat.backgroundColor.isEmpty())) {
                    htmlCell.append("background-color:").append(colorFormat.backgroundColor);
                }

                htmlCell.append("\"");
            }
            // nullString was escaped in the constructor, so it is written as is. Escaping it again
            // would turn an & stored as &amp; into &amp;amp;. A null nullString shows up as the
            // text null, because StringBuilder.append writes that.
            htmlCell.append(">").append(value == null ? nullString : escape(value)).append("</td>");

            println(3, htmlCell.toString());
        }

        println(2, "</tr>");
    }

    @Override
    public void footer(ColumnFactory columnFactory, OutputStream os) throws Exception {
        if (writer == null) {
            throw new IllegalStateException("HTMLOutputFormatter has been closed");
        }

        println(1, "</tbody>");
        println(0, "</table>");

        writer.flush();
    }

    @Override
    public void close() throws Exception {
        // A second call finds writer null and does nothing. Closing the PrintWriter also closes
        // the stream that was given to header.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    @Override
    public void cancel(OutputStream os) throws Exception {
        // Cancelling only closes the writer; no closing tags are written, so the output stops
        // after the last row.
        close();
    }

    @Override
    public void setOutputSchema(Schema schema) {
        this.outputSchema = schema;
    }

    @Override
    public void setColoring(TableColoring coloring) {
        this.coloring = coloring;
    }

    @Override
    public void setMemTable(Object table) {
        if (table instanceof MemTable) {
            this.table = (MemTable) table;
        }
    }

    @Override
    public void setWarningsContext(WarningsContext warningsContext) {
    }

    private void print(int indentLevel, String str) {

        // With an empty indentString nothing is indented and println adds no line break. With "
        // ", a cell at level 3 gets six spaces and ends with a newline.
        if (indentString != null && indentString.length() > 0) {
            for (int i = 0; i < indentLevel; i++) {
                writer.print(indentString);
            }
        }
        writer.print(str);
    }

    private void println(int indentLevel, String str) {

        print(indentLevel, str);

        if (indentString != null && indentString.length() > 0) {
            writer.println();
        }
    }

    private String escape(String str) {
        if (str == null) {
            return null;
        }

        // The shaded Guava HTML escaper replaces characters such as <, >, & and quotes with
        // entities.
        return doNotEscapeHtml ? str : HtmlEscapers.htmlEscaper().escape(str);
    }

    private ColorFormat computeCellColorFormat(Row row, String columnName, String value, ColumnFactory columnFactory) {
        return (ColorFormat) TableColoringHelper.<String>computeCellColorFormat(row, columnName, value, columnFactory,
                coloring, ColorFormat::new, null, null, null);
    }

    private ColorFormat computeCellColorFormat(Row row, String columnName, String value, ColumnFactory columnFactory,
            ColoringDefinition.ColoringGroup coloringGroup) {
        // This form adds the group, the coloring service and the MemTable; the single-column form
        // above passes null for all three.
        return (ColorFormat) TableColoringHelper.<String>computeCellColorFormat(row, columnName, value, columnFactory,
                coloring, ColorFormat::new, coloringGroup, coloringService, table);
    }

    // color format for an HTML cell, colors are written as CSS values in the cell style
    private static class ColorFormat extends TableColoringHelper.ColorFormat<String> {
        public ColorFormat(@Nullable String textColor, @Nullable String backgroundColor) {
            super(textColor, backgroundColor);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.output.html");
}
