/*
 * Declares the shared result types of the endpoint clients: ApiEndpointResponses holds one
 * ResponseOrError per query, in query order, each carrying a response or an error plus any
 * response headers.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface BaseLambdaAPIClient {

	class ApiEndpointResponses {
		public List<ResponseOrError> responses = new ArrayList<>();

		/**
		 * Builds nrTestQueries entries that carry the same error, with query left null, so a
		 * failure before any query ran still gives one result per query; zero gives an empty list.
		 */
		public static ApiEndpointResponses allErrors(int nrTestQueries, IOException e) {
			ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();
			for (int i = 0; i < nrTestQueries; i++) {
				ResponseOrError roe = new ResponseOrError();
				roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(),
						!ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
				apiEndpointResponses.responses.add(roe);
			}
			return apiEndpointResponses;
		}
	}

	class ResponseOrError {
		public SerializedError error;
		public ApiEndpointQuery query;
		public Object response;
		public List<Pair<String, String>> headers = new ArrayList<>();
	}

}
