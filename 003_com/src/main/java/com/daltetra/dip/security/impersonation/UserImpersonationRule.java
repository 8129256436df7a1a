/*
 * Holds one user impersonation mapping as public fields. Scope selects global or per-project use,
 * and type decides which of the user fields are meaningful. The static factories fill the matching
 * fields for common combinations and leave the rest null.
 */
package com.daltetra.dip.security.impersonation;

public class UserImpersonationRule {
    public enum Scope {
        GLOBAL,
        PROJECT
    };

    public enum Type {
        SINGLE_MAPPING,
        REGEXP_RULE,
        IDENTITY
    }

    public Scope scope;
    public String projectKey;

    public Type type;

    /* For SINGLE_MAPPING */
    public String dssUser;

    /* For REGEXP_RULE */
    public String ruleFrom;

    /* For SINGLE_MAPPING & REGEXP_RULE */
    public String targetUnix;

    /* For SINGLE_MAPPING & REGEXP_RULE */
    public String targetHadoop;

    /**
     * Creates a global one-to-one mapping with no projectKey and no Hadoop target, so targetHadoop
     * stays null.
     */
    public static UserImpersonationRule newGlobalSimple(String from, String to) {
        UserImpersonationRule u = new UserImpersonationRule();
        u.scope = Scope.GLOBAL;
        u.type = Type.SINGLE_MAPPING;
        u.dssUser = from;
        u.targetUnix = to;
        return u;
    }

    /**
     * Creates an identity rule, which sets only scope and type and leaves every user field null.
     */
    public static UserImpersonationRule newGlobalIdentity() {
        UserImpersonationRule u = new UserImpersonationRule();
        u.scope = Scope.GLOBAL;
        u.type = Type.IDENTITY;
        return u;
    }

    /**
     * Creates a project-scoped mapping with the Unix target only, so targetHadoop stays null.
     */
    public static UserImpersonationRule newProjectSimple(String projectKey, String from, String to) {
        UserImpersonationRule u = new UserImpersonationRule();
        u.scope = Scope.PROJECT;
        u.projectKey = projectKey;
        u.type = Type.SINGLE_MAPPING;
        u.dssUser = from;
        u.targetUnix = to;
        return u;
    }

    /**
     * Creates the same mapping as the overload above, but with an explicit Hadoop target as well.
     */
    public static UserImpersonationRule newProjectSimple(String projectKey, String from, String toUnix, String toHadoop) {
        UserImpersonationRule u = new UserImpersonationRule();
        u.scope = Scope.PROJECT;
        u.projectKey = projectKey;
        u.type = Type.SINGLE_MAPPING;
        u.dssUser = from;
        u.targetUnix = toUnix;
        u.targetHadoop = toHadoop;
        return u;
    }

    /**
     * Stores the pattern in ruleFrom rather than dssUser, so dssUser stays null for regexp rules.
     */
    public static UserImpersonationRule newGlobalRegexp(String from, String to) {
        UserImpersonationRule u = new UserImpersonationRule();
        u.scope = Scope.GLOBAL;
        u.type = Type.REGEXP_RULE;
        u.ruleFrom = from;
        u.targetUnix = to;
        return u;
    }
}
