/*
 * Reads a license JSON file, embeds two key files in it as Base64, signs the JSON of its content
 * with a private key file, and prints the result as pretty JSON.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;

import org.apache.commons.codec.binary.Base64;

public class Signer {
    public static void main(String[] args) throws Exception {
        // With fewer than four arguments, prints usage and returns without a nonzero exit status.
        if (args.length < 4) {
            System.err.println("Usage : $0 path_to_r1priv path_to_r1pub path_to_r1pubsig path_to_license");
            return;
        }
        File r1priv = new File(args[0]);
        File r1pub = new File(args[1]);
        File r1pubSig = new File(args[2]);
        File license = new File(args[3]);
        
        License lic = JSON.parseFile(license, License.class);
        lic.r1Pub = Base64.encodeBase64String(FileUtils.readFileToByteArray(r1pub));
        lic.r1PubSig = Base64.encodeBase64String(FileUtils.readFileToByteArray(r1pubSig));
        
        // Only the content is serialized and signed, so the Base64 fields set above are outside
        // the signature.
        String licenseContent = JSON.json(lic.content);
        lic.r1Sig = LicenseUtils.sign(licenseContent.getBytes("utf8"), FileUtils.readFileToByteArray(r1priv));
        JSON.prettySyso(lic);
    }
}
