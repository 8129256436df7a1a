/*
 * The result of validating a query: an ok flag, messages, insert overwrite definitions and plan
 * lines, all empty and not ok by default. ValidationMessage carries a severity, a line range, a
 * column and its text. Its equals and hashCode cover all five of these fields, so equal messages
 * collapse into one entry in hash sets.
 */
package com.daltetra.hproxy.model.hive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ValidationResult {

    public boolean ok = false;
    public List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
    public List<InsertOverwriteDef> insertOverwrites = new ArrayList<InsertOverwriteDef>();
    public List<String> plan = new ArrayList<String>();

    /**
     * The result given when the validation did not answer in time: not ok, with one error
     * message that says TIMEOUT.
     */
    public static ValidationResult makeValidationTimeoutResult() {
        ValidationResult ret = new ValidationResult();
        ValidationMessage message = new ValidationMessage();
        message.errorMessage = "TIMEOUT";
        ret.messages.add(message);
        return ret;
    }
    
    /**
     * One insert overwrite found in the query: its destination table, its column schema, which
     * starts as an empty list, and the line range from lineFrom to lineTo.
     */
    public static class InsertOverwriteDef {
        public String destinationTable;
        public List<ColumnSchema> schema;
    	public int lineFrom;
    	public int lineTo;
    	
    	public InsertOverwriteDef() {
    		this.schema = new ArrayList<ColumnSchema>();
    	}
    }
    
    public static class ValidationMessage {
    	public static enum Severity {
    		ERROR,
    		WARNING
    	}
    	
    	public Severity severity = Severity.ERROR;
    	public int errorLineFrom = 0;
    	public int errorLineTo = 1000000;
    	public int column = -1;
    	public String errorMessage = "";
    	
    	@Override
    	public boolean equals(Object obj) {
    		// instanceof accepts subclasses, so a subclass message with the same five field values
    		// counts as equal.
    		if (obj == null || !(obj instanceof ValidationMessage)) {
    			return false;
    		}
    		ValidationMessage vm = (ValidationMessage) obj;
    		if (severity == vm.severity 
        		&& errorLineFrom == vm.errorLineFrom
        		&& errorLineTo == vm.errorLineTo
        		&& column== vm.column 
        		&& StringUtils.equals(errorMessage, vm.errorMessage)) {
    			return true;
    		}
    		return false;
    	}
    	
    	@Override
    	public int hashCode() {
    		// Hashes the same five fields that equals compares, in a fixed order, so equal
    		// messages always get equal hashes.
    		return new HashCodeBuilder()
    			.append(severity)
    			.append(errorLineFrom)
    			.append(errorLineTo)
    			.append(column)
    			.append(errorMessage)
    			.toHashCode();
    	}
    }
    
}
