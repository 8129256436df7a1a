/*
 * Declares the storage operations for DataCollection records keyed by a string id: an existence
 * check, single lookups, listing, saving and deletion, each able to throw IOException. Lookups and
 * listing come as overloads with an includePermissions flag, plus Unsafe-suffixed variants.
 */
package com.daltetra.dip.datacollections;

import java.io.IOException;
import java.util.List;

public interface DataCollectionsDAO {
  boolean exists(String id) throws IOException;

  DataCollection getOrNull(String id) throws IOException;
  DataCollection getOrNull(String id, boolean includePermissions) throws IOException;
  DataCollection getOrNullUnsafe(String id) throws IOException;

  /**
   * Unlike getOrNull, these lookups offer no nullable form in their name.
   */
  DataCollection getMandatory(String id, boolean includePermissions) throws IOException;
  DataCollection getMandatoryUnsafe(String id) throws IOException;
  DataCollection getMandatory(String id) throws IOException;

  List<DataCollection> list(boolean includePermissions) throws IOException;
  List<DataCollection> list() throws IOException;
  List<DataCollection> listUnsafe() throws IOException;

  void save(DataCollection dataCollection) throws IOException;

  void delete(String id) throws IOException;
}
