/*
 * Groups an app's descriptor, settings and state with code-environment flags, and derives its
 * last-update time from the state's action records.
 */
package com.daltetra.dip.businessapps.model;

import com.daltetra.dip.code.CodeEnvModel;

public class BusinessApp {
    public BusinessAppDescriptor desc;
    public BusinessAppSettings settings;
    public BusinessAppState state;

    public boolean codeEnvExist;
    public boolean codeEnvUpToDate;
    public boolean codeEnvMissingContainerImages;
    public CodeEnvModel.EnvLang codeEnvLang;
    public CodeEnvModel.AbstractBusinessAppEnvDesc codeEnvSpec;
    
    /**
     * Returns the largest record timestamp, or 0 when state or actions is null or empty; records
     * at 5 and 9 give 9.
     */
    public long getLastUpdateDate() {
        long lastUpdateDate = 0;
        if(state != null && state.actions != null) {
            for(BusinessAppState.BusinessAppActionRecord record: state.actions) {
                if(record.ts > lastUpdateDate) {
                    lastUpdateDate = record.ts;
                }
            }
        }
        return lastUpdateDate;
    }
}
