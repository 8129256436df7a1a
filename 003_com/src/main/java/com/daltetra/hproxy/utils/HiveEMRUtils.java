/*
 * Returns the two configuration keys naming a metastore client factory, in fixed order.
 */
package com.daltetra.hproxy.utils;

public class HiveEMRUtils {
	public static String[] metastoreClientFactoryClassVariants() {
		return new String[] { "hive.metastore.client.factory.class", "hive.imetastoreclient.factory.class" };
	}
}
