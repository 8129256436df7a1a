/*
 * Backend event with no payload, identified only by its name, pong.
 */
package com.daltetra.dip.server.notifications.backend;

public class PongEvent extends BackendEvent {
	public static final String NAME = "pong";
	
	@Override
	public String getName(){
		return NAME;
	}
}
