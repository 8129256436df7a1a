/*
 * Empty interface with no methods, so any class can implement it without adding members.
 */
package com.daltetra.dip.analysis.model;

public interface MLTaskStatus {

}
