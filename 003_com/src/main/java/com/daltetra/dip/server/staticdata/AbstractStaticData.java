/*
 * Pairs a key that names a piece of static data with the method that builds it.
 */
package com.daltetra.dip.server.staticdata;

public interface AbstractStaticData {
    String getKey();

    Object getData();
}
