/*
 * Reports how a tenant's logical instances and its global license stand against licensed
 * user-profile limits. There are two paths. The instant summary reads only the stored licenses and
 * has no usage data. The future thread also asks each running instance's agent for its users'
 * assigned profiles and computes limit status per instance. It then computes a global status in
 * which each login is counted once, at its highest profile. Both paths skip "govern" nodes and
 * parse each license the same way: first buildLicensingStatus, then LicenseLimitsParser, then
 * SublicenseEnforcer for instances. A failure on one instance is kept on that instance's entry and
 * the remaining instances are still processed.
 */
package com.daltetra.fm.server.licensing;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CentralLicensingStatusService {

    /***************
     * Status pojos
     ***************/

    public static class GlobalLicensingStatus {
        /**
         * Stays false in the instant summary; the future thread sets it to true.
         */
        public boolean hasUsageData = false;
        /**
         * The future thread starts this at true and clears it when any instance's fetch fails.
         */
        public boolean hasCompleteUsageData = false;
        public List<InstanceLicensingStatus> perInstance = new ArrayList<>();
        public LimitsStatusComputer.LicenseLimitsStatus globalStatus; // Global license limits isn't derived from instance limits, but retrieved with global license
        /**
         * Filled from SublicenseCRUDService.list, so each entry's sublicense body is non-null.
         */
        public List<SublicenseDTO> sublicenses = new ArrayList<>();
    }

    public static class InstanceLicensingStatus {
        String instanceId;
        String instanceLabel;
        /**
         * These three sublicense fields are copied from InstancesCRUDService.InstanceLicense
         * before any parsing, so they are set even when the later license parsing or usage fetch
         * fails.
         */
        boolean usesSublicense;
        String sublicenseId;
        String sublicenseLabel;
        /**
         * Set only by the future thread; the instant summary logs failures without filling this
         * field.
         */
        SerializedError error;

        LimitsStatusComputer.LicenseLimitsStatus status; // As derived from the instance's license, including actual usage in case of a single instance
    }

    /******************
     * Instant fetch
     ******************/

    /** Retrieve value from local instances only, does not fetch real usage data from provisioned instances */
    public GlobalLicensingStatus getGlobalLicensingSummary(FMAuthCtx authCtx) {
        // Never contacts the instances. Each instance status holds only the licensed profiles,
        // narrowed by the sublicense, and its profile limits are left unfilled.
        GlobalLicensingStatus ret = new GlobalLicensingStatus();

        ret.sublicenses = sublicensesCRUDService.list(authCtx.getTenantId());

        List<PublicLogicalInstance> instances = instancesService.list(authCtx.getTenantId());

        for (PublicLogicalInstance pli : instances) {
            if (pli.dssNodeType.equals("govern")) {
                continue;
            }

            InstanceLicensingStatus instanceLicensingSummary = new InstanceLicensingStatus();
            instanceLicensingSummary.instanceId = pli.id;
            instanceLicensingSummary.instanceLabel = pli.label;
            // The entry is added and given an empty status before the license is read, so an
            // instance whose license lookup fails still appears, with an empty status.
            ret.perInstance.add(instanceLicensingSummary);
            instanceLicensingSummary.status = new LimitsStatusComputer.LicenseLimitsStatus();

            try {
                InstancesCRUDService.InstanceLicense instanceLicense = instancesService.getLicense(authCtx.getTenantId(), pli.id);
                instanceLicensingSummary.usesSublicense = instanceLicense.usesSublicense;
                instanceLicensingSummary.sublicenseId   = instanceLicense.sublicenseId;
                instanceLicensingSummary.sublicenseLabel = instanceLicense.sublicenseLabel;

                // A blank instance license is not an error here: the entry keeps its empty status.
                // The future thread throws in the same case.
                if (StringUtils.isNotBlank(instanceLicense.license)) {
                    License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);

                    LicenseStatusService.LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);
                    LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingSummary.status);
                    // Runs after parsing, so the sublicense narrows the limits taken from the full
                    // license.
                    new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingSummary.status);
                }
            } catch (Exception e) {
                // The exception is only logged. The entry keeps whatever fields were set before
                // the failure, and the loop continues.
                logger.info("Failed to get data from instance " + pli.id, e);
            }
        }

        /* Global license status has no usage in it */
        ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
        Tenant t = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert t != null;
        String globalLicense = t.getLicense();
        if (StringUtils.isBlank(globalLicense)) {
            // With no tenant license, globalStatus is null in the summary. The future thread fails
            // instead.
            ret.globalStatus = null;
        } else {
            License globalLicenseObj = JSON.parse(globalLicense, License.class);
            LicenseStatusService.LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
            LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
        }

        return ret;
    }

    /***************
     * Instance fetch from working instances
     ***************/

    class GlobalLicensingStatusThread extends SimpleFMFutureThread<GlobalLicensingStatus> {

        /**
         * The thread's owner auth context supplies the tenant id for every lookup in compute.
         */
        public GlobalLicensingStatusThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix) {
            super(dbService, owner, prefix);
        }
        
        /**
         * Runs on the future thread. It visits instances in list order, collects each user's
         * profiles from every instance into allProfilesPerUser, and computes the global status
         * only after the loop.
         */
        @Override
        protected GlobalLicensingStatus compute() throws Exception {
            GlobalLicensingStatus ret = new GlobalLicensingStatus();
            ret.hasUsageData = true;
            ret.hasCompleteUsageData = true;
            List<PublicLogicalInstance> instances = instancesService.list(owner.getTenantId());
            ret.sublicenses = sublicensesCRUDService.list(owner.getTenantId());

            // Maps a login to the profiles it holds across all instances. Example: alice as
            // "designer" on A and "reader" on B gives alice → [designer, reader].
            Map<String, List<String>> allProfilesPerUser = new HashMap<>();

            // The progress total is instances.size(), govern nodes included.
            try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Fetching usage data from instances", instances.size(), FutureProgressState.StateUnit.NONE)) {
                for (PublicLogicalInstance pli : instances) {
                    logger.info("Starting to work on instance " + pli.id + " (" + pli.label +")");
                    // The increment comes before the govern skip, so skipped nodes still advance
                    // progress and it can reach the total.
                    FutureProgress.getState().increment(1);
                    if (pli.dssNodeType.equals("govern")) {
                        continue;
                    }

                    // Checked once per instance. Instances after an abort get no perInstance
                    // entry, and the global status is still computed from the profiles gathered so
                    // far.
                    if (isAborted()) {
                        logger.info("Usage fetch aborted, skipping remaining instances");
                        break;
                    }

                    InstanceLicensingStatus instanceLicensingStatus = new InstanceLicensingStatus();
                    instanceLicensingStatus.instanceId = pli.id;
                    instanceLicensingStatus.instanceLabel = pli.label;
                    ret.perInstance.add(instanceLicensingStatus);
                    instanceLicensingStatus.status = new LimitsStatusComputer.LicenseLimitsStatus();

                    try (FutureProgress.AutocloseableFutureProgressState instanceProgress = FutureProgress.pushAutoCloseableState("Fetching usage data from " + pli.label)) {
                        InstancesCRUDService.InstanceLicense instanceLicense = instancesService.getLicense(owner.getTenantId(), pli.id);
                        instanceLicensingStatus.usesSublicense = instanceLicense.usesSublicense;
                        instanceLicensingStatus.sublicenseId   = instanceLicense.sublicenseId;
                        instanceLicensingStatus.sublicenseLabel = instanceLicense.sublicenseLabel;

                        // Thrown errors, here and below, are caught at the end of this block and
                        // stored on the entry as its error.
                        if (StringUtils.isBlank(instanceLicense.license)) {
                            throw new Exception("Instance license is undefined");
                        }

                        // Parse licensed profiles
                        License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);
                        LicenseStatusService.LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);
                        LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingStatus.status);
                        new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingStatus.status);

                        // Usage data
                        LogicalInstance li = instancesService.getInternal(owner.getTenantId(), pli.id);
                        PhysicalInstance pi = physicalInstancesService.getPhysicalInstance(li);

                        if (pi == null) {
                            logger.info("Instance " + pli.id +"  is not provisioned, skipping");
                            throw new Exception("Instance is not provisioned, cannot fetch usage details");
                        }

                        // Only a RUNNING physical instance is queried; any other lifecycle stage
                        // is recorded as an error for that entry.
                        if (pi.getLifecycleStage() != PhysicalInstance.LifecycleStage.RUNNING) {
                            logger.info("Instance " + pli.id +"  is not running, skipping");
                            throw new Exception("Instance is not fully running, cannot fetch usage details");
                        }

                        logger.info("Instance " + pli.id + " has physical instance " + pi.getId() + " aws="+pi.getAwsEC2InstanceId());

                        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
                        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                        ac.type = InstanceAgentActionsQueueService.AgentCommandType.GET_ASSIGNED_USER_PROFILES;

                        // Enqueues the command for this logical instance with a 30000L timeout
                        // argument. It then waits on the job id from that first response to get
                        // the final result.
                        FutureResponse<JsonObject> initial = queueService.enqueueAndStartWaitWithTimeout(owner, pli.id, ac, 30000L);
                        FutureResponse<JsonObject> finalResp = futureService.waitForFinalResponse(initial.jobId);

                        // Converts the generic JsonObject into the typed result by serialising and
                        // re-parsing it. A null result is taken to mean the instance gave no usage
                        // data.
                        GetAssignedUserProfilesCommandResult instanceUsers = JSON.parse(JSON.json(finalResp.result), GetAssignedUserProfilesCommandResult.class);
                        if (instanceUsers == null) {
                            logger.info("Instance " + pli.id +" did not return licensing info");
                            throw new Exception("Instance did not return usage details  (DSS version is probably too old)");
                        }

                        // Each user's profile goes into both lists. The per-instance list counts
                        // users on this instance only, and the shared map feeds the global count.
                        List<String> userProfilesOnInstance = new ArrayList<>();
                        instanceUsers.users.stream().forEach(iu -> {
                            List<String> iuProfiles = allProfilesPerUser.get(iu.login);
                            if (iuProfiles == null) {
                                iuProfiles = new ArrayList<>();
                                allProfilesPerUser.put(iu.login, iuProfiles);
                            }
                            iuProfiles.add(iu.userProfile);
                            userProfilesOnInstance.add(iu.userProfile);
                        });

                        LimitsStatusComputer lsc = new LimitsStatusComputer();
                        // Profiles are added to the shared map before this call, so they still
                        // count globally even if this per-instance computation throws.
                        instanceLicensingStatus.status.profileLimits = (lsc.getLimitsStatus(instanceLicensingStatus.status.licensedProfiles.values(), instanceLicensingStatus.status.fallbackProfile, userProfilesOnInstance));
                    } catch (Exception instanceError) {
                        logger.info("Failed to get data from instance " + pli.id, instanceError);
                        // One failed instance marks the whole result as incomplete. Because the
                        // exception is caught, the loop goes on to the next instance.
                        ret.hasCompleteUsageData = false;

                        instanceLicensingStatus.error = new SerializedError(instanceError, false);
                    }
                    logger.info("Done to work on instance " + pli.id + " (" + pli.label +")");
                }
            }

            logger.info("Computing global status");

            /* Global license status has usage in it, so we fetch it after retrieving usage on all instances */
            ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
            Tenant t = dbService.getThreadEM().find(Tenant.class, owner.getTenantId());
            assert t != null;
            String globalLicense = t.getLicense();
            if (StringUtils.isBlank(globalLicense)) {
                // Unlike the instant summary, a missing tenant license fails the whole future, and
                // the per-instance results are not returned.
                throw new Exception("Global license is undefined");
            }
            License globalLicenseObj = JSON.parse(globalLicense, License.class);
            LicenseStatusService.LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
            LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);

            // Each login contributes exactly one profile: the highest of the profiles it holds
            // across instances, ranked against the global licensed profiles. With alice →
            // [designer, reader], one entry is added for alice instead of two.
            List<String> dedupedGlobalProfiles = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : allProfilesPerUser.entrySet()) {
                String highestProfileForUser = new LimitsStatusComputer().getHighestProfile(ret.globalStatus.licensedProfiles.values(), entry.getValue());
                logger.info("For user " + entry.getKey() + " from source profiles " + JSON.json(entry.getValue()) + " kept profile " + highestProfileForUser);
                dedupedGlobalProfiles.add(highestProfileForUser);
            }
            LimitsStatusComputer lsc = new LimitsStatusComputer();
            // Global limits count each login once, while each instance status counts that login
            // separately on every instance where it appears.
            ret.globalStatus.profileLimits = lsc.getLimitsStatus(ret.globalStatus.licensedProfiles.values(), ret.globalStatus.fallbackProfile, dedupedGlobalProfiles);

            return ret;
        }

        /**
         * The future carries no payload; callers read the computed GlobalLicensingStatus from the
         * FutureResponse result.
         */
        public FuturePayload getPayload() {
            return null;
        }
   }

    /**
     * Field names match the keys of each user in the agent's result JSON, because parsing maps
     * fields by name.
     */
    static class GetAssignedUserProfilesCommandUser {
        String login;
        String userProfile;
    }
    
    static class GetAssignedUserProfilesCommandResult {
        /**
         * The initialiser gives an empty list when the parsed JSON has no users key.
         */
        List<GetAssignedUserProfilesCommandUser> users = new ArrayList<>();
    }

    public FutureResponse<GlobalLicensingStatus> getGlobalLicensingStatus(FMAuthCtx authCtx) throws Exception {
        // The TypeToken lets the future service deserialise the response as a
        // GlobalLicensingStatus. The thread's compute does the actual work.
        return futureService.runFuture(new GlobalLicensingStatusThread(dbService, authCtx, "?"), 0L, new TypeToken<FutureResponse<GlobalLicensingStatus>>() {});
    }

    /********************
     * Dependencies
     ********************/

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private InstanceAgentActionsQueueService queueService;

    @Autowired
    private InstancesCRUDService instancesService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private SublicenseCRUDService sublicensesCRUDService;

    @Autowired
    private PhysicalInstanceProvisioningService physicalInstancesService;

    /********************
     * Utils
     ********************/

    private LicenseStatusService.LicensingStatus buildLicensingStatus(License license) {
        // Marks the status valid without checking the license. The content and sublicense are
        // deep-copied, so later changes to the status do not alter the parsed License.
        LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();
        ls.valid = true;
        ls.licenseContent = (License.Content) JSON.deepCopy(license.content);
        if (license.sublicense != null) {
            ls.sublicense = JSON.deepCopy(license.sublicense);
        }

        if (ls.licenseContent.properties != null) {
            // Missing properties become an empty Params, so later property lookups have a non-null
            // object.
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }

        // Community edition is true only when the field is exactly the string "true"; null or any
        // other value gives false.
        ls.community = "true".equals(ls.licenseContent.communityEdition);

        return ls;
    }

    /********************
     * Misc
     ********************/

    private static DKULogger logger = DKULogger.getLogger("dku.fm.licensing");
    
}
