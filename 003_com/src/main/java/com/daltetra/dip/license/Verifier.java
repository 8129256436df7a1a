/*
 * Parses the license JSON named by the first argument and verifies it; failure surfaces as an
 * uncaught exception.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.JSON;

import java.io.File;

public class Verifier {

    public static void main(String[] args) throws Exception {
        // $1 license
        File license = new File(args[0]);

        License lic = JSON.parseFile(license, License.class);

        LicenseUtils.verify(lic);
    }

}
