package com.daltetra.dip.dataflow;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;

import org.springframework.stereotype.Service;

/**
 * Gives, in a job kernel, the identity that the job runs as: the user behind the job's single API
 * ticket. The ticket service is looked up at each call, since the kernel session registers it
 * after the context is started.
 */
@Service
public class JobAuthCtxService {
    public AuthCtx getAuthCtx() {
        return SpringUtils.getBean(APITicketService.class).getSingleTicket().getViaAuthCtx();
    }
}
