/*
 * A log4j layout that turns each event into one JSON line with timestamp, logger, severity,
 * message and mapped diagnostic context. A leading call-time tag, if present, is moved into its
 * own field. A message that parses as JSON is embedded as an object, and its auditTopic is lifted
 * into a topic field.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONException;
import org.json.JSONObject;

// Format for audit logs
public class JSONAuditLayout extends Layout {

    public void activateOptions() { }
    
    /**
     * Matches a prefix such as "[ct: 42] ", including the trailing space; group 1 holds the
     * digits, which may be empty.
     */
    private Pattern pattern = Pattern.compile("\\[ct: ([0-9]*)\\] ");
    
    public String format(LoggingEvent evt) {
        JSONObject object = new JSONObject();
        try {
            object.put("timestamp", DKUDateUtils.isoFormatLocal(evt.timeStamp));
            object.put("logger", evt.getLoggerName());
            object.put("severity", evt.getLevel().toString());
            
            // A null message becomes "{}", which later parses as an empty JSON object.
            String msg = evt.getMessage() == null ? "{}" :  evt.getMessage().toString();
            object.put("message", msg);
            
            if (msg.startsWith("[ct")) {
                Matcher m = pattern.matcher(msg);
                if (m.find()) {
                    String ct = m.group(1);
                    // Removes every match from msg. For example, "[ct: 42] {\"auditTopic\":\"x\"}"
                    // yields callTime from "42", msg "{\"auditTopic\":\"x\"}", and topic "x".
                    msg = m.replaceAll("");
                    
                    object.put("callTime", DKULongs.tryParse(ct));
                }
            }

            // Attempt to parse message as JSON and extract topic if possible
            try {
                // On success, the parsed object replaces the raw string stored earlier. On
                // failure, the raw message, with any call-time tag still in it, stays as the
                // message field.
                JSONObject jo = new JSONObject(msg);
                if (jo.has("auditTopic"))
                        object.put("topic", jo.getString("auditTopic"));
                object.put("message", jo);
            } catch (Exception e) {
                System.err.println("Failed to parse JSON payload from message: " + msg);
                e.printStackTrace();
            }
            JSONObject mdc = new JSONObject();
            if (MDC.getContext() != null) {
                for (Object key : Collections.list(MDC.getContext().keys())) {
                    mdc.put(key.toString(), MDC.get(key.toString()).toString());
                }
                object.put("mdc", mdc);
            }
            return object.toString() + "\n";
        } catch (JSONException e) {
            System.err.println("Failed to format message");
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returning true tells log4j that this layout does not render the event's throwable, so the
     * appender writes the stack trace itself after the JSON line.
     */
    public boolean ignoresThrowable() {
        return true;
    }
}
