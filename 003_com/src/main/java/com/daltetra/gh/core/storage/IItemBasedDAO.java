/*
 * Generic storage contract keyed by an id of type I, where create and save take a T but every read
 * returns U, which may be a different type.
 */
package com.daltetra.gh.core.storage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface IItemBasedDAO<I, T, U> {
    boolean exists(I id) throws IOException;

    void lock(I id) throws IOException;

    void create(T t) throws IOException;

    void save(T t) throws IOException;

    void delete(I id) throws IOException;

    U getOrNull(I id) throws IOException;

    U getMandatory(I id) throws IOException;

    List<U> list() throws IOException;

    Stream<U> listStream() throws IOException;
}
