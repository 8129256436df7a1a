package com.daltetra.dip.analysis.model;

import com.daltetra.common.server.APIError;

public class GuessStatus {
    public static enum GuessState {
        OK,
        CAN_CHANGE_SETTINGS, // It's not OK, but it is editable
        BROKEN,
    }
    
    public GuessState state;
    public APIError error;
    
    // only for timeseries
    public Boolean timeStepParamsSuccessfullyGuessed;
    
    public Boolean foundImagePathsColumn;
    
    /**
     * Boxed so it can stay null, distinct from a real zero percent.
     */
    public Long rowsParsingFailuresPercent;

}
