/*
 * Order values for queued processors; executeAll runs lower numbers first.
 */
package com.daltetra.gh.core.context;

public final class QueuedExecutionOrders {
    public static final int AFFECTED_ARTIFACTS = 100;
    public static final int POST_HOOKS = 200;
    public static final int NOTIFICATIONS = 300;

    private QueuedExecutionOrders() {

    }
}
