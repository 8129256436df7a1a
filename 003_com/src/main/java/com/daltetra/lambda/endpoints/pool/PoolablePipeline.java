package com.daltetra.lambda.endpoints.pool;

/**
 * A unit of work held by a PipelinePool; destroy() frees what it holds (kernels, connections).
 */
public interface PoolablePipeline {
    void destroy();
}
