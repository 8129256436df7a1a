/*
 * Names the object an event concerns by its kind and name.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

public class EventInvolvedObject {
    public String kind;
    public String name;
}
