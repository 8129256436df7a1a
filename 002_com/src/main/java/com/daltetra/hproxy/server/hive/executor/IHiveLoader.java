/*
 * Handle on a loaded Hive runtime, exposing its class loader and shutdown.
 */
package com.daltetra.hproxy.server.hive.executor;

public interface IHiveLoader {

	void close(boolean waitIndefinitely);

	ClassLoader getClassLoader();

}
