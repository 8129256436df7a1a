/*
 * Tests input, then exposes the matched text, its replacement and a dataset reference count.
 */
package com.daltetra.dip.server.datasets.renaming.code;

public interface RegexParser {

    boolean matches(String input);

    String getMatch();

    String getReplacement();

    int datasetReferences();
}
