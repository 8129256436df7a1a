package com.daltetra.lambda.endpoints.pool;

/**
 * Implemented by the endpoint handler that owns a pool: builds the pool's pipelines.
 */
public interface PoolCallbacks<P extends PoolablePipeline> {
    P instantiatePipeline() throws Exception;
}
