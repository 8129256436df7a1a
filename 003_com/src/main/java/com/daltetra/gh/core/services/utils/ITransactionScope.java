package com.daltetra.gh.core.services.utils;

/**
 * An open transaction. Closing it without commit rolls it back.
 */
public interface ITransactionScope extends AutoCloseable {

    void commit();

    @Override
    void close();
}
