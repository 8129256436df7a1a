/*
 * Builds the strings that a regex-suggestion run works on, and hands them to InteractiveExtractor
 * with the user's selections and excluded strings. Those strings are either the table's column
 * names or the non-empty values of one column. generateSmartPattern picks the source, runs
 * guess(), and then appends a user-supplied regex as a category of its own.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.primitives.Booleans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.stereotype.Service;

@Service
public class InteractiveDataPreparationService {

    /**
     * Returns firstString first when it is non-empty, then the column's values in a shuffled order
     * that repeats on every call over the same rows, because the Random seed is fixed. It skips
     * deleted rows, null or empty values, rows whose filter flag is false, and values equal to
     * firstString, which is already at the head.
     */
    private List<String> getColumnRows(MemScriptRunner.TableWithReport twr, String column, String firstString) {
        List<String> sentences = new ArrayList<>();
        if (!firstString.isEmpty()) {
            sentences.add(firstString);
        }
        Column targetColumn = twr.table.column(column);
        List<MemRow> rowsRandomized = new ArrayList<>(twr.table.rows);
        List<Boolean> filterRandomized;

        if (twr.filters != null) {
            filterRandomized = new ArrayList<>(Booleans.asList(twr.filters));
        } else {
            // With no filter array every row counts as kept; the list has the row count as its
            // length, so both shuffles permute alike.
            filterRandomized = new ArrayList<>(Collections.nCopies(rowsRandomized.size(), true));
        }


        final int SEED = 42;

        Collections.shuffle(rowsRandomized, new Random(SEED));
        // We shuffle the filters with the same seed so that the shuffled rows keep
        // their corresponding filters
        Collections.shuffle(filterRandomized, new Random(SEED));

        int rowIdx = -1;

        for (MemRow row : rowsRandomized) {
            // The index advances before the deleted-row skip so it stays aligned with
            // filterRandomized.
            rowIdx++;
            if (row.isDeleted()) {
                continue;
            }
            String value = row.get(targetColumn);
            if (value != null && value.length() != 0 && !value.equals(firstString) && filterRandomized.get(rowIdx)) {
                sentences.add(value);
            }
        }
        return sentences;
    }

    List<String> getColumnNames(MemTable table) {
        List<String> columnNames = new ArrayList<>();
        for (Column col : table.columns()) {
            MemColumn memColumn = table.getColumn(col.getName());
            // Columns whose state is 3 are left out of the name list.
            if (memColumn.state != 3) {
                columnNames.add(memColumn.getName());
            }
        }
        return columnNames;
    }

    public InteractiveExtractor.ExtractorResponse generateSmartPattern(MemScriptRunner.TableWithReport twr, String column, boolean onColumnNames,
                                      List<InteractiveExtractor.Selection> selections, List<String> excluded, String customRegex,
                                      String firstString) {
        List<String> sentences;
        if (onColumnNames) {
            sentences = getColumnNames(twr.table);
        } else {
            sentences = getColumnRows(twr, column, firstString);
        }

        InteractiveExtractor extractor = new InteractiveExtractor(selections, excluded, sentences);
        InteractiveExtractor.ExtractorResponse extractorResponse = extractor.guess();
        // An empty custom regex adds nothing. Otherwise it is compiled first, so a syntax error
        // comes back in customRegexError instead of being thrown, and no custom category is added.
        if (!customRegex.equals("")) {
            try {
                Pattern.compile(customRegex);
                extractorResponse.addCustomProposition(customRegex);
            }
            catch (PatternSyntaxException ex) {
                extractorResponse.customRegexError = ExceptionUtils.getMessageWithCauses(ex);
            }
        }
        return extractorResponse;
    }
}
