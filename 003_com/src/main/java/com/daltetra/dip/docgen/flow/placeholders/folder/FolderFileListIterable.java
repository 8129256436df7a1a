/*
 * Lets a template loop over the files of a managed folder, with each listing item bound to
 * "$file". It also supplies three text placeholders that read an item: its path, its size
 * formatted for the report locale, and its last-modified time as a date. The private
 * FilePlaceholder interface gives those three the shared ManagedFolderListingItem input type, so
 * each one only implements resolve. The listing comes from KernelsManagedFolderService for the
 * folder's project key and id, and any failure is wrapped with the folder's display name.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.DKUNumberUtils;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class FolderFileListIterable implements FlowPlaceholder.IterablePlaceholder<ManagedFolder, ManagedFolderHandler.ManagedFolderListingItem> {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;

    public FolderFileListIterable() {
        // Injects the @Autowired services through SpringUtils, and resolve calls
        // kernelsManagedFolderService.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public IterableDescription<ManagedFolder, ManagedFolderHandler.ManagedFolderListingItem> getDescription() {
        // Input is a ManagedFolder, each item is a ManagedFolderListingItem, and "$file" is the
        // name the item placeholders below are reached through.
        return IterableDescription.iterablePlaceholder(ManagedFolder.class, ManagedFolderHandler.ManagedFolderListingItem.class, "$file");
    }

    @Override
    public Collection<ManagedFolderHandler.ManagedFolderListingItem> resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // Catches every Exception, checked or runtime, so any listing failure reaches the document
        // resolver as a PlaceholderExpectedException.
        try {
            // The first argument is passed as null, and only the items field of the response is
            // returned as the collection.
            return kernelsManagedFolderService.handleListFSRequest_NT(null, folder.getProjectKey(), folder.getId()).items;
        } catch (Exception e) {
            throw PlaceholderExpectedException.createWithLog("Error while listing file in the managed folder " + folder.getDisplayName(), e);
        }
    }

    /**
     * The default getInputType here is what makes the three public placeholders below accept
     * ManagedFolderListingItem values.
     */
    private interface FilePlaceholder extends FlowPlaceholder.TextPlaceholder<ManagedFolderHandler.ManagedFolderListingItem> {

        @Override
        default Class<ManagedFolderHandler.ManagedFolderListingItem> getInputType() {
            return ManagedFolderHandler.ManagedFolderListingItem.class;
        }

    }

    public static class PathPlaceholder implements FilePlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolderHandler.ManagedFolderListingItem file) throws PlaceholderExpectedException {
            // Returns the path exactly as the listing item holds it, with no reformatting.
            return new PlaceholderOutput.Text(file.path);
        }

    }

    public static class SizePlaceholder implements FilePlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolderHandler.ManagedFolderListingItem file) throws PlaceholderExpectedException {
            // Formats the raw byte count through printSmartBytesSize with the context's
            // reportLocale, so the number format follows the report.
            return new PlaceholderOutput.Text(DKUNumberUtils.printSmartBytesSize(file.size, flowDocumentContext.reportLocale));
        }

    }

    public static class LastModifiedPlaceholder implements FilePlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolderHandler.ManagedFolderListingItem file) throws PlaceholderExpectedException {
            // The Date(long) constructor treats lastModified as milliseconds since the epoch, and
            // the formatting itself is left to makeDate.
            return PlaceholderOutputFactory.makeDate(new Date(file.lastModified));
        }

    }

}
