/*
 * Checked exception that carries only a message and adds no behavior.
 */
package com.daltetra.dip.recipes.streaming.python;

public class StreamDoneException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public StreamDoneException(String message) {
        super(message);
    }
}
