/*
 * Text placeholder, generic over taggable object types, that outputs the display name of the
 * project owning the object. When that project is the document's own, the name comes from the
 * serialized project held in the context. Otherwise the project is loaded through the projects
 * service inside a read transaction. The two services are filled by autowiring the instance in its
 * constructor.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Placeholder to display the project name of a taggable
 */
public class TaggableProjectNamePlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    public TaggableProjectNamePlaceholder(Class<T> declaredClass) {
        super(declaredClass);
        // Fills the two autowired fields on this instance; resolve needs both whenever the
        // object's project differs from the document's.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Same-project case reads the name from the context and needs neither a transaction nor a
        // service lookup; for example, context key A and object key A take this branch.
        if(context.projectKey.equals(input.getProjectKey())) {
            return new PlaceholderOutput.Text(context.serializedProject.getDisplayName());
        } else {
            // The read transaction spans only the lookup and is closed by try-with-resources, also
            // when the lookup throws.
            try(Transaction ignored = transactionService.beginRead()) {
                return new PlaceholderOutput.Text(projectsService.getMandatoryUnsafe(input.getProjectKey()).getDisplayName());
            } catch (IOException e) {
                // An IOException from the lookup is turned into a PlaceholderExpectedException
                // whose message names the project key and which keeps the IOException.
                throw PlaceholderExpectedException.createWithLog("Cannot retrieve project " + input.getProjectKey(), e);
            }
        }
    }
}
