/*
 * Declares one catalog search entry point. It takes a raw query string, per-field filter value
 * lists, an auth context, a highlight flag and an Options holder with a size cap, a project key
 * and an aggregation flag, and returns a LuceneResponseWrapper.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface PageSettingsCatalogService {

  /**
   * Values are fixed at construction: no setters exist, and the constructor checks neither the
   * size nor the project key.
   */
  public static class Options {
    private int maxSize;
    private String projectKey;
    private boolean needsAggregation;

    public Options(int maxSize, String projectKey, boolean needsAggregation) {
      this.maxSize = maxSize;
      this.projectKey = projectKey;
      this.needsAggregation = needsAggregation;
    }

    public int getMaxSize() {
      return maxSize;
    }

    public String getProjectKey() {
      return projectKey;
    }

    public boolean needsAggregation() {
      return needsAggregation;
    }
  }

  /**
   * The call can fail on index I/O, on a query string that does not parse, or with a security
   * exception tied to the auth context.
   */
  LuceneResponseWrapper search(String queryString, Map<String, List<String>> filters, AuthCtx authCtx, boolean withHighlight, PageSettingsCatalogService.Options options)
      throws IOException, ParseException, DKUSecurityException;
}
