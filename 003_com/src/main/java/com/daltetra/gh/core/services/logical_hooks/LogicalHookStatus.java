/*
 * ERROR makes the hook service fail the operation; SUCCESS lets it proceed.
 */
package com.daltetra.gh.core.services.logical_hooks;

public enum LogicalHookStatus {
	SUCCESS, ERROR;
}
