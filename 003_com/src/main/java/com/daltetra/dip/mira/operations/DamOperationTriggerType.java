/*
 * Whether an operation was started manually or automatically.
 */
package com.daltetra.dip.mira.operations;

public enum DamOperationTriggerType {
  MANUAL,
  AUTOMATIC
}
