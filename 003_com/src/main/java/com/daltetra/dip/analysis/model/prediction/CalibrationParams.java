/*
 * Calibration settings for a prediction model, defaulting to no calibration, calibration on the
 * test set and a 0.2 data ratio; isEnabled is true for SIGMOID or ISOTONIC.
 */
package com.daltetra.dip.analysis.model.prediction;

public class CalibrationParams {
    public enum CalibrationMethod {
        NO_CALIBRATION,
        SIGMOID,
        ISOTONIC
    }

    public CalibrationMethod calibrationMethod = CalibrationMethod.NO_CALIBRATION;
    public boolean calibrateOnTestSet = true;
    public double calibrationDataRatio = 0.2;

    public boolean isEnabled() {
        return calibrationMethod != CalibrationMethod.NO_CALIBRATION;
    }
}
