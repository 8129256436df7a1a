/*
 * A fixed set of three constants with no fields or behaviour.
 */
package com.daltetra.dip.graphicsexport.charts.model;

public enum DoctorPages {
    DESIGN, RESULTS, REPORT
}
