/*
 * Declares the setup step run with an optional setup string after migration.
 */
package com.daltetra.gh.core.services.admin;

import java.io.IOException;

import javax.annotation.Nullable;

public interface INewInstallSetupService {

    void setup(@Nullable String newInstallSetup) throws IOException;

}
