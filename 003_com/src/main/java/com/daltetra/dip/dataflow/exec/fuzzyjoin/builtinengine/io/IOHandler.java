/*
 * Sets up the two record sources of a fuzzy join from the job's inputs and a shared Writer, then
 * orders them by size. The constructor looks up each table's input index through the payload's
 * virtual inputs and wraps that input's schema and the join columns in a FuzzyJoinRecords. It then
 * swaps the two roles when needed so that the larger table supplies the queries. Row counts come
 * from the Writer, so it must exist before the swap runs.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

import java.util.List;

public class IOHandler {
    public IOHandler(JobActivity activity, List<AbstractInitializedRunner.Input> inputs, List<AbstractInitializedRunner.Output> outputs, FuzzyJoinRecipePayloadParams payload) throws Exception {
        joinDesc = payload.getJoinDescriptor();
        // Only the first output is used, and the writer is created before the records because row
        // counting goes through it.
        writer = new Writer(inputs, outputs.get(0), payload, activity, payload.debugMode);
        // table1 starts as the candidate side and table2 as the query side, but selectQueryDataset
        // may exchange them.
        int referenceIndex = payload.virtualInputs.get(joinDesc.table1).index;
        int queryIndex = payload.virtualInputs.get(joinDesc.table2).index;
        AbstractInitializedRunner.Input referenceInput = inputs.get(referenceIndex);
        AbstractInitializedRunner.Input queryInput = inputs.get(queryIndex);

        candidateRecords = new FuzzyJoinRecords(
                joinDesc.table1,
                writer,
                referenceInput.cf,
                referenceInput.schema,
                joinDesc.on
        );

        queryRecords = new FuzzyJoinRecords(
                joinDesc.table2,
                writer,
                queryInput.cf,
                queryInput.schema,
                joinDesc.on
        );

        selectQueryDataset();
    }

    public FuzzyJoinRecords getCandidateRecords() {
        return candidateRecords;
    }

    public FuzzyJoinRecords getQueryRecords() {
        return queryRecords;
    }

    /**
     * Counts whichever table holds the queries after the constructor's swap.
     */
    public int countQueries() {
        return countRows(queryRecords.table);
    }

    public Writer getWriter() {
        return writer;
    }

    public FuzzyJoinRecipePayloadParams.JoinDesc getJoinDesc() {
        return joinDesc;
    }

    private int countRows(int table) {
        return writer.countRows(table);
    }

    // The larger dataset is used as the queries, the smaller one as the candidates
    private void selectQueryDataset() {
        // Ties keep the original roles; with 100 query rows and 500 candidate rows the two are
        // swapped, so the 500-row table becomes the queries.
        if(countRows(queryRecords.table) < countRows(candidateRecords.table)) {
            FuzzyJoinRecords temp = queryRecords;

            queryRecords = candidateRecords;
            candidateRecords = temp;
        }
    }


    private FuzzyJoinRecords queryRecords;
    private FuzzyJoinRecords candidateRecords;
    private final FuzzyJoinRecipePayloadParams.JoinDesc joinDesc;
    private final Writer writer;
}
