/*
 * Extracts the AWS region from an ECR repository URL by parsing it as a URI and matching its host
 * against the ECR registry host pattern; any input that fails to parse or whose host does not fit
 * throws IllegalArgumentException.
 */
package com.daltetra.dip.containers.exec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ECRUtils {
    public static String getRegionFromRepositoryURL(String repositoryURL) {
        // Strip leading slashes before parsing the URL
        while (repositoryURL.startsWith("/")) {
            repositoryURL = repositoryURL.substring(1);
        }

        URI repositoryURI;
        try {
            repositoryURI = new URI(repositoryURL);
            // Without a scheme, input like host/repo parses with the host inside the path and
            // getHost returns null, so a placeholder scheme is prepended to make the host
            // readable.
            if (StringUtils.isBlank(repositoryURI.getScheme())) {
                repositoryURL = "ecr://" + repositoryURL;
                repositoryURI = new URI(repositoryURL);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Repository url is not valid", e);
        }

        Pattern repositoryHostPattern = Pattern.compile("[^.]+\\.dkr\\.ecr\\.([^.]+)\\.amazonaws\\.com");
        String host = repositoryURI.getHost();
        if (host != null) {
            Matcher repositoryHostMatcher = repositoryHostPattern.matcher(host);
            // matches() requires the whole host to fit, so for
            // acct.dkr.ecr.eu-west-1.amazonaws.com group 1 is eu-west-1.
            if (repositoryHostMatcher.matches()) {
                return repositoryHostMatcher.group(1);
            }
        }

        throw new IllegalArgumentException("Could not infer EKS region from repository URL: " + repositoryURL);
    }
}
