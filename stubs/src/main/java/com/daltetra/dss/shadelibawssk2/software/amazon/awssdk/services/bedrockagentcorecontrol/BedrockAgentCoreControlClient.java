// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.AwsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.ServiceMetadata;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteHarnessResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.DeleteResourcePolicyResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetHarnessResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetResourcePolicyResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimeEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimeEndpointsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessEndpointsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessVersionsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessVersionsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListTagsForResourceRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListTagsForResourceResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.PutResourcePolicyRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.PutResourcePolicyResponse;

/**
 * Control plane of Bedrock AgentCore. Every operation of the client that builder() builds fails
 * with an SdkClientException, since the service is not available in this build; the paginators
 * follow nextToken through the list operations.
 */
public interface BedrockAgentCoreControlClient extends AwsClient {
    String SERVICE_NAME = "bedrock-agentcore";

    String SERVICE_METADATA_ID = "bedrock-agentcore-control";

    /** The regions and endpoints of the service, from the SDK's own region metadata. */
    static ServiceMetadata serviceMetadata() {
        return ServiceMetadata.of(SERVICE_METADATA_ID);
    }

    static BedrockAgentCoreControlClientBuilder builder() {
        return new DefaultBedrockAgentCoreControlClientBuilder();
    }

    static BedrockAgentCoreControlClient create() {
        return builder().build();
    }

    /**
     * Every operation, not only this one, throws an SdkClientException from the client that
     * builder() builds, because that client overrides none of them; the SDK's own client sends the
     * request to the service instead.
     */
    default ListAgentRuntimesResponse listAgentRuntimes(ListAgentRuntimesRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListAgentRuntimes");
    }

    /**
     * Returns a plain Iterable rather than the SDK's own paginated iterable type, which also
     * offers a stream view; pages are fetched only as iteration advances, so the exception comes
     * from the first next() and not from this call.
     */
    default Iterable<ListAgentRuntimesResponse> listAgentRuntimesPaginator(ListAgentRuntimesRequest request) {
        return Pages.of(request, this::listAgentRuntimes, ListAgentRuntimesResponse::nextToken,
                (r, token) -> r.toBuilder().nextToken(token).build());
    }

    default ListAgentRuntimeEndpointsResponse listAgentRuntimeEndpoints(ListAgentRuntimeEndpointsRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListAgentRuntimeEndpoints");
    }

    default Iterable<ListAgentRuntimeEndpointsResponse> listAgentRuntimeEndpointsPaginator(ListAgentRuntimeEndpointsRequest request) {
        return Pages.of(request, this::listAgentRuntimeEndpoints, ListAgentRuntimeEndpointsResponse::nextToken,
                (r, token) -> r.toBuilder().nextToken(token).build());
    }

    default GetAgentRuntimeResponse getAgentRuntime(GetAgentRuntimeRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("GetAgentRuntime");
    }

    default GetAgentRuntimeEndpointResponse getAgentRuntimeEndpoint(GetAgentRuntimeEndpointRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("GetAgentRuntimeEndpoint");
    }

    default ListHarnessesResponse listHarnesses(ListHarnessesRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListHarnesses");
    }

    default Iterable<ListHarnessesResponse> listHarnessesPaginator(ListHarnessesRequest request) {
        return Pages.of(request, this::listHarnesses, ListHarnessesResponse::nextToken,
                (r, token) -> r.toBuilder().nextToken(token).build());
    }

    default ListHarnessEndpointsResponse listHarnessEndpoints(ListHarnessEndpointsRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListHarnessEndpoints");
    }

    default Iterable<ListHarnessEndpointsResponse> listHarnessEndpointsPaginator(ListHarnessEndpointsRequest request) {
        return Pages.of(request, this::listHarnessEndpoints, ListHarnessEndpointsResponse::nextToken,
                (r, token) -> r.toBuilder().nextToken(token).build());
    }

    default ListHarnessVersionsResponse listHarnessVersions(ListHarnessVersionsRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListHarnessVersions");
    }

    default Iterable<ListHarnessVersionsResponse> listHarnessVersionsPaginator(ListHarnessVersionsRequest request) {
        return Pages.of(request, this::listHarnessVersions, ListHarnessVersionsResponse::nextToken,
                (r, token) -> r.toBuilder().nextToken(token).build());
    }

    default GetHarnessResponse getHarness(GetHarnessRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("GetHarness");
    }

    default DeleteHarnessResponse deleteHarness(DeleteHarnessRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("DeleteHarness");
    }

    default ListTagsForResourceResponse listTagsForResource(ListTagsForResourceRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("ListTagsForResource");
    }

    default GetResourcePolicyResponse getResourcePolicy(GetResourcePolicyRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("GetResourcePolicy");
    }

    default PutResourcePolicyResponse putResourcePolicy(PutResourcePolicyRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("PutResourcePolicy");
    }

    default DeleteResourcePolicyResponse deleteResourcePolicy(DeleteResourcePolicyRequest request) {
        throw DefaultBedrockAgentCoreControlClient.unavailable("DeleteResourcePolicy");
    }
}
