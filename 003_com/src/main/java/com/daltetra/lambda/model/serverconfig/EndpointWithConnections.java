package com.daltetra.lambda.model.serverconfig;

import java.util.List;

/**
 * Lambda endpoint that embeds connections
 */
public interface EndpointWithConnections {

    List<String> getConnections();
}
