package com.daltetra.dip.dao;

import java.io.IOException;
import java.util.List;

/**
 * Store of the objects of one kind, each with its id, read in the transaction attached to the
 * current thread. The *Unsafe variants skip the copy, so the caller must not modify the result.
 */
public interface IGlobalDAO<T> {
    public List<T> list() throws IOException;

    public List<T> listUnsafe() throws IOException;

    /**
     * @return null when no object has this id
     */
    public T getOrNull(String id) throws IOException;

    public T getOrNullUnsafe(String id) throws IOException;

    /**
     * Throws NotFoundException when no object has this id.
     */
    public T getMandatory(String id) throws IOException;

    public T getMandatoryUnsafe(String id) throws IOException;

    public int approximateCount() throws IOException;

    public boolean exists(String id) throws IOException;

    public void delete(String id) throws IOException;
}
