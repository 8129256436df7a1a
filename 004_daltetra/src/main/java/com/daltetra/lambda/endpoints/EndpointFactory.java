/*
 * Maps each endpoint configuration to the handler for its type. The switch on the config's type
 * picks one of seven handler classes and casts the config to the config subclass that handler's
 * constructor takes. Any type without a branch ends in an Error. The handler is only constructed
 * here and its init is not called.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.custompredict.CustomPythonPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.custompredict.CustomRPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predict.PredictionEndpointHandler;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.rfunction.RFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Holds no state, so one instance can build handlers for any number of endpoints.
 */
public class EndpointFactory implements IEndpointFactory {
	@Override
	public LambdaEndpointHandler<?> build(LambdaEndpointConfig config, ServiceGenContext context) throws IOException, SQLException, DKUSecurityException {
		// Each cast relies on the type field matching the config's runtime class. A config whose
		// type says STD_PREDICTION but which is another subclass fails here with a
		// ClassCastException.
		switch (config.type) {
			case STD_PREDICTION:
				return new PredictionEndpointHandler((PredictionEndpointConfig) config);
			case CUSTOM_PREDICTION:
				return new CustomPythonPredictionEndpointHandler((CustomPythonPredictionEndpointConfig) config);
			case CUSTOM_R_PREDICTION:
				return new CustomRPredictionEndpointHandler((CustomRPredictionEndpointConfig) config);
			case R_FUNCTION:
				return new RFunctionEndpointHandler((RFunctionEndpointConfig) config);
			case PY_FUNCTION:
				return new PyFunctionEndpointHandler((PyFunctionEndpointConfig) config);
			case SQL_QUERY:
				return new SQLQueryEndpointHandler((SQLQueryEndpointConfig) config);
			case DATASETS_LOOKUP:
				return new DatasetsLookupEndpointHandler((DatasetsLookupEndpointConfig) config);
			// Reached for any type without a branch above. It is an Error rather than an
			// Exception, so catch blocks for the declared checked exceptions do not stop it.
			default:
				throw new Error("unimplemneted");
		}
	}

}
