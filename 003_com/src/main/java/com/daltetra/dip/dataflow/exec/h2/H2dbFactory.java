package com.daltetra.dip.dataflow.exec.h2;

import org.springframework.stereotype.Service;

/**
 * Creates the temporary H2 databases in which recipes load their input datasets.
 */
@Service
public class H2dbFactory {
    public H2DB createFor(String projectKey) throws Exception {
        return new H2DB(projectKey);
    }
}
