/*
 * Turns a managed folder's short storage type code into a readable label for flow documents. The
 * constructor first autowires the two custom provider services through Spring. It then fills a
 * lookup map with built-in labels and adds the labels declared by custom Python and Java
 * filesystem providers. resolve lowercases the folder's type and looks it up in that map; when no
 * label is found it falls back to the lowercased code itself.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder.details;

import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class FolderTypePlaceholder implements FlowPlaceholder.TextPlaceholder<ManagedFolder> {

    // {{folder.type}} gives a short string that is not easy to understand (s3, filesystem...)
    // this placeholder provides nicer strings.

    private final Map<String, String> uiNameMap = new HashMap<>();

    @Autowired
    private CustomPythonFSProvidersService customPythonFSProvidersService;

    @Autowired
    private CustomJavaFSProvidersService customJavaFSProvidersService;

    public FolderTypePlaceholder() {
        // Must run before the provider streams below, since both service fields stay null until
        // autowiring injects them.
        SpringUtils.getInstance().autowire(this);

        uiNameMap.put("filesystem", "Server's Filesystem");

        uiNameMap.put("hdfs", "Hadoop HDFS");

        uiNameMap.put("ftp", "FTP");
        uiNameMap.put("sftp", "SFTP");
        uiNameMap.put("scp", "SCP");

        uiNameMap.put("azure", "Azure Blob Storage");
        uiNameMap.put("sharepointonline", "SharePoint Online");
        uiNameMap.put("gcs", "Google Cloud Storage");
        uiNameMap.put("s3", "Amazon S3");

        uiNameMap.put("url", "HTTP or FTP URL");

        //add custom provider types with their name defined by the UI
        Streams.concat(customPythonFSProvidersService.list().stream(),
                customJavaFSProvidersService.list().stream())
               .forEach(desc -> {
                   // Providers with no descriptor, meta or label are skipped, so their folders
                   // fall through to the raw type code.
                   if (desc.desc != null
                       && desc.desc.meta != null
                       && desc.desc.meta.label != null) {
                       uiNameMap.put(desc.fsProviderType, desc.desc.meta.label);
                   }
               });
    }

    @Override
    public Class<ManagedFolder> getInputType() {
        return ManagedFolder.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // folder.type must be non-null. "S3" becomes "s3" and yields "Amazon S3", while an
        // unmapped type such as "webdav" is returned as "webdav".
        return new PlaceholderOutput.Text(uiNameMap.getOrDefault(folder.type.toLowerCase(), folder.type.toLowerCase()));
    }
}
