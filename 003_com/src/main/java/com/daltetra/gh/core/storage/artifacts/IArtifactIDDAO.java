package com.daltetra.gh.core.storage.artifacts;

import java.io.IOException;

public interface IArtifactIDDAO {
    /**
     * A new identifier for an artifact, never handed out before.
     */
    String newId() throws IOException;
}
