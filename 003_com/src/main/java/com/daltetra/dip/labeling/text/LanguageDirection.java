/*
 * Two constants, LTR and RTL, naming a direction in which text runs.
 */
package com.daltetra.dip.labeling.text;

public enum LanguageDirection {
    LTR, RTL
}
