/*
 * Fills a text placeholder with the project's current branch, read through the injected git
 * service using the context's project key. The constructor's autowiring must fill the service
 * before resolve runs.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectCurrentBranchPlaceholder implements FlowPlaceholder.RootTextPlaceholder{
	
	@Autowired
	private ProjectsJGitService projectsGitService;
	
	public ProjectCurrentBranchPlaceholder() {
		SpringUtils.getInstance().autowire(this);
	}
	
	@Override
	public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void resolvedVariable)
			throws PlaceholderExpectedException {
		try {
			// The branch string goes straight into the text output, with no further checks here.
			String branch = projectsGitService.getCurrentBranch_NT(flowDocumentContext.projectKey);
			return new PlaceholderOutput.Text(branch);
		} catch (IOException e) {
			// An IOException becomes a PlaceholderExpectedException with a fixed message; the
			// message does not include the IO error's details.
			throw new PlaceholderExpectedException("Unable to read project current branch");
		}
	}

}
