package com.daltetra.dip.containers.exec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ECRUtils {
    /**
     * From a repository URL, extract the Amazon ECR region (aws region).
     * @param repositoryURL the registry url to push to. The URL scheme is optional.
     * @return the aws region corresponding to this repository.
     */
    public static String getRegionFromRepositoryURL(String repositoryURL) {
        URI repositoryURI;
        try {
            while (repositoryURL.startsWith("/")) repositoryURL = repositoryURL.substring(1);
            repositoryURI = new URI(repositoryURL);
            if (StringUtils.isBlank(repositoryURI.getScheme())) {
                repositoryURL = "ecr://" + repositoryURL;
                repositoryURI = new URI(repositoryURL);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Repository url is not valid", e);
        }

        // Example: "123.dkr.ecr.eu-west-1.amazonaws.com/repo" gives "eu-west-1". A host not in
        // this form throws IllegalArgumentException.
        Pattern repositoryHostPattern = Pattern.compile("[^.]+\\.dkr\\.ecr\\.([^.]+)\\.amazonaws\\.com");

        Matcher repositoryHostMatcher = repositoryHostPattern.matcher(repositoryURI.getHost());
        if (repositoryHostMatcher.matches()) {
            return repositoryHostMatcher.group(1);
        }

        throw new IllegalArgumentException("Could not infer EKS region from repository URL: " + repositoryURL);
    }
}
