package com.daltetra.dip.server.services;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.List;

/**
 * Scenarios service of the reduced Spring contexts that the command line builds (registered by
 * CLISetup, not scanned): it holds none of the scenario machinery, and every method throws
 * NotImplementedException.
 */
public class NoopScenariosService extends ScenariosService {
    @Override
    public List<Scenario> list(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<Scenario> listUnsafe(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public String computeRunAsUser(Scenario scenario) {
        throw new NotImplementedException();
    }
}
