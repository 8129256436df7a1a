/*
 * Loads a web app starter code template from a read-only file system in a fixed sequence: validate
 * the type and subtype in the details, read the meta file into an
 * EnterpriseWebAppStarterCodeTemplate, stamp the subtype and library source, then read one content
 * file per descriptor of that subtype into the template's data map. The subtype decides which
 * files are required, through CONTENT_DESCRIPTORS_BY_SUBTYPE. A wrong type, an unknown subtype or
 * a subtype without descriptors stops the load with a CodedException carrying
 * ERR_ENTERPRISE_ASSET_TYPE_INVALID.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;
import java.util.List;

class WebAppStarterCodeTemplateReader implements StarterCodeTemplateReader {

  @Override
  public EnterpriseStarterCodeTemplate read(String starterCodeTemplateId,
                                            EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
                                            ReadOnlyFS fileSystem, RelFile starterCodeTemplateFolder, RelFile starterCodeTemplateMetaFile) throws IOException, CodedException {
    // Runs before anything is read, so the fromString call below is known to return a non-null
    // subtype.
    checkType(starterCodeTemplateId, starterCodeTemplateDetails);
    EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate = FilesBasedEnterpriseAssetLibraryDAO.readStarterCodeTemplateFile(starterCodeTemplateId, starterCodeTemplateDetails, fileSystem, starterCodeTemplateMetaFile, EnterpriseWebAppStarterCodeTemplate.class);
    // The subtype comes from the details, not from the meta file, so this replaces whatever value
    // reading the meta file left in the field.
    webAppStarterCodeTemplate.templateSubType = EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(starterCodeTemplateDetails.subtype());
    webAppStarterCodeTemplate.templateSource = EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY;
    // Must follow the subtype assignment, because the descriptor lookup is keyed on
    // templateSubType.
    readWebAppStarterCodeTemplateFiles(starterCodeTemplateId, fileSystem, starterCodeTemplateFolder, webAppStarterCodeTemplate);
    return webAppStarterCodeTemplate;
  }

  private static void checkType(String starterCodeTemplateId, EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails) throws CodedException {
    // Enum identity check: only the WEB_APP constant passes, and a null type also fails.
    if (starterCodeTemplateDetails.type() != EnterpriseStarterCodeTemplate.TemplateType.WEB_APP) {
      throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID, "Invalid template type for web app starter code template with id " + starterCodeTemplateId);
    }
    // fromString returning null marks an unrecognised subtype string, which is rejected with the
    // same error code as a wrong type.
    if (EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(starterCodeTemplateDetails.subtype()) == null) {
      throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID, "Invalid template subtype for web app starter code with id " + starterCodeTemplateId);
    }
  }

  private void readWebAppStarterCodeTemplateFiles(String starterCodeTemplateId, ReadOnlyFS fileSystem,
                                                  RelFile starterCodeTemplateFolder,
                                                  EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate) throws IOException, CodedException {
    List<EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor> contentDescriptors = EnterpriseWebAppStarterCodeTemplate.CONTENT_DESCRIPTORS_BY_SUBTYPE.get(webAppStarterCodeTemplate.templateSubType);
    // A recognised subtype may still lack a descriptor list; treating that as an invalid type
    // keeps populateDataFromFiles from iterating over null.
    if (contentDescriptors == null) {
      throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID, "Invalid type for the web app starter code template with id " + starterCodeTemplateId);
    }
    populateDataFromFiles(webAppStarterCodeTemplate, fileSystem, starterCodeTemplateFolder, contentDescriptors);
  }

  private void populateDataFromFiles(EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate, ReadOnlyFS fileSystem,
                                     RelFile starterCodeTemplateFolder,
                                     List<EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor> contentDescriptors) throws IOException, CodedException {
    // Each descriptor links a file name in the template folder to a key in data; for example, a
    // descriptor with key k and file f stores the contents of f under data[k]. If
    // readRequiredContent throws for one descriptor, the loop ends there and keys from earlier
    // descriptors stay in data.
    for (EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor : contentDescriptors) {
      webAppStarterCodeTemplate.data.put(contentDescriptor.key(), readRequiredContent(fileSystem, starterCodeTemplateFolder, contentDescriptor.fileName()));
    }
  }

}
