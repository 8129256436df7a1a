package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the handler of an endpoint of a mounted service generation.
 */
public interface IEndpointFactory {
    LambdaEndpointHandler<?> build(LambdaEndpointConfig config, ServiceGenContext context) throws IOException, SQLException, DKUSecurityException;
}
