/*
 * Keeps the set of API services that live as subdirectories of the context's "services" folder,
 * with one ServiceManager per service held in an in-memory map and a persisted state.json per
 * service recording whether it is enabled and which generations mapping it should serve. At
 * startup, init registers every service directory and replays its persisted state, mounting and
 * switching to the saved mapping. Generations sit under services/<id>/gens/<generationId> and are
 * identified by a tag.json; they are imported from a zip archive, a directory or a stream, then
 * mounted and made live through setMapping. Mutating calls first check that the service is
 * registered, and path checks keep service and generation ids inside their parent folders.
 */
package com.daltetra.lambda.services;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and injects context before running init, so context must not be used
 * before then.
 */
@Service
public class ServicesService {

    @Autowired
    private LambdaContext context;
    
    
    /**
     * Persisted, reflects what has been asked
     */
    public static class ServiceState {
        /**
         * Records what was requested, not whether the service actually started; listServices
         * reports a start-aborted service as disabled even when this is true.
         */
        public boolean enabled;
        /**
         * Kept when the service is disabled, so enableService can bring the same mapping back.
         */
        public GenerationsMapping activeMapping;
    }

    /**
     * Keyed by service id, which is the service's directory name; registerService adds entries and
     * unregisterService removes them.
     */
    private Map<String, ServiceManager> serviceManagers = new HashMap<String, ServiceManager>();
    
    
    /**
     * Each service is registered before its state is loaded because setMapping looks the manager
     * up in the map. An exception from loadFromPersistentState, such as an enabled state with no
     * mapping, propagates out of the loop and stops init for the remaining directories. Plain
     * files in the services folder are skipped.
     */
    @PostConstruct
    public void init() throws Exception {
        logger.info("Registering and mounting Lambda services");

        File servicesDir = context.getFile("services");
        if(!servicesDir.isDirectory()) {
            throw new IllegalStateException("Services directory does not exist: " + servicesDir);
        }
        
        for(File serviceDir : servicesDir.listFiles()) {
            if(!serviceDir.isDirectory()) {
                continue;
            }
            
            String serviceId = serviceDir.getName();
            
            registerService(serviceId);
            loadFromPersistentState(serviceId);
        }
    }
    
    
    // May return null
    public synchronized ServiceManager getServiceManager(String serviceId) {
        return serviceManagers.get(serviceId);
    }
    /**
     * Checks only that the service is registered, unlike getServiceManagerCheck below, which also
     * calls checkActive.
     */
    public synchronized ServiceManager getServiceManagerCheckExistence(String serviceId) {
        ServiceManager sm = serviceManagers.get(serviceId);
        if(sm==null) {
            throw ErrorContext.iaef("Service %s does not exist", serviceId);
        }
        return sm;
    }

    public synchronized ServiceManager getServiceManagerCheck(String serviceId) {
        ServiceManager sm = serviceManagers.get(serviceId);
        if(sm==null) {
            throw ErrorContext.iaef("Service %s does not exist", serviceId);
        }
        sm.checkActive();
        return sm;
    }
    
    
    
    
    /*
     * This run at service creation
     */
    
    public void createService(String id) throws IOException {
        File serviceDir = context.getFile("services", id);
        checkServiceDirInside(serviceDir, id);
        if(serviceDir.exists()) {
            throw new IllegalArgumentException("Service already exists: " + id);
        }
        
        DKUFileUtils.mkdirs(serviceDir);
        ServiceState state = readState(id);
        state.enabled = false;
        writeState(id, state);
        
        registerService(id);
    }
    
    
    /**
     * Best effort: failures destroying generations are logged, and so are unregister failures,
     * since Validate.notNull in unregisterService throws IllegalArgumentException for an unknown
     * id. Only a missing service directory makes this throw.
     */
    public void destroyService(String id) throws IOException {
        try {
            for(LambdaServiceGenTag.WithStatus gen : getGenerations(id)) {
                destroyGeneration(id, gen.generationId);
            }
        } catch(Exception e) {
            logger.warn("Could not destroy service generations, continuing anyway", e);
        }
        
        try {
            unregisterService(id);
        } catch(IllegalArgumentException e) {
            logger.warn("Could not unregister the service, continuing anyway", e);
        }
        
        File serviceDir = context.getFile("services", id);
        checkServiceDirInside(serviceDir, id);
        if(!serviceDir.exists()) {
            throw new IllegalArgumentException("Service directory does not exist: " + id);
        }
        FileUtils.forceDelete(serviceDir);
    }
    
    /**
     * Throws IllegalArgumentException for an unregistered service and returns an empty list when
     * no gens folder exists yet. Generation folders without a readable tag.json are skipped. The
     * mapped weight is filled only while the manager is active, and an unmapped generation gets 0.
     */
    public List<LambdaServiceGenTag.WithStatus> getGenerations(String serviceId) throws IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId); 
        
        final File generationsDir = context.getFile("services", serviceId, "gens");
        if(!generationsDir.isDirectory()) {
            // No generation yet
            return Lists.newLinkedList();
        }
        
        File[] genDirs = generationsDir.listFiles(DKUFileUtils.FileFilter.DIRECTORIES);
        List<LambdaServiceGenTag.WithStatus> gens = new ArrayList<>(genDirs.length);
        for(File genDir : genDirs) {
            File tagFile = new File(genDir, "tag.json");
            if(!(tagFile.isFile() && tagFile.canRead())) {
                continue;
            }
            LambdaServiceGenTag.WithStatus gen = JSON.parseFile(tagFile, LambdaServiceGenTag.WithStatus.class);
            gen.mounted = sm.isMounted(gen.generationId);
            if(sm.isActive()) {
                Double mapped = sm.getMapping(gen.generationId);
                gen.mapped = mapped == null ? 0 : mapped;
            }
            gens.add(gen);
        }
        return gens;
    }

    /**
     * The manager unloads and unmaps the generation before its folder is deleted, so the running
     * service never points at removed files. A missing folder is not an error.
     */
    public void destroyGeneration(String serviceId, String generationId) throws Exception {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId); 
        
        sm.unloadAndUnmap(generationId);
        

        File generationDir = context.getFile("services", serviceId, "gens", generationId);
        if(generationDir.isDirectory()) {
            FileUtils.deleteDirectory(generationDir);
        }
    }
    
        
    /**
     * The archive is opened only to read tag.json for the generation id and is closed before
     * extraction. The returned name equals that id.
     */
    public String importGenerationFromArchive(String serviceId, File archive) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        Validate.isTrue(archive.exists(), "Archive to import does not exist: " + archive); 
        logger.infoV("Start to import to service %s from %s", serviceId, archive);
        
        
        String generationId = null;
        try(ZipFile zf = new ZipFile(archive)) {
            ZipEntry tagEntry = zf.getEntry("tag.json");
            if (tagEntry == null) {
                throw ErrorContext.iae("Tag file does not exist in archive");
            }
            LambdaServiceGenTag tag = JSON.parse(zf.getInputStream(tagEntry), LambdaServiceGenTag.class);
            generationId = tag.generationId;
        }
        
        File generationsDir = context.getFile("services", serviceId, "gens");
        File generationDir = new File(generationsDir, generationId);
        // A tag whose generationId is "../other" resolves outside gens and is rejected before
        // anything is written.
        checkGenerationDirInside(generationsDir, generationDir, generationId);
        
        if (generationDir.exists()) {
            throw ErrorContext.iaef("Target dir %s already exists", generationDir.getAbsolutePath());
        }

        logger.infoV("Will use generation %s", generationDir.getName());
        DKUFileUtils.mkdirs(generationDir);
        ZipUnzipDir.extractFolder(archive, generationDir);
        return generationDir.getName();
    }

    /**
     * The source directory is copied rather than moved, so the caller keeps it. The generation id
     * comes from its tag.json.
     */
    public String importGenerationFromDir(String serviceId, File directory) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        Validate.isTrue(directory.isDirectory(), "Directory to import does not exist: " + directory); 
        Validate.isTrue(new File(directory, "tag.json").isFile(), "Tag file does not exist in " + directory); 
        logger.infoV("Start to import to service %s from %s", serviceId, directory);
        
        
        LambdaServiceGenTag tag = JSON.parseFile(new File(directory, "tag.json"), LambdaServiceGenTag.class);
        File generationDir = context.getFile("services", serviceId, "gens", tag.generationId);
        checkGenerationDirInside(context.getFile("services", serviceId, "gens"), generationDir, tag.generationId);
        if (generationDir.exists()) {
            throw ErrorContext.iaef("Target dir %s already exists", generationDir.getAbsolutePath());
        }
        
        logger.infoV("Importing to %s", generationDir);
        DKUFileUtils.mkdirs(generationDir);
        DKUFileUtils.copyDirectory(directory, generationDir);
        return generationDir.getName();
    }

    /**
     * The stream is spooled to archive.zip in a temporary folder named after the service and the
     * current time, then imported as an archive. AutoDelete removes the folder when the try block
     * exits, after extraction has finished.
     */
    public String importGenerationFromStream(String serviceId, InputStream is) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        
        try(AutoDelete tmpDir = DSSTempUtils.getTempFolder("api-node-package-import", serviceId+"-"+ DKUDateUtils.isoFormatFileFriendlyLocalNow())) {
            File tmpFile = new File(tmpDir, "archive.zip");
            FileUtils.copyInputStreamToFile(is, tmpFile);
            return importGenerationFromArchive(serviceId, tmpFile);
        }
    }    
    
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.dispatcher");

    /**
     * Requires the canonical parent of the service directory to be exactly the services folder, so
     * the id must be a single path component. With services at /d/services, the id "a/b" has
     * parent /d/services/a and the id ".." has parent /, and both are rejected.
     */
    private void checkServiceDirInside(File serviceDir, String serviceId) throws IOException {
        File servicesDir = context.getFile("services").getCanonicalFile();
        if (!servicesDir.equals(serviceDir.getCanonicalFile().getParentFile())) {
            throw ErrorContext.iaef("Invalid service id: %s", serviceId);
        }
    }

    /**
     * The trailing separator means a sibling such as gens2 cannot pass a bare prefix match. It
     * also rejects an id such as "." that resolves to the gens folder itself, because that
     * canonical path lacks the separator.
     */
    private static void checkGenerationDirInside(File generationsDir, File generationDir, String generationId) throws IOException {
        String basePath = generationsDir.getCanonicalPath() + File.separator;
        if (!generationDir.getCanonicalPath().startsWith(basePath)) {
            throw ErrorContext.iaef("Invalid generation id: %s", generationId);
        }
    }
    
    /**
     * Mounts a generation without changing the mapping or the persisted state, so it is ready
     * before a later switch.
     */
    public void preloadGeneration(String serviceId, String generation, boolean forceRebuildCodeEnvs) throws Exception {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm);
        sm.mount(generation, forceRebuildCodeEnvs);
    }
    
    /**
     * The order matters. The mapping is validated, the start-aborted mark is cleared, every
     * generation in the mapping is mounted, the state is persisted as enabled with this mapping,
     * and only then does the manager switch. If a mount throws, nothing is persisted and the
     * manager keeps its previous mapping. If the switch itself throws, the persisted state already
     * holds the new mapping.
     */
    public void setMapping(String serviceId, GenerationsMapping mapping) throws Exception {
        logger.infoV("About to set mapping on service %s: %s", serviceId, JSON.json(mapping));
        
        mapping.validate();
        
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm);
        sm.startAbortedReason = null;
        
        // Mount new ones if needed    
        for(GenerationsMapping.MappingEntry me : mapping.getEntries()) {
            sm.mountIfNeeded(me.generation, false);
        }
        
        logger.infoV("All required generations mounted, persisting new mapping");
        ServiceState state = readState(serviceId);
        state.enabled = true;
        state.activeMapping = mapping;
        writeState(serviceId, state);
        
        logger.infoV("Asking service %s to SWITCH to new mapping %s", serviceId, JSON.json(mapping));
        // Ask the manager to switch
        sm.setGenerationsMapping(mapping);
    }
    
    /**
     * Switch to the newest generation only
     */
    public String switchToNewestGeneration(String serviceId) throws Exception {
        Validate.notNull(serviceId, "No service ID given");
        
        // Fails early with a clear error for an unknown service, before the gens folder is
        // scanned.
        getServiceManagerCheckExistence(serviceId);
        logger.infoV("Asking service %s to switch to NEWEST generation only", serviceId);
        String newestGen = getNewestGeneration(serviceId);
        switchToSingleGeneration(serviceId, newestGen);
        return newestGen;
    }
    
    /**
     * Switch to the specified generation only
     */
    public void switchToSingleGeneration(String serviceId, String generation) throws Exception {
        logger.infoV("Asking service %s to switch to SINGLE generation %s", serviceId, generation);
        // A single entry with weight 1.0 sends all traffic to that generation.
        GenerationsMapping mapping = new GenerationsMapping();
        mapping.getEntries().add(new GenerationsMapping.MappingEntry(generation, 1.0));
        setMapping(serviceId, mapping);
    }

    /**
     * Writes disabled whether or not the service was enabled. Any exception from the manager,
     * including a NullPointerException when no manager is registered under this id, is logged
     * rather than thrown. The state is written before shutdown is attempted.
     */
    public synchronized void disableServiceNoFail(String serviceId) throws IOException {
        logger.infoV("Disabling service %s", serviceId);
        
        ServiceState state = readState(serviceId);
        state.enabled = false;
        writeState(serviceId, state);
        
        ServiceManager sm = serviceManagers.get(serviceId);
        try {
            sm.shutdown();
        } catch(Exception e) {
            logger.warn("Failed to disable service, ignoring", e);
        }
        
    }
    
    /**
     * Unlike disableServiceNoFail, this refuses an unregistered or already-disabled service and
     * lets shutdown errors propagate. activeMapping is left in place for enableService.
     */
    public synchronized void disableService(String serviceId) throws Exception {
        logger.infoV("Disabling service %s", serviceId);
        
        getServiceManagerCheckExistence(serviceId);
        
        ServiceState state = readState(serviceId);
        if(!state.enabled) {
            throw ErrorContext.iaef("Service %s is not enabled", serviceId);
        }
        state.enabled = false;
        writeState(serviceId, state);
        
        ServiceManager sm = serviceManagers.get(serviceId);
        sm.shutdown();
    }

    /**
     * Requires a persisted mapping. The state is saved as enabled before setMapping runs, and
     * setMapping writes it again, so if mounting fails the file still says enabled.
     */
    public synchronized void enableService(String serviceId) throws Exception {
        logger.infoV("Enabling service %s", serviceId);
        
        getServiceManagerCheckExistence(serviceId);
        
        ServiceState state = readState(serviceId);
        if(state.enabled) {
            throw ErrorContext.iaef("Service %s is already enabled", serviceId);
        }
        if(state.activeMapping==null) {
            throw ErrorContext.iae("Cannot enable a service without a generations mapping");
        }
        state.enabled = true;
        writeState(serviceId, state);
        
        setMapping(serviceId, state.activeMapping);
    }
    
    /**
     * Picks the generation whose tag has the largest createdOn. For example, createdOn values 100
     * and 200 give the 200 one. On a tie the first one listed wins, and listing order depends on
     * the file system. Entries without a tag.json are skipped, and a missing gens folder fails in
     * Validate.isTrue.
     */
    private String getNewestGeneration(String serviceId) throws IOException {
        File gensDir = context.getFile("services", serviceId, "gens");
        Validate.isTrue(gensDir.isDirectory());
        
        long maxDate = -1;
        String maxGen = null;
        for(File gen : gensDir.listFiles()) {
            File tagFile = new File(gen, "tag.json");
            if(tagFile.exists()) {
                LambdaServiceGenTag tag = JSON.parseFile(tagFile, LambdaServiceGenTag.class);
                if(tag.createdOn > maxDate) {
                    maxDate = tag.createdOn;
                    maxGen = tag.generationId;
                }
            }
        }
        // maxDate stays -1 when no tag was read, or when every tag has a negative createdOn, which
        // is treated as no generation found.
        if(maxDate<0) {
            throw ErrorContext.iaef("Found no available generation for service %s", serviceId);
        }
        
        return maxGen;
    }

    
    /**
     * The fields other than startAbortedReason are package-private. startAbortedReason is set only
     * when the manager recorded a start failure.
     */
    public static class ServiceSummaryState {
        String serviceId;
        boolean enabled;
        GenerationsMapping activeMapping;
        public String startAbortedReason;
    }
    
    /**
     * Reads each registered service's state from disk. A service whose persisted state is enabled
     * but whose manager holds a start-aborted reason is reported as disabled with that reason's
     * detailed message. A service whose state cannot be read is logged and left out of the list.
     */
    public synchronized List<ServiceSummaryState> listServices() {
        List<ServiceSummaryState> ret = new ArrayList<>();
        for(String serviceId : serviceManagers.keySet()) {
            try {
                ServiceState state = readState(serviceId);
                ServiceSummaryState sss = new ServiceSummaryState();
                sss.serviceId = serviceId;
                sss.enabled = state.enabled;
                sss.activeMapping = JSON.deepCopy(state.activeMapping);
                if(state.enabled) {
                    ServiceManager ss = getServiceManager(serviceId);
                    if(ss!=null && ss.startAbortedReason!=null) {
                        sss.enabled = false;
                        sss.startAbortedReason = ss.startAbortedReason.detailedMessage;
                    }
                }
                ret.add(sss);
            } catch (Exception e) {
                logger.warn("Failed to read service state: " + serviceId, e);
            }
        }
        return ret;
    }
    
    /**
     * Normally run at startup only - initial bringup of the service
     */
    private void loadFromPersistentState(String serviceId) throws Exception {
        
        ServiceState state = readState(serviceId);
        
        logger.infoV("Initial startup of service %s (if needed): %s", serviceId, JSON.json(state));
        if(state.enabled) {
            if (state.activeMapping == null) {
                throw ErrorContext.iae("Invalid service: enabled but no mapping");
            }
            
            boolean failed = false;
            try {
                setMapping(serviceId, state.activeMapping);
            } catch(ServiceManager.ServiceStartAbortedException e) {
                logger.error("Service start aborted", e);
                ServiceManager sm = serviceManagers.get(serviceId);
                Validate.notNull(sm);
                sm.startAbortedReason = new APIError(e, true);
                failed = true;
            } catch(Exception e) {
                logger.error("Service start failed, marking it as start-aborted", e);
                ServiceManager sm = serviceManagers.get(serviceId);
                Validate.notNull(sm);
                sm.startAbortedReason = new APIError(new ServiceManager.ServiceStartAbortedException("Service start failed, maybe need to retrain/redeploy ?", e), true);
                failed = true;
            }
            
            // Exit the whole process on failure when the environment asks for it
            if(System.getenv("DKU_APINODE_FAIL_IF_START_ABORTED")!=null) {
                // Any value of the variable is enough. Without it, a failed service is left marked
                // and startup goes on with the next service.
                if(failed) {
                    System.err.println("***************************************************");
                    System.err.println("* Service start failed, aborting API Node process *");
                    System.err.println("***************************************************");
                    System.exit(1);
                }
            }
            
        } else {
            logger.info("Service not enabled");
        }
    }
    
    /**
     * A missing state.json yields a default state (disabled, no mapping) that is not written back.
     * Callers that change it must call writeState themselves.
     */
    private ServiceState readState(String serviceId) throws IOException {
        if(context.getFile("services", serviceId, "state.json").isFile()) {
            return context.parseFile(ServiceState.class, "services", serviceId, "state.json");
        }
        return new ServiceState();
    }
    
    /**
     * Overwrites the whole file, so every caller does read, modify and write on the full state.
     */
    private void writeState(String serviceId, ServiceState newState) throws IOException {
        File f = context.getFile("services", serviceId, "state.json");
        JSON.prettyToFile(newState, f);
    }
    

    
    /**
     * Autowiring supplies the manager's injected dependencies before the manager is put in the map
     * and used.
     */
    private synchronized void registerService(String serviceName) {
        ServiceManager manager = new ServiceManager(serviceName);
        SpringUtils.getInstance().autowire(manager);
        serviceManagers.put(serviceName, manager);
    }
    
    /**
     * The manager leaves the map before it is shut down, so lookups no longer find a service that
     * is stopping.
     */
    private synchronized void unregisterService(String serviceName) {
        ServiceManager manager = serviceManagers.get(serviceName);
        Validate.notNull(manager, "Unknown service: " + serviceName);
        serviceManagers.remove(serviceName);
        manager.shutdown();
    }
}
