/*
 * Lets an exception tell the user whether the job log or the backend log is the place to look when
 * debugging it.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface ExceptionWithDebuggingHint {
    @UIModel
    public static enum DebuggingHint {
        CHECK_JOB_LOG, CHECK_BACKEND_LOG
    };
    
    public DebuggingHint getDebuggingHint();
}
