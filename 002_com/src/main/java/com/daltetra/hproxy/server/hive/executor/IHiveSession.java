/*
 * Session with an identifier that can be checked for activity and destroyed.
 */
package com.daltetra.hproxy.server.hive.executor;

public interface IHiveSession {

	String getIdentifier();

	void destroy();

	boolean isActive();
}
