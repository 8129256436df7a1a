// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Pairs a skill path with up to three source descriptions, S3, git or AWS skills, each null when
 * unset; build() checks nothing. Unlike SDK-generated models, equals, hashCode and toString stay
 * Object's.
 */
public final class HarnessSkill {
    private final String path;
    private final HarnessSkillS3Source s3;
    private final HarnessSkillGitSource git;
    private final HarnessAwsSkillsSource awsSkills;

    private HarnessSkill(Builder builder) {
        this.path = builder.path;
        this.s3 = builder.s3;
        this.git = builder.git;
        this.awsSkills = builder.awsSkills;
    }

    public String path() {
        return path;
    }

    public HarnessSkillS3Source s3() {
        return s3;
    }

    public HarnessSkillGitSource git() {
        return git;
    }

    public HarnessAwsSkillsSource awsSkills() {
        return awsSkills;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.path = path;
        builder.s3 = s3;
        builder.git = git;
        builder.awsSkills = awsSkills;
        return builder;
    }

    public static final class Builder {
        private String path;
        private HarnessSkillS3Source s3;
        private HarnessSkillGitSource git;
        private HarnessAwsSkillsSource awsSkills;

        private Builder() {
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder s3(HarnessSkillS3Source s3) {
            this.s3 = s3;
            return this;
        }

        public Builder git(HarnessSkillGitSource git) {
            this.git = git;
            return this;
        }

        public Builder awsSkills(HarnessAwsSkillsSource awsSkills) {
            this.awsSkills = awsSkills;
            return this;
        }

        public HarnessSkill build() {
            return new HarnessSkill(this);
        }
    }
}
