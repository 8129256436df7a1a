/*
 * Impersonation settings: disabled by default, delegation tokens on by default, and rule lists
 * that start empty rather than null.
 */
package com.daltetra.dip.security.impersonation;

import java.util.ArrayList;
import java.util.List;

public class ImpersonationConfig {
	public boolean enabled;
	public boolean useHadoopDelegationTokens = true;
	public List<UserImpersonationRule> userRules = new ArrayList<UserImpersonationRule>();
	public List<GroupImpersonationRule> groupRules = new ArrayList<GroupImpersonationRule>();
}
