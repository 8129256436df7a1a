package com.daltetra.dip.maintainance;

/**
 * Marks a scheduled job that runs too often to be worth a line in the scheduled tasks log: its runs
 * are neither logged nor listed with the logged tasks.
 */
public interface UnloggedJob {
}
