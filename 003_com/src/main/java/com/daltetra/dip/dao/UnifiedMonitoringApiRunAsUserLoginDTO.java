/*
 * Carries one nullable user login to the UI; it is set only through the constructor and held in a
 * single private field.
 */
package com.daltetra.dip.dao;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class UnifiedMonitoringApiRunAsUserLoginDTO {
    private @Nullable String apiRunAsUserLogin;

    public UnifiedMonitoringApiRunAsUserLoginDTO(@Nullable String apiRunAsUserLogin) {
        this.apiRunAsUserLogin = apiRunAsUserLogin;
    }
}
