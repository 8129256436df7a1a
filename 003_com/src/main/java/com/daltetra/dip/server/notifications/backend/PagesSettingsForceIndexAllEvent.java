/*
 * Backend event with no payload whose only content is its name, page-settings-force-index-all.
 */
package com.daltetra.dip.server.notifications.backend;

public class PagesSettingsForceIndexAllEvent extends BackendEvent {
	public static final String NAME = "page-settings-force-index-all";

	@Override
	public String getName(){
		return NAME;
	}

}
