package com.daltetra.dss_gh.api.models;

/**
 * What the Govern instance answers on its status route for the API key that called it.
 */
public class GovernInstanceStatus {
	/** Whether the calling API key has admin rights on the Govern instance */
	public boolean isAdmin;

	@Override
	public String toString() {
		return "GovernInstanceStatus{isAdmin=" + isAdmin + '}';
	}
}
