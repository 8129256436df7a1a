/*
 * Holds a list of PythonContrib entries in a public field, empty by default.
 */
package com.daltetra.dip.shaker.mrimpl.models;

import com.daltetra.dip.contribs.PythonContrib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerializedPythonContribs {

    public List<PythonContrib> contribs = new ArrayList<>();

    public SerializedPythonContribs(Collection<PythonContrib> contribs) {
        // Copies the collection into a new list, so later changes to the caller's collection do
        // not show here.
        this.contribs = new ArrayList<>(contribs);
    }

    public SerializedPythonContribs() {
    }

}
