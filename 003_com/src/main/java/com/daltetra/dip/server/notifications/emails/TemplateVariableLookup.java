/*
 * Exposes a VariableLookup to Freemarker templates as a hash model and adds two helper methods,
 * getBearerOfError and getBearerOfLog. A template variable lookup goes to get, which returns a
 * registered helper when the key matches one, and otherwise wraps the parent's raw value with
 * Freemarker's default object wrapper. Each helper is called with one StepRun argument. The
 * argument is unwrapped and type-checked, and then the step's result and additional report items
 * are searched for the first item that has the wanted data.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import freemarker.ext.util.WrapperTemplateModel;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapter from our own variable lookup to Freemarker's model.
 */
public class TemplateVariableLookup implements TemplateHashModel {

    /**
     * Helper names are checked before the parent is asked, so a helper hides any parent variable
     * with the same key.
     */
    private Map<String, TemplateMethodModelEx> helpers = Maps.newHashMap();
    private ObjectWrapper wrapper = DefaultObjectWrapper.DEFAULT_WRAPPER;
    private VariableLookup parent;

    public TemplateVariableLookup(VariableLookup parent) {
        this.parent = parent;
        // The step's result is searched first, then its additional report items in list order, and
        // the first item whose getThrown is non-null is returned; for example, if the result has
        // no error and the second additional item has one, that second item is returned.
        helpers.put("getBearerOfError", new SingleParameterTemplateMethodModelEx<StepRun>("getBearerOfError", StepRun.class) {
            @Override
            protected Object execSingle(StepRun stepRun) {
                List<ReportItem> itemsToSearchInto = Lists.newArrayList();
                if (stepRun.getResult() != null) {
                    itemsToSearchInto.add(stepRun.getResult());
                }
                if (stepRun.getAdditionalReportItems() != null) {
                    itemsToSearchInto.addAll(stepRun.getAdditionalReportItems());
                }
                for (ReportItem item: itemsToSearchInto) {
                    if (item.getThrown() != null) {
                        return item;
                    }
                }
                // Null is returned when no item carries a thrown error, including when the step
                // has neither a result nor additional items.
                return null;
            }

        });
        // This uses the same search order as getBearerOfError, but it looks for the first item
        // with a non-null log tail.
        helpers.put("getBearerOfLog", new SingleParameterTemplateMethodModelEx<StepRun>("getBearerOfLog", StepRun.class) {
            @Override
            protected Object execSingle(StepRun stepRun) {
                List<ReportItem> itemsToSearchInto = Lists.newArrayList();
                if (stepRun.getResult() != null) {
                    itemsToSearchInto.add(stepRun.getResult());
                }
                if (stepRun.getAdditionalReportItems() != null) {
                    itemsToSearchInto.addAll(stepRun.getAdditionalReportItems());
                }
                for (ReportItem item: itemsToSearchInto) {
                    if (item.getLogTail() != null) {
                        return item;
                    }
                }
                return null;
            }

        });
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        if (helpers.containsKey(key)) {
            logger.info("LOOKUP " + key + " -> helper method");

            return helpers.get(key);
        } else {
            // The parent's rawGet runs once for this log line and again to build the returned
            // model.
            logger.info("LOOKUP " + key + " -> " + (parent.rawGet(key)));

            return wrapper.wrap(parent.rawGet(key));
        }
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // The model always reports itself as non-empty, without asking the parent or counting the
        // helpers.
        return false;
    }

    private abstract class SingleParameterTemplateMethodModelEx<T> implements TemplateMethodModelEx {

        private Class<? extends T> clazz;
        private String name;

        SingleParameterTemplateMethodModelEx(String name, Class<? extends T> clazz) {
            this.name = name;
            this.clazz = clazz;
        }

        protected abstract Object execSingle(T base);

        @Override
        public Object exec(List args) throws TemplateModelException {
            // Exactly one argument is accepted, so calls with zero, two or more arguments fail
            // here.
            if (args.size() != 1) {
                throw new TemplateModelException(name + " takes 1 parameter");
            }
            Object arg = args.get(0);
            // Values that Freemarker wrapped are unwrapped first, so the type check sees the
            // underlying Java object; other arguments are checked as they are.
            if (arg instanceof WrapperTemplateModel) {
                arg = ((WrapperTemplateModel) arg).getWrappedObject();
                if (!clazz.isAssignableFrom(arg.getClass())) {
                    throw new TemplateModelException(name + " takes a " + clazz.getName() + " object, got a wrapped " + arg.getClass().getCanonicalName());
                }
            } else  if (!clazz.isAssignableFrom(arg.getClass())) {
                throw new TemplateModelException(name + " takes a " + clazz.getName() + " object, got a " + arg.getClass().getCanonicalName());
            }
            // The cast cannot fail here, because both branches have already confirmed that the
            // argument's class is assignable to clazz.
            return execSingle(clazz.cast(arg));
        }
    }

    private static Logger logger = Logger.getLogger("scenarios.reporting");
}
