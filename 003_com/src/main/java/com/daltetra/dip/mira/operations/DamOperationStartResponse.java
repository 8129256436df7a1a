/*
 * Reply to starting an operation: the operation, a future response of type T, and a flag for
 * attaching to an existing operation.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamOperationStartResponse<T> {
  public DamOperation operation;
  public FutureResponse<T> futureResponse;
  public boolean attachedToExistingOperation;
}
