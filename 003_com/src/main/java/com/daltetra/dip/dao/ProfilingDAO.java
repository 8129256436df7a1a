/*
 * Spring service that binds the generic profiling DAO to ProfilerSettings, which adds a job
 * profiling flag.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

@Service
public class ProfilingDAO extends DkuProfilingDAO<ProfilingDAO.ProfilerSettings> {

	@SuppressWarnings("unchecked")
	public ProfilingDAO() {
		super(ProfilerSettings.class);
	}
	
	public static class ProfilerSettings extends DkuProfilerSettings{
		public boolean jobProfilingEnabled;
	}
}
