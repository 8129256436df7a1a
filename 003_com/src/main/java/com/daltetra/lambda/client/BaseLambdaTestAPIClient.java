/*
 * Holds the result types shared by the test-query clients in this package: one `ResponseOrError`
 * per query, collected in order in a `TestResponses`.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface BaseLambdaTestAPIClient {

    /**
     * The clients in this package fill in either response or error for each query, never both from
     * one success.
     */
    public static class ResponseOrError {
        public TestQuery query;
        public SerializedError error;
        public JsonElement response;
    }

    public static class TestResponses {
        /**
         * The list is package-private, so only clients in this package add to it; they add one
         * entry per query, in query order.
         */
        List<ResponseOrError> responses = new ArrayList<>();

        /**
         * Builds one error entry per query, each from the same exception, with query left null; a
         * count of zero or less gives an empty list.
         */
        public static TestResponses allErrors(int nrTestQueries, IOException e) {
            TestResponses testResponses = new TestResponses();
            for (int i = 0; i < nrTestQueries; i++) {
                ResponseOrError roe = new ResponseOrError();
                roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                testResponses.responses.add(roe);
            }
            return testResponses;
        }
    }
}
