/*
 * Holds one group impersonation rule in public fields, with factory methods that build identity,
 * single-mapping or regexp rules; each factory sets the type and only the fields that kind of rule
 * uses.
 */
package com.daltetra.dip.security.impersonation;

public class GroupImpersonationRule {
    public static enum Type {
        SINGLE_MAPPING, REGEXP_RULE, IDENTITY
    }

    public GroupImpersonationRule.Type type;
    public String ruleFrom;
    public String dssGroup;
    public String targetUnix;
    public String targetHadoop;

    public static GroupImpersonationRule newGlobalIdentity() {
        GroupImpersonationRule rule = new GroupImpersonationRule();
        rule.type = GroupImpersonationRule.Type.IDENTITY;
        return rule;
    }

    /**
     * The source group goes in dssGroup, not ruleFrom, and targetHadoop stays null.
     */
    public static GroupImpersonationRule newGlobalSimple(String from, String to) {
        GroupImpersonationRule rule = new GroupImpersonationRule();
        rule.type = GroupImpersonationRule.Type.SINGLE_MAPPING;
        rule.dssGroup = from;
        rule.targetUnix = to;
        return rule;
    }

    /**
     * Here the source pattern goes in ruleFrom, and dssGroup stays null.
     */
    public static GroupImpersonationRule newGlobalRegexp(String from, String to) {
        GroupImpersonationRule rule = new GroupImpersonationRule();
        rule.type = GroupImpersonationRule.Type.REGEXP_RULE;
        rule.ruleFrom = from;
        rule.targetUnix = to;
        return rule;
    }
}
