package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 *  @apiDefine CommandResult
 *  @apiExample Example:
 * {
 *   "success": true,
 *   "statusMessages": [
 *     {
 *       "level": "INFO",
 *       "code": "checkup-ok",
 *       "message": "Checkup passed on physical instance (ec2: i-0ff056ee8a89e9791, private IP: 10.173.1.98)",
 *       "args": {}
 *     }
 *   ]
 * }
 *
 */
public class CommandResult {

    public boolean success;

    /**
     * Additional details on the command result.
     */
    public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

    /**
     * Sets only the flag. statusMessages already starts as an empty list, never null, so callers
     * can add to it directly.
     */
    public static CommandResult withSuccess(boolean success) {
        CommandResult result = new CommandResult();
        result.success = success;
        return result;
    }
}
