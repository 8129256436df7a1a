/*
 * Base for data-access objects keyed by a string id. Each public list and lookup method calls one
 * of two abstract hooks, passing the unsafe flag as false or true. Subclasses supply the reading,
 * the backing file for an id and a type name for error messages. Existence checks go through the
 * current context's read transaction, not through the lookup hooks.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractGlobalDAO<T> implements IGlobalDAO<T> {
    protected abstract T getOrNull(String id, boolean unsafe) throws IOException;

    protected abstract List<T> list(boolean unsafe) throws IOException;

    protected abstract RelFile getDAOFile(String id);

    protected abstract String getType();

    public List<T> list() throws IOException {
        return list(false);
    }

    public List<T> listUnsafe() throws IOException {
        return list(true);
    }

    public T getOrNull(String id) throws IOException {
        return getOrNull(id, false);
    }

    public T getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id, true);
    }

    public T getMandatory(String id) throws IOException {
        return getMandatory(id, false);
    }

    public T getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id, true);
    }

    /**
     * Turns a null from the lookup hook into NotFoundException. For example, id abc gives the
     * message "<getType()> does not exists: abc".
     */
    protected T getMandatory(String id, boolean unsafe) throws IOException {
        T obj = getOrNull(id, unsafe);
        if (obj == null) {
            throw new NotFoundException(getType() + " does not exists: " + id);
        } else {
            return obj;
        }
    }

    @Override
    public int approximateCount() throws IOException {
        // Counts by loading the whole list through the unsafe variant.
        return listUnsafe().size();
    }

    @Override
    public boolean exists(String id) throws IOException {
        // Only checks that the file from getDAOFile is present in the read transaction. The object
        // itself is never loaded.
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile daoFile = getDAOFile(id);
        return t.isFile(daoFile);
    }

    protected Logger logger = Logger.getLogger("dku.dao");
}
