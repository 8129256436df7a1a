/*
 * Collects the string form of one named field from matching report items and publishes it as a
 * single comma-separated variable. The constructor looks the field up by reflection on the item
 * class and on the target item class. Either lookup stays null when its class is null or does not
 * declare the field. handle reads the value from the item first, otherwise from the target item,
 * otherwise from the item's info map, and skips null values. getResult joins whatever was
 * gathered.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.log4j.Logger;

public class ItemFieldDistillation implements DistillationUnit {

    private final Class<? extends ReportItem> reportItemClazz;
    private final Class<? extends ReportTargetItem> reportTargetItemClazz;
    private final String field;
	/**
	 * Values accumulate across handle calls in arrival order, and duplicates are kept.
	 */
	private List<String> values = Lists.newArrayList();
    private Field itemField;
    private Field targetField;
    private String variableName;

    public ItemFieldDistillation(Class<? extends ReportItem> reportItemClazz, Class<? extends ReportTargetItem> reportTargetItemClazz, String field, String variableName) {
    	this.variableName = variableName;
        this.reportItemClazz = reportItemClazz;
        this.reportTargetItemClazz = reportTargetItemClazz;
        this.field = field;
        // getDeclaredField sees only fields declared on that exact class, not inherited ones, so a
        // superclass field leaves itemField null and handle falls back.
        if (reportItemClazz != null) {
	        try {
				itemField = reportItemClazz.getDeclaredField(field);
	        } catch (NoSuchFieldException | SecurityException e) {
	        }
        }
        if (reportTargetItemClazz != null) {
            try {
                targetField = reportTargetItemClazz.getDeclaredField(field);
            } catch (NoSuchFieldException | SecurityException e) {
                // ignore, we fallback at item.info in handle()
            }
        }
    }

	public void getResult(VariableLookup lookup) {
		// With no values gathered, the variable is not added at all; values "a" and "b" give "a,
		// b".
		if (values.size() == 0) return;
		lookup.addVariable(variableName, Joiner.on(", ").join(values));
	}
	
	public void handle(ReportItem item) {
        boolean itemClazzOk = reportItemClazz == null || reportItemClazz.isInstance(item); 
        // With a target class set, a null target item fails this check, because isInstance(null)
        // is false.
        boolean targetClazzOk = reportTargetItemClazz == null || reportTargetItemClazz.isInstance(item.getTargetItem()); 
        if (itemClazzOk && targetClazzOk) {
        	// Once the item field exists it always wins, even when its value is null, and the
        	// target and info fallbacks are then not tried.
        	if (itemField != null) {
	            try {
					Object itemValue = itemField.get(item);
					if (itemValue != null) values.add(itemValue.toString());
				} catch (IllegalArgumentException | IllegalAccessException e) {
					logger.error("Failed to read field from item", e);
				}
        	} else if (targetField != null && item.getTargetItem() != null) {
                try {
                    Object targetValue = targetField.get(item.getTargetItem());
                    if (targetValue != null) values.add(targetValue.toString());
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    logger.error("Failed to read field from target", e);
                }            
        	} else if (item.info != null && item.info.containsKey(field)) {
        		Object value = item.info.get(field);
        		if (value != null) {
            		values.add(value.toString());        			
        		}
        	}
        }
	}
	        
    /**
     * Errors from reflective reads are logged here and do not stop handling of later items.
     */
    private static Logger logger = DKULogger.getLogger("dip.reporter.itemfield");
}
