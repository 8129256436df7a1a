package com.daltetra.dip.shaker.processors.typespecific;

/**
 * Splits an e-mail address at its last "@" into the local part and the domain.
 */
public class EmailSplitterAlgorithm {

    private EmailSplitterAlgorithm() {
    }

    /**
     * Returns {local part, domain}, e.g. {"myemail", "domain.com"} for "myemail@domain.com". Both
     * are null for a null value or one without "@".
     */
    public static String[] splitEmail(String email) {
        int at = email == null ? -1 : email.lastIndexOf('@');
        if (at < 0) {
            return new String[]{null, null};
        }
        return new String[]{email.substring(0, at), email.substring(at + 1)};
    }
}
