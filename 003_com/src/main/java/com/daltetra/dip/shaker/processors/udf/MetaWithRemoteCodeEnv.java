package com.daltetra.dip.shaker.processors.udf;

/**
 * May be implemented by processor metas that can run in proc in a remote code env
 */
public interface MetaWithRemoteCodeEnv {
}
