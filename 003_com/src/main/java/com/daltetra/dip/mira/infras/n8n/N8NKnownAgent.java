package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.mira.datamodel.KnownAgent;

/**
 * A known agent discovered by scanning an n8n instance. Each agent maps 1:1 to an
 * n8n workflow.
 */
public class N8NKnownAgent extends KnownAgent {
    public boolean collectExecutions;
}
