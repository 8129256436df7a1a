/*
 * Spring service that binds the generic backend profiling service to
 * ProfilingDAO.ProfilerSettings; all of its behaviour comes from the superclass.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.ProfilingDAO;

import org.springframework.stereotype.Service;

@Service
public class BackendProfilingService extends DkuBackendProfilingService<ProfilingDAO.ProfilerSettings> {
}
