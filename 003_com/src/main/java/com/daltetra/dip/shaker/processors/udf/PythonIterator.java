/*
 * Adapts a Jython iterable to a Java Iterator by reading one element ahead. Jython's __iternext__
 * returns null once exhausted, so a null next value means the end.
 */
package com.daltetra.dip.shaker.processors.udf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;

public class PythonIterator implements Iterator<PyObject> {

    public static PythonIterator of(PyObject obj) {
        try {
            PyObject pythonIterator = obj.__iter__();
            return new PythonIterator(pythonIterator);
        } catch (PyException e) {
            // Only a TypeError, which is raised when the object is not iterable, is rewrapped with
            // a UDF-specific message. Any other Python error propagates as is.
            if (e.match(Py.TypeError)) {
                throw new IllegalArgumentException("In multirows mode, python's UDF process() must be an iterable object.", e);
            } else {
                throw e;
            }
        }
    }

    private final PyObject iterator;
    private PyObject next = null;

    private PythonIterator(PyObject iterator) {
        this.iterator = iterator;
        // Prefetching here lets hasNext answer without consuming anything. An error from the first
        // element is raised by of().
        this.next = getNext();
    }

    private PyObject getNext() {
        return  iterator.__iternext__();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public PyObject next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        PyObject res = next;
        // The following element is fetched before returning, so hasNext stays accurate. A Python
        // error during that fetch surfaces from next(), not from hasNext().
        next = getNext();
        return res;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
