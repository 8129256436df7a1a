/*
 * Static helpers that turn a Hive validation engine response into recipe InfoMessages.
 * removeIrrelevantMessages prunes the response's message list in place, and copyMessagesToEnriched
 * then converts whatever messages remain. checkIfTryingToWriteOnInputs separately reports
 * insert-overwrite targets that are also inputs of the subgraph. Zero-based line numbers from the
 * response become one-based when attached.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.daltetra.hproxy.model.hive.ValidationResult.InsertOverwriteDef;
import com.daltetra.hproxy.model.hive.ValidationResult.ValidationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiveValidationTools {
    public static void checkIfTryingToWriteOnInputs(RunnableSubgraph subgraph, ValidationResult rawHiveResponse, InfoMessages messages) {
        // This will be used for checks below
        final Map<String, FlowComputable> sources = subgraph.getSourcesMap();

        // Validation engine gave us a list of tables that would be overwritten by the queries
        // We match them against the inputs of the recipe
        for (InsertOverwriteDef iodef : rawHiveResponse.insertOverwrites) {
            String ioTable = iodef.destinationTable;
            // Blank destination names are skipped; other names must exactly match a key in the
            // sources map.
            if (!StringUtils.isBlank(ioTable)
                    && sources.get(ioTable) != null) {
                InfoMessage err = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                        "You are trying to overwrite the input dataset '%s'", iodef.destinationTable)
                        .withLineRange(iodef.lineFrom + 1, iodef.lineTo + 1);
                messages.addMessage(err);
            }
        }
    }

    /**
     * This function is called before converting the validation message to InfoMessages
     * It is used to remove false "Table not found" validation errors because of DSS specific hive transformations
     */
    public static void removeIrrelevantMessages(ValidationResult rawHiveResponse, HiveScriptPreprocessor preprocessor) {
        // Matches are collected first and removed after the loop, so the list being iterated is
        // not changed mid-iteration.
        List<ValidationMessage> msgToRemove = new ArrayList<>();
        List<String> ignoredOutputs = preprocessor.getIgnoredOutputTables();
        for (ValidationMessage msg : rawHiveResponse.messages) {
            for (String tableName : ignoredOutputs) {
                // Both the plain and the backtick-quoted form are accepted: for table t, "Table
                // not found 't'" and "Table not found '`t`'" both match. The break stops a message
                // from being queued twice.
                if (msg.errorMessage.trim().equals("Table not found '" + tableName + "'")) {
                    msgToRemove.add(msg);
                    break;
                } else if (msg.errorMessage.trim().equals("Table not found '`" + tableName + "`'")) {
                    msgToRemove.add(msg);
                    break;
                }
            }
        }
        for (ValidationMessage msg : msgToRemove) {
            rawHiveResponse.messages.remove(msg);
        }
    }

    public static void copyMessagesToEnriched(ValidationResult rawHiveResponse, InfoMessages messages) {
        for (ValidationMessage msg : rawHiveResponse.messages) {
            switch (msg.severity) {
                case ERROR:
                    InfoMessage error = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                            "%s", msg.errorMessage);
                    messages.addMessage(error);
                    if (msg.column >= 0) {
                        error.withLineRange(msg.errorLineFrom + 1, msg.errorLineFrom + 1);
                        error.withPos(msg.errorLineFrom + 1, msg.column + 1);
                    } else {
                        error.withLineRange(msg.errorLineFrom + 1, msg.errorLineTo + 1);
                    }
                    break;
                case WARNING:
                    // Warnings are converted through the same fatalV call and code as errors.
                    InfoMessage warning = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                            "%s", msg.errorMessage);
                    messages.addMessage(warning);
                    if (msg.column >= 0) {
                        warning.withLineRange(msg.errorLineFrom + 1, msg.errorLineFrom + 1);
                        warning.withPos(msg.errorLineFrom + 1, msg.column + 1);
                    } else {
                        warning.withLineRange(msg.errorLineFrom + 1, msg.errorLineTo + 1);
                    }
                    break;
                // Any other severity is not copied.
                default:
            }
        }
    }

    /**
     * The private constructor keeps this class static-only.
     */
    private HiveValidationTools() {}
}
