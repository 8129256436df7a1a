/*
 * Gives the Graphite reporting base class its server URL, metric prefix and reporting delay, read
 * from the general settings each time settings are loaded.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.GeneralSettingsDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GraphiteReportingService extends DkuGraphiteReportingService {
    @Autowired
    GeneralSettingsService generalSettingsService;

    @Override
    protected GraphiteSettings loadGraphiteSettings() throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
        return new GraphiteSettings(generalSettings.graphiteServerUrl, generalSettings.graphiteMetricPrefix, generalSettings.graphiteReportingDelay);
    }

}
