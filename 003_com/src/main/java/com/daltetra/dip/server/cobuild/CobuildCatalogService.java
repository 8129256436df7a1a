/*
 * Returns the tools and skills available to an auth context in a project. Both lists are read
 * inside one read transaction, so they come from the same transactional view. The result is
 * returned as a single ScopedCatalog record.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildCatalogService {

    @Autowired
    private CobuildToolExecutionService toolExecutionService;

    @Autowired
    private CobuildSkillService skillService;

    @Autowired
    private TransactionService transactionService;

    public record ScopedCatalog(List<CobuildSkill> skills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
    }

    public ScopedCatalog getScopedCatalog(DSSAuthCtx authCtx, String projectKey) {
        List<CobuildTool.CobuildToolMeta<?, ?>> tools;
        List<CobuildSkill> skills;
        // Try-with-resources closes the transaction before the record is built, even if either
        // listing throws.
        try (Transaction ignored = transactionService.beginRead()) {
            tools = toolExecutionService.listToolsMeta(authCtx, projectKey);
            skills = skillService.listSkills(authCtx, projectKey);
        }
        return new ScopedCatalog(skills, tools);
    }

}
