/*
 * Links API tickets to build jobs through three metadata keys. Setting the metadata writes the
 * keys, and the other two methods read them back to recognise a job ticket and build its resource
 * usage context.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.dataflow.kernel.master.JobSession;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

public class JobTicketUtils {

    // Writes in a ticket's metadata the metadata needed to make a JobActivityCRUContext from a ticket
    public static void setJobMetadataInTicket(JobSession session, APITicketService.Ticket ticket) {
        ticket.metadata.put("jobProjectKey", session.def.projectKey);
        ticket.metadata.put("jobId", session.def.id);
        ticket.metadata.put("jobInitiator", session.def.initiator);
    }

    /**
     * Only project key and job id are required; a ticket missing "jobInitiator" still counts as a
     * job ticket.
     */
    public static boolean isJobTicket(APITicketService.Ticket ticket) {
        return ticket.metadata.containsKey("jobProjectKey") && ticket.metadata.containsKey("jobId");
    }

    public static ComputeResourceUsageContext makeJobActivityCRUContextFromTicket(AuthCtx authCtx, APITicketService.Ticket ticket, String activityId) {
        // A value stored under these keys that is not a String throws ClassCastException. A
        // missing key passes null on to forJobActivity.
        String projectKey = (String) ticket.metadata.get("jobProjectKey");
        String jobId = (String) ticket.metadata.get("jobId");
        return ComputeResourceUsageContext.forJobActivity(authCtx, projectKey, jobId, activityId);
    }
}
