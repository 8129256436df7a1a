/*
 * States an operation can be in: queued, running, and four outcomes.
 */
package com.daltetra.dip.mira.operations;

public enum DamOperationStatus {
  QUEUED,
  RUNNING,
  FINISHED,
  FINISHED_WITH_WARNINGS,
  FAILED,
  ABORTED
}
