/*
 * Checked exception the Docker helpers raise for failed commands, empty output or unparsable
 * output.
 */
package com.daltetra.dip.sanitycheck.detectors;

class ExecutionException extends Exception {

    ExecutionException(Throwable throwable) {
        super(throwable);
    }

    ExecutionException(String message) {
        super(message);
    }
}
