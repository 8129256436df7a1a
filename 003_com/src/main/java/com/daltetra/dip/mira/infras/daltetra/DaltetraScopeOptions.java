/*
 * Holds the project map and tag set offered as scope choices in the UI; the tree collections keep
 * both sorted by key.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@UIModel
public class DaltetraScopeOptions {
    public Map<String, String> projects = new TreeMap<>();
    public Set<String> tags = new TreeSet<>();
}
