/*
 * Holds one project's synced state as a mutable bean with public fields: an identifier, a name, a
 * creation date, a template key, a free-form details map, and lists of datasets, bundles and saved
 * models. Only the identifier is passed to logging, through getLoggableIdentifiers.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSProject implements LoggableAPIResource {

  public DSSProjectIdentifier dssProjectIdentifier;
  public String name;
  public String projectCreationDate;
  public String templateProjectKey;

  /**
   * The map and lists start empty rather than null, so callers can add to them straight away.
   */
  public Map<String, Object> details = new HashMap<>();

  public List<DSSDataset> datasets = new ArrayList<>();
  public List<DSSBundle> bundles = new ArrayList<>();
  public List<DSSSavedModel> savedModels = new ArrayList<>();

  @Override
  public String toString() {
    return "DSSProject{"
           + "dssProjectIdentifier=" + dssProjectIdentifier
           + ", name='" + name + '\''
           + ", projectCreationDate='" + projectCreationDate + '\''
           + ", details=" + details
           + ", datasets=" + datasets
           + ", bundles=" + bundles
           + ", savedModels=" + savedModels
           + '}';
  }

  @Override
  public Map<String, Object> getLoggableIdentifiers() {
    // Returns an immutable one-entry map; singletonMap accepts a null value, so an unset
    // identifier is logged as null instead of throwing.
    return Collections.singletonMap("dssProjectIdentifier", dssProjectIdentifier);
  }

}
