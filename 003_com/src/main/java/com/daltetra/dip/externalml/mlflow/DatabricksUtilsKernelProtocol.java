/*
 * Defines the messages and calls used to drive a Python kernel for Databricks model work:
 * downloading a registered model version, registering a model, and listing registered models and
 * their versions. Each public method gets the kernel's JavaBlockLink, sends one Command subclass,
 * reads back the matching Response subclass, and passes it through checkResponse so that an error
 * reported by the kernel becomes an exception. Any failure, whether getting the link, exchanging
 * messages or checking the result, is rethrown as a CodedException whose error code is fixed per
 * operation. All calls share the kernel given to the constructor.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.threads.BaseKernelProtocol;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * AutoCloseable is declared here but this class body defines no close method, so close is
 * inherited from BaseKernelProtocol.
 */
public class DatabricksUtilsKernelProtocol extends BaseKernelProtocol implements AutoCloseable {
    public static final String PYTHON_PACKAGE = "daltetra.external_ml.databricks.utils_server";

    /**
     * Each concrete command is serialized with the type tag listed here, so a new command subclass
     * needs its own Mapping entry to be sent with a tag.
     */
    @PolyJSON(value = {
        @Mapping(value = RequestDownload.class, type = "RequestDownload"),
        @Mapping(value = ListRegisteredModels.class, type = "ListRegisteredModels"),
        @Mapping(value = ListRegisteredModelVersions.class, type = "ListRegisteredModelVersions"),
        @Mapping(value = RequestModelRegistration.class, type = "RequestModelRegistration")
    })
    static abstract class Command {
        // Every command carries the connection location and the Unity Catalog flag, both set
        // through the shared constructor below.
        public CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo;
        boolean useUnityCatalog;

        Command(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog) {
            this.connectionInfo = connectionInfo;
            this.useUnityCatalog = useUnityCatalog;
        }

        private Command() {
        } // for serialization
    }
    /**
     * Asks the kernel to fetch one model version into targetDirectory, which
     * downloadModelFromDatabricks passes as the path it later checks on the Java side.
     */
    static class RequestDownload extends Command {
        public String modelName;
        public String modelVersion;
        public String targetDirectory;

        RequestDownload(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog, String modelName, String modelVersion,
                        String targetDirectory) {
            super(connectionInfo, useUnityCatalog);
            this.connectionInfo = connectionInfo;
            this.modelName = modelName;
            this.modelVersion = modelVersion;
            this.targetDirectory = targetDirectory;
        }

        private RequestDownload() {
        } // for serialization
    }

    static class RequestModelRegistration extends Command {
        public String modelName;
        public String modelDirectory;
        public String experimentName;
        public List<SchemaColumn> columns;
        public String targetName;

       /**
        * modelDirectory comes first here, unlike the public method's parameter order; since
        * several arguments are plain Strings, a swapped order would still compile.
        */
       RequestModelRegistration(
                String modelDirectory,
                CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo,
                boolean useUnityCatalog,
                String modelName,
                String experimentName,
                List<SchemaColumn> columns,
                String targetName
       ){
           super(connectionInfo, useUnityCatalog);
            this.modelDirectory = modelDirectory;
            this.modelName = modelName;
            this.experimentName = experimentName;
            this.columns = columns;
            this.targetName = targetName;
       }

       private RequestModelRegistration () {
       }

    }

    static class ListRegisteredModels extends Command {

        ListRegisteredModels(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog){
            super(connectionInfo, useUnityCatalog);
        }

        private ListRegisteredModels() {
        } // for serialization
    }

    static class ListRegisteredModelVersions extends Command {
        public String modelName;

        /**
         * modelName comes before useUnityCatalog here, the reverse of the flag position in
         * RequestDownload.
         */
        ListRegisteredModelVersions(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, String modelName, boolean useUnityCatalog){
            super(connectionInfo, useUnityCatalog);
            this.modelName = modelName;
        }

        private ListRegisteredModelVersions() {
        } // for serialization
    }

    /**
     * Each call reads its reply as one specific subclass listed here, so the tag sent back must
     * match the class the caller asks for.
     */
    @PolyJSON(value = {
        @Mapping(value = RequestDownloadResponse.class, type = "RequestDownloadResponse"),
        @Mapping(value = ListRegisteredModelsResponse.class, type = "ListRegisteredModelsResponse"),
        @Mapping(value = ListRegisteredModelVersionsResponse.class, type = "ListRegisteredModelVersionsResponse"),
        @Mapping(value = RequestModelRegistrationResponse.class, type = "RequestModelRegistrationResponse")
        })
    static abstract class Response {
        // Filled when the kernel reports a failure; checkResponse turns a non-null value into a
        // SocketBlockLinkKernelException.
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    }
    /**
     * Carries nothing beyond the error field: success means no error, after which the caller
     * checks the download directory itself.
     */
    static class RequestDownloadResponse extends Response {
    }

    /**
     * Public because registerModelInDatabricks hands it to callers as received; its fields hold
     * whatever the kernel filled in.
     */
    public static class RequestModelRegistrationResponse extends Response{
        public String name;
        public String description;
        public String status;
        public String statusMessage;
        public String version;
        public String runId;
        public String experimentId;


    }
    static class ListRegisteredModelsResponse extends Response {
       /**
        * Starts as an empty list, so it stays empty rather than null unless the deserialized reply
        * sets it.
        */
       public List<DatabricksRegisteredModel> result = new ArrayList<>();
    }



    static class ListRegisteredModelVersionsResponse extends Response {
       public List<DatabricksRegisteredModelVersion> result = new ArrayList<>();

    }


    public DatabricksUtilsKernelProtocol(SimplePythonKernel simplePythonKernel) {
        super(simplePythonKernel);
    }

    /**
     * A null response is let through; only a non-null error field raises, with the kernel's error
     * attached as detail.
     */
    protected void checkResponse(Response r) throws Exception {
        if (null != r && null != r.error)
            throw new SocketBlockLinkKernelException("Databricks utils error", r.error);
    }

    /**
     * Returns the target directory as a File only after the kernel reports success and the path is
     * confirmed to be an existing directory.
     */
    public File downloadModelFromDatabricks(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog, String modelName, String modelVersion, String targetDirectory) throws CodedException {
        JavaBlockLink link = null;
        try {
            link = simplePythonKernel.getLink();
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_MODEL_DOWNLOAD_FROM_REGISTRY_FAILURE, "Could not get link to Python kernel", e);
        }
        // Kept apart from the link lookup so the two failures get different messages, though both
        // use the same error code.
        try {
            link.sendRequest(new RequestDownload(connectionInfo, useUnityCatalog, modelName, modelVersion, targetDirectory));
            checkResponse(link.receiveJsonResponse(RequestDownloadResponse.class));
            // The kernel's success is not taken on trust: for example, if targetDirectory names a
            // regular file, the second check throws and the catch below rewraps it.
            File f = new File(targetDirectory);
            if(!f.exists()) {
                throw new IOException("Download successful but download dir " + targetDirectory + " does not exist");
            }
            if(!(f.isDirectory())){
                throw new IOException(targetDirectory + " exists but is not a directory" );
            }
            return(f);

        } catch (Exception e) {
            // Wraps everything from the block above, including kernel-reported errors and the
            // directory checks.
            throw new CodedException(DatabricksImportCodes.ERR_MODEL_DOWNLOAD_FROM_REGISTRY_FAILURE, "Error when downloading model", e);
        }
    }

    /**
     * Sends a registration request and returns the kernel's reply after the error check; an error
     * reply is turned into an exception in the same way as for the other calls.
     */
    public RequestModelRegistrationResponse registerModelInDatabricks(
            CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo,
            boolean useUnityCatalog,
            String modelName,
            String modelDirectory,
            String experimentName,
            @Nullable List<SchemaColumn> columns,
            @NonNull String targetName
            ) throws CodedException {
        JavaBlockLink link = null;
        try {
            link = simplePythonKernel.getLink();
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_MODEL_REGISTRATION_FAILURE, "Could not get link to Python kernel", e);
        }
        try {
            link.sendRequest(new RequestModelRegistration(modelDirectory, connectionInfo, useUnityCatalog, modelName, experimentName, columns, targetName));
            RequestModelRegistrationResponse response =link.receiveJsonResponse(RequestModelRegistrationResponse.class);
            checkResponse(response);
            return (response);

        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_MODEL_REGISTRATION_FAILURE, "Error when registering model", e);
        }
    }

    /**
     * Lists registered models through the same link, send, receive and check sequence.
     */
    public List<DatabricksRegisteredModel> listRegisteredModels(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog) throws CodedException {
        JavaBlockLink link = null;
        try {
            link = simplePythonKernel.getLink();
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_LISTING_REGISTERED_MODELS_FAILURE, "Could not get link to Python kernel", e);
        }
        try {
            link.sendRequest(new ListRegisteredModels(connectionInfo, useUnityCatalog));
            ListRegisteredModelsResponse listRegisteredModelsResponse = link.receiveJsonResponse(ListRegisteredModelsResponse.class);
            checkResponse(listRegisteredModelsResponse);

            // Returns the response's own list, so callers get the deserialized list itself rather
            // than a copy.
            return listRegisteredModelsResponse.result;
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_LISTING_REGISTERED_MODELS_FAILURE, "Error when listing registered models", e);
        }
    }

    /**
     * Lists the versions of one model by name; kernel errors and transport errors both surface as
     * ERR_LISTING_REGISTERED_MODEL_VERSIONS_FAILURE.
     */
    public List<DatabricksRegisteredModelVersion> listRegisteredModelVersions(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, String modelName, boolean useUnityCatalog) throws CodedException {
        JavaBlockLink link = null;
        try {
            link = simplePythonKernel.getLink();
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_LISTING_REGISTERED_MODEL_VERSIONS_FAILURE, "Could not get link to Python kernel", e);
        }
        try {
            link.sendRequest(new ListRegisteredModelVersions(connectionInfo, modelName, useUnityCatalog));
            ListRegisteredModelVersionsResponse listRegisteredModelVersionsResponse = link.receiveJsonResponse(ListRegisteredModelVersionsResponse.class);
            checkResponse(listRegisteredModelVersionsResponse);
            return listRegisteredModelVersionsResponse.result;
        } catch (Exception e) {
            throw new CodedException(DatabricksImportCodes.ERR_LISTING_REGISTERED_MODEL_VERSIONS_FAILURE, "Error when listing versions of a registered models", e);
        }
    }

}
