/*
 * Holds a repeating event's last observed time, one of the candidates Event.timestamp compares.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class EventSeries {
  public String lastObservedTime;
}
