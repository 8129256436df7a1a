/*
 * Holds an ordered list of attribute names forming a key.
 */
package com.daltetra.dip.semanticmodels.model;

import java.util.ArrayList;
import java.util.List;

public class Key {
    public List<String> attributes = new ArrayList<>();
}
