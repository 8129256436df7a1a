/*
 * Storage operations for infrastructures keyed by name: listing, lookups in plain and Unsafe
 * forms, saving and deleting. All of them can throw IOException.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import java.io.IOException;
import java.util.List;

public interface MiraInfrasDAO {
    List<AbstractMiraInfra> list() throws IOException;
    List<AbstractMiraInfra> listUnsafe() throws IOException;
    AbstractMiraInfra getOrNull(String name) throws IOException;
    AbstractMiraInfra getOrNullUnsafe(String name) throws IOException;
    AbstractMiraInfra getMandatory(String name) throws IOException;
    AbstractMiraInfra getMandatoryUnsafe(String name) throws IOException;
    void save(AbstractMiraInfra infra) throws IOException;
    void delete(String infraName) throws IOException;
}
