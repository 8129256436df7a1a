/*
 * One page of operations, with hasMore and a nullable nextBeforeOperationKey for requesting the
 * following page.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DamOperationsListResponse {
  public List<DamOperation> operations = new ArrayList<>();
  public boolean hasMore;
  @UINullable
  public String nextBeforeOperationKey;
}
