package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.search.TotalHits;
import com.daltetra.j2ts.annotations.UIModel;

/**
 *<pre>
 * The count may be capped by a threshold on top of which we stop counting.
 * In such cases: relation is GTE (for >=)
 *</pre>
 */
@UIModel
public class TotalHitsCount {
  public final long value;
  public final TotalHits.Relation relation;

  /**
   * Sets an upper bound on the totalHits count.
   *
   * @param totalHits returned count
   * @param max       max cap of the count
   */
  public TotalHitsCount(int totalHits, int max) {
    // A count equal to the cap is also reported as GTE, since counting may have stopped there:
    // (100, 100) gives 100 GTE, (42, 100) gives 42 EQUAL_TO.
    if (totalHits >= max) {
      value = max;
      relation = TotalHits.Relation.GREATER_THAN_OR_EQUAL_TO;
    }
    else {
      value = totalHits;
      relation = TotalHits.Relation.EQUAL_TO;
    }
  }

  /**
   * Copies Lucene's value and relation as they are, with no cap applied.
   */
  public TotalHitsCount(TotalHits totalHits) {
    this.value = totalHits.value;
    this.relation = totalHits.relation;
  }
}
