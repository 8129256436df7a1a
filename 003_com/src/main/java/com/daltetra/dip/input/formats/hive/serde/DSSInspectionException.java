/*
 * Runtime error raised while inspecting Hive data. When the column that the failing inspector
 * belongs to can be found, its name is added to the message. Every constructor routes through the
 * three-argument one, which appends that name.
 */
package com.daltetra.dip.input.formats.hive.serde;

import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.DSSRowObjectInspector;

public class DSSInspectionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DSSInspectionException(DSSBaseInspector dssInspector, String msg, Throwable t) {
		super(enhanceMessage(msg, dssInspector), t);
	}
	
	public DSSInspectionException(DSSBaseInspector dssInspector, Throwable t) {
		// The message is prefixed with the cause's simple class name, for example
		// "[NumberFormatException] bad" followed by ", in column price".
		this(dssInspector, "[" + t.getClass().getSimpleName() + "] " + t.getMessage(), t);
	}
	
	public DSSInspectionException(DSSBaseInspector dssInspector, String msg) {
		this(dssInspector, msg, null);
	}

	private static String enhanceMessage(String msg, DSSBaseInspector dssInspector) {
		String columnName = findColumnName(dssInspector);
		if (columnName != null) {
			msg += ", in column " + columnName;
		}
		return msg;
	}
	
	private static String findColumnName(DSSBaseInspector inspector) {
		DSSBaseInspector child = null;
		// Walks up the parent chain to the enclosing row inspector, keeping the inspector just
		// below it so it can be matched to a field by identity. With no row ancestor, the message
		// is left unchanged.
		while (inspector != null && !(inspector instanceof DSSRowObjectInspector)) {
			child = inspector;
			inspector = inspector.getParent();
		}
		if (inspector instanceof DSSRowObjectInspector) {
			DSSRowObjectInspector rowInspector = (DSSRowObjectInspector) inspector;
			for (DSSRowObjectInspector.Field sf : rowInspector.getAllStructFieldRefs()) {
				if (sf.getFieldObjectInspector() == child) {
					return sf.getCaseSensitiveFieldName();
				}
			}
		}
		return null;
	}
}
