/*
 * Holds events as items, which starts as an immutable empty list rather than null.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import java.util.List;

public class EventList {
    public List<Event> items = List.of();
}
