package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;

public abstract class AbstractValuedCheck {
    public final AbstractCheckContext.CheckResult value;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AbstractValuedCheck(AbstractCheckContext.CheckResult value) {
        this.value = value;
    }

    public abstract DataQualityRule getCheck();

    /**
     * Simple wrapper about a check and the results of this check after computation
     */
    public static class ValuedCheck extends AbstractValuedCheck {

        public final Check check;

        public ValuedCheck(Check check, AbstractCheckContext.CheckResult value) {
            super(value);
            this.check = check;
        }

        @Override
        public Check getCheck() {
            return check;
        }
    }

    /**
     * Simple wrapper about a check and the results of this check after computation
     */
    public static class ValuedDataQualityRule extends AbstractValuedCheck {

        public final DataQualityRule check;

        public ValuedDataQualityRule(DataQualityRule rule, AbstractCheckContext.CheckResult value) {
            super(value);
            this.check = rule;
        }

        @Override
        public DataQualityRule getCheck() {
            return check;
        }
    }
}
