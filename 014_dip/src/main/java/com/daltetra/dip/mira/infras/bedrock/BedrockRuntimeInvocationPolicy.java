/*
 * Blocks or allows invocation of an AgentCore Runtime by adding or removing one reserved Deny
 * statement in the Runtime's resource-based policy. All other statements are kept. setDisabled
 * takes a per-ARN lock, reads the policy, computes the target with updatedPolicy, and re-reads to
 * detect concurrent edits before writing or deleting. It then polls until the expected policy is
 * observed. isDisabled reuses updatedPolicy to test whether the reserved statement is present.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.PutResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ResourceNotFoundException;
import com.google.common.util.concurrent.Striped;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/** AWS resource-based-policy read, full-policy round-trip and idempotent Sid update. */
final class BedrockRuntimeInvocationPolicy {
    /**
     * Reserved Sid marking the managed deny statement; any other statement using it makes
     * updatedPolicy throw.
     */
    static final String STATEMENT_ID = "AgentManagementDisableInvocations";
    /**
     * Guava striping maps the same ARN to the same lock within this JVM; different ARNs may share
     * one of the 128 stripes and then wait on each other.
     */
    private static final Striped<Lock> POLICY_LOCKS = Striped.lock(128);
    private static final List<String> INVOCATION_ACTIONS = List.of(
            "bedrock-agentcore:InvokeAgentRuntime",
            "bedrock-agentcore:InvokeAgentRuntimeForUser",
            "bedrock-agentcore:InvokeAgentRuntimeCommand",
            "bedrock-agentcore:InvokeAgentRuntimeCommandShell",
            "bedrock-agentcore:InvokeAgentRuntimeWithWebSocketStream",
            "bedrock-agentcore:InvokeAgentRuntimeWithWebSocketStreamForUser");

    private BedrockRuntimeInvocationPolicy() {}

    /**
     * Returns null for a blank policy or a missing policy on an existing Runtime. The Runtime id
     * is taken after the last '/' of the ARN, so an ARN ending in "runtime/abc" is looked up as
     * "abc".
     */
    static @Nullable JsonObject read(BedrockAgentCoreControlClient client, String runtimeArn) {
        try {
            String policy = client.getResourcePolicy(GetResourcePolicyRequest.builder()
                    .resourceArn(runtimeArn).build()).policy();
            return StringUtils.isBlank(policy) ? null : JSON.parse(policy, JsonObject.class);
        } catch (ResourceNotFoundException e) {
            // Distinguish a missing optional policy from a deleted Runtime: this throws if the Runtime is gone.
            client.getAgentRuntime(GetAgentRuntimeRequest.builder()
                    .agentRuntimeId(runtimeArn.substring(runtimeArn.lastIndexOf('/') + 1)).build());
            return null;
        }
    }

    /**
     * A policy counts as disabled exactly when removing the managed statement would change it,
     * that is, when the reserved statement is present; malformed or colliding statements surface
     * as IllegalArgumentException.
     */
    static boolean isDisabled(@Nullable JsonObject policy, String runtimeArn) {
        return !Objects.equals(policy, updatedPolicy(policy, runtimeArn, false));
    }

    static void setDisabled(BedrockAgentCoreControlClient client, String runtimeArn, boolean disabled)
            throws InterruptedException {
        Lock lock = POLICY_LOCKS.get(runtimeArn);
        lock.lockInterruptibly();
        try {
            updateDisabledPolicy(client, runtimeArn, disabled);
        } finally {
            lock.unlock();
        }
    }

    private static void updateDisabledPolicy(BedrockAgentCoreControlClient client, String runtimeArn,
                                             boolean disabled) throws InterruptedException {
        // Any parsing or collision problem is turned into IllegalStateException below before any
        // write, so a policy that cannot be understood is left untouched.
        JsonObject previous = read(client, runtimeArn);
        final JsonObject updated;
        try {
            updated = updatedPolicy(previous, runtimeArn, disabled);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("The Runtime policy contains an unrecognized Agent Management statement. No policy was changed: " + runtimeArn, e);
        }
        // Only write when the policy actually changes.
        if (!Objects.equals(previous, updated)) {
            // Checked before the comparison read so that a cancelled operation does not write.
            FutureProgressState.checkInterrupt();
            // Fail closed if another writer changed the policy since it was read.
            if (!Objects.equals(previous, read(client, runtimeArn))) {
                throw new IllegalStateException("The Runtime policy changed concurrently. Retry the operation: " + runtimeArn);
            }
            // Null means no statements would remain, so the whole policy is deleted rather than
            // written empty.
            if (updated == null) {
                client.deleteResourcePolicy(DeleteResourcePolicyRequest.builder().resourceArn(runtimeArn).build());
            } else {
                client.putResourcePolicy(PutResourcePolicyRequest.builder()
                        .resourceArn(runtimeArn).policy(updated.toString()).build());
            }
        }
        // Wait until the expected policy is observed, also when no write was needed.
        for (int attempt = 0; attempt < 120; attempt++) {
            FutureProgressState.checkInterrupt();
            // Polls up to 120 times with 500 ms sleeps, about 60 seconds; a deleted policy reads
            // back as null and matches a null target.
            JsonObject observed = read(client, runtimeArn);
            if (Objects.equals(updated, observed)) {
                return;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("The Runtime policy update could not be confirmed. Check its policy before retrying: " + runtimeArn);
    }

    /**
     * Removes the reserved statement from a copied statement list, adding it back when disabled is
     * true, and rejects a reserved-Sid statement that differs from the expected one or appears
     * twice. For example, disabling a policy with one unrelated statement yields that statement
     * plus the Deny; enabling a policy whose only statement is the Deny yields null.
     */
    static @Nullable JsonObject updatedPolicy(@Nullable JsonObject policy, String runtimeArn, boolean disabled) {
        JsonObject expected = denialStatement(runtimeArn);
        JsonArray retained = new JsonArray();
        boolean exists = false;
        for (JsonElement statement : statements(policy)) {
            if (statement.isJsonObject() && statement.getAsJsonObject().has("Sid")
                    && STATEMENT_ID.equals(statement.getAsJsonObject().get("Sid").getAsString())) {
                if (exists || !expected.equals(statement)) {
                    // Only a single statement exactly matching the managed one may use the reserved Sid.
                    throw new IllegalArgumentException("Reserved invocation policy Sid collision");
                }
                exists = true;
            } else {
                retained.add(statement.deepCopy());
            }
        }
        if (disabled == exists) {
            // The same instance is returned when no change is needed, so callers comparing with
            // Objects.equals see no difference and skip the write.
            return policy;
        }
        if (disabled) {
            retained.add(expected);
        }
        if (retained.size() == 0) {
            return null;
        }
        // The deep copy keeps other top-level members of an existing policy; a new policy gets the
        // standard policy language Version. Statement is always written back as an array, even if
        // it was a single object before.
        JsonObject updated = policy == null ? new JsonObject() : policy.deepCopy();
        if (policy == null) {
            updated.addProperty("Version", "2012-10-17");
        }
        updated.add("Statement", retained);
        return updated;
    }

    /**
     * Normalizes Statement into an array: a null policy gives an empty array and a single object
     * becomes one element. A missing, null or scalar Statement throws IllegalArgumentException.
     */
    private static JsonArray statements(@Nullable JsonObject policy) {
        JsonArray result = new JsonArray();
        if (policy == null) {
            return result;
        }
        JsonElement statements = policy.get("Statement");
        if (statements == null || statements.isJsonNull()) {
            throw new IllegalArgumentException("Missing resource policy statements");
        } else if (statements.isJsonArray()) {
            statements.getAsJsonArray().forEach(result::add);
        } else if (statements.isJsonObject()) {
            result.add(statements);
        } else {
            throw new IllegalArgumentException("Invalid resource policy statements");
        }
        return result;
    }

    /**
     * The statement is rebuilt on every call and compared by JSON equality. Action order matters
     * in that comparison, so a reserved statement listing the same actions in another order counts
     * as a collision.
     */
    private static JsonObject denialStatement(String runtimeArn) {
        JsonObject statement = new JsonObject();
        statement.addProperty("Sid", STATEMENT_ID);
        statement.addProperty("Effect", "Deny");
        statement.addProperty("Principal", "*");
        JsonArray actions = new JsonArray();
        INVOCATION_ACTIONS.forEach(actions::add);
        statement.add("Action", actions);
        statement.addProperty("Resource", runtimeArn);
        return statement;
    }
}
