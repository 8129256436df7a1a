/*
 * Light status of one published item: its packages, the deployments and infrastructures linked to
 * it, and the caller's permission flags. The two subclasses attach either an API service or a
 * project basic info record. Both pass everything else to the shared constructor, which only
 * stores the references it gets.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.List;

public abstract class AbstractPublishedItemLightStatus {
    public List<PublishedPackageInfo> packages;
    public List<AbstractDeploymentBasicInfo> deployments;
    public List<AbstractInfraBasicInfo> infras;
    /**
     * The three flags are private and this class has no accessor for them, so they can be set only
     * through the constructor.
     */
    private boolean canDeploy;
    private boolean canWrite;
    private boolean isAdmin;

    /**
     * Package-private, so only the nested subclasses and code in the same package can call it. The
     * parameter order isAdmin, canDeploy, canWrite differs from the field order, so check the
     * positions when calling it.
     */
    AbstractPublishedItemLightStatus(List<PublishedPackageInfo> packages, List<AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, boolean isAdmin, boolean canDeploy, boolean canWrite) {
        this.packages = packages;
        this.deployments = deployments;
        this.infras = infras;
        this.canDeploy = canDeploy;
        this.canWrite = canWrite;
        this.isAdmin = isAdmin;
    }

    public static class PublishedAPIServiceLightStatus extends AbstractPublishedItemLightStatus {
        /**
         * Package-private, whereas the project variant's basic info field is public.
         */
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo;

        public PublishedAPIServiceLightStatus(List<PublishedPackageInfo> packages, List<AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo, boolean isServiceAdmin, boolean canDeploy, boolean canWrite) {
            super(packages, deployments, infras, isServiceAdmin, canDeploy, canWrite);
            this.serviceBasicInfo = serviceBasicInfo;
        }
    }

    public static class PublishedProjectLightStatus extends AbstractPublishedItemLightStatus {
        public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo;

        public PublishedProjectLightStatus(List<PublishedPackageInfo> packages, List<AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo, boolean isProjectAdmin, boolean canDeploy, boolean canWrite) {
            super(packages, deployments, infras, isProjectAdmin, canDeploy, canWrite);
            this.projectBasicInfo = projectBasicInfo;
        }
    }

}
