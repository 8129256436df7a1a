/*
 * Declares storage operations for data quality templates keyed by a string id: lookup that may
 * return null, lookup that must find the template, listing, saving and deletion. Each read comes
 * in forms with and without an unsafe flag, and every operation may throw IOException.
 */
package com.daltetra.dip.dataquality;

import java.io.IOException;
import java.util.List;

public interface DataQualityTemplatesDAO {
    DataQualityTemplate getOrNull(String id) throws IOException;

    DataQualityTemplate getOrNull(String id, boolean unsafe) throws IOException;

    DataQualityTemplate getOrNullUnsafe(String id) throws IOException;

    DataQualityTemplate getMandatory(String id, boolean unsafe) throws IOException;

    DataQualityTemplate getMandatoryUnsafe(String id) throws IOException;

    DataQualityTemplate getMandatory(String id) throws IOException;

    List<DataQualityTemplate> list(boolean unsafe) throws IOException;

    List<DataQualityTemplate> list() throws IOException;

    List<DataQualityTemplate> listUnsafe() throws IOException;

    void save(DataQualityTemplate dataQualityTemplate) throws IOException;

    void delete(String id) throws IOException;
}
