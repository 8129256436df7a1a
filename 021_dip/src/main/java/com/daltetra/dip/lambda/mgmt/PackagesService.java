/*
 * Manages package directories under the application's apinode-packages folder, laid out as project
 * key, then service id, then package id, and publishes a package's zip to the API Deployer. list,
 * get, mkdir and delete are synchronized on the service instance, so their directory checks and
 * changes do not interleave between concurrent callers, and each validates the ids before building
 * a path. publish_NT reads the service in a read transaction, then uploads either to the
 * in-process published-services service or to a remote deployer, depending on the configured mode.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackagesService {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LambdaServicesCRUDService crudService;

    /**
     * First path segment passed to ApplicationConfigurator.getFile for every package path built
     * here.
     */
    public static final String LAMBDA_PACKAGES = "apinode-packages";
    
    /**
     * Returns only the sub-directories of the service's package folder; plain files are skipped,
     * and a missing or unlistable folder gives an empty list rather than an error.
     */
    public synchronized List<File> list(String projectKey, String serviceId) throws IOException {        

        checkServiceId(serviceId);

        File packageDir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId);

        if (!packageDir.isDirectory()) {
            logger.info("Directory does not exist: " + packageDir.getAbsolutePath());
            return Lists.newLinkedList();
        }

        // File.list returns null on an I/O error even when the path is a directory, hence this
        // second check.
        String[] names = packageDir.list();
        if (names == null) {
            logger.info("Cannot list content of directory: " + packageDir.getAbsolutePath());
            return Lists.newLinkedList();
        }

        List<File> files = new ArrayList<>(names.length);

        for (String n : names) {
            File f = new File(packageDir, n);
            if (f.isDirectory())
                files.add(f);
        }

        return files;
    }

    public synchronized File get(String projectKey, String serviceId, String packageId) throws Exception {

        checkServiceId(serviceId);
        // The lenient check accepts any name without separators other than . and .., e.g. "v 1" is
        // accepted here though mkdir's strict check refuses it.
        checkPackageId(packageId, true);

        File dir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId);

        if (!dir.isDirectory())
            throw new FileNotFoundException("Package directory does not exist " + dir.getAbsolutePath());

        return dir;
    }

    /**
     * Creates the service folder if needed, then the new package folder; an existing package
     * directory with that id is an error.
     */
    public synchronized File mkdir(String projectKey, String serviceId, String packageId) throws Exception {

        checkServiceId(serviceId);
        // Strict check for new ids, e.g. "1.0-rc" passes while ".hidden" and "a/b" fail.
        checkPackageId(packageId, false);

        File packageDir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId);

        if (!packageDir.isDirectory()) {
            logger.info("Creating " + packageDir.getAbsolutePath());
            DKUFileUtils.mkdirs(packageDir);
        }

        File dir = new File(packageDir, packageId);
        if (dir.isDirectory())
            throw new IllegalArgumentException("Package directory already exists " + dir.getAbsolutePath());

        DKUFileUtils.mkdirs(dir);

        return dir;
    }

    public synchronized void delete(String projectKey, String serviceId, String packageId) throws Exception {

        checkServiceId(serviceId);
        checkPackageId(packageId, true);

        File dir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId);

        // A missing directory is only logged here; the delete below is still attempted.
        if (!dir.isDirectory()) {
            logger.info("Directory does not exist: " + dir.getAbsolutePath());
        }

        // deletes all files and sub-directories
        FileUtils.forceDelete(dir);
    }

    /**
     * Ids must be non-empty and made of word characters or dashes; Java's \w is ASCII-only by
     * default, so "my-svc_2" passes and "my.svc" fails.
     */
    private static void checkServiceId(String id) {

        if (id == null || id.length() == 0)
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_INVALID_ID,
                    "It cannot be null or empty.");

        if (!id.matches("^[\\w-]+$"))
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_INVALID_ID,
                    "Service ID cannot contains unauthorized characters. Only letters, digits, dash (-) and underscore (_) characters are allowed.");
    }

    /**
     * lenient is true for existing packages in get, delete and publish_NT, and false only when
     * mkdir creates one.
     */
    private static void checkPackageId(String id, boolean lenient) {
        if (id == null || id.length() == 0)
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID,
                "It cannot be null or empty.");

        if (lenient) {

            // lenient check - just forbids slashes and relative directory names
            if (id.contains("/") || id.indexOf(File.separatorChar) >= 0)
                throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID,
                    "It cannot contains unauthorized characters such as slashes (/).");

            if (id.equals(".") || id.equals(".."))
                throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID,
                    "It cannot be a relative directory name such as . or ..");

        } else {
            // The lookahead forbids a leading dot, which also excludes . and ..; e.g. "v1.2"
            // passes and ".v1" fails.
            if (!id.matches("^(?!\\.)[\\w\\.-]+$"))
                throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID,
                    "Version ID cannot contains unauthorized characters: only letters, digits, dots (.), dash (-) and underscore (_) characters are allowed. It also cannot start with a dot (.) character.");
        }
    }

    /**
     * Deployer client settings must pass their check before the service lookup; the package's
     * package.zip is what gets uploaded.
     */
    public void publish_NT(AuthCtx user, String projectKey, String serviceId, String packageId,
            @Nullable String publishedServiceId) throws IOException, UnauthorizedException {

        checkServiceId(serviceId);
        checkPackageId(packageId, true);

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();

        LambdaService lambdaService;

        // The read transaction closes once the service is fetched; the upload below runs outside
        // it.
        try (Transaction t = transactionService.beginRead()) {
            lambdaService = crudService.getOrNull(projectKey, serviceId);
        }

        if (lambdaService == null)
            throw ErrorContext.iaef("Service not found: %s.%s", projectKey, serviceId);

        // A null or blank published id falls back to the source service id, e.g. "  " publishes
        // under serviceId.
        String pSvcId = StringUtils.isNotBlank(publishedServiceId) ? publishedServiceId : serviceId;

        // The zip's existence is not checked here; in LOCAL mode a missing file makes
        // FileInputStream throw FileNotFoundException.
        File pckFile = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId, "package.zip");

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {

            case DISABLED:
                throw ErrorContext.iae("API Deployer support is disabled");

            case LOCAL:
                try (InputStream is = new FileInputStream(pckFile)) {
                    // Looked up from the Spring context at call time rather than injected.
                    SpringUtils.getBean(PublishedAPIServicesService.class)
                            .publishVersionFromStream_NT_Check(pSvcId, is, user);
                }
                break;

            case REMOTE:
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    // Remote publishing also sends the package id; try-with-resources closes the
                    // client after the upload.
                    client.publishVersion(pSvcId, packageId, pckFile);
                }
                break;

            default:
                // Reached only for a mode value not handled by the cases above.
                throw ErrorContext.iaef("Invalid mode for API Deployer: %s", ref.mode);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.packages");

}
