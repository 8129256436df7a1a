/*
 * Validates and persists web app starter code templates. validateForWrite accepts only an
 * EnterpriseWebAppStarterCodeTemplate whose type is WEB_APP and whose subtype has content
 * descriptors, with a non-blank label and a non-null data value for every descriptor key. write
 * assumes that check has passed: it casts without testing, writes the descriptive fields as one
 * metadata record, then writes each descriptor's data value to its own file, matching the files
 * the reader loads back.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.util.List;

class WebAppStarterCodeTemplateWriter implements StarterCodeTemplateWriter {

  @Override
  public EnterpriseStarterCodeTemplate.TemplateType getTemplateType() {
    return EnterpriseStarterCodeTemplate.TemplateType.WEB_APP;
  }

  @Override
  public void validateForWrite(EnterpriseStarterCodeTemplate starterCodeTemplate) throws CodedException {
    if (starterCodeTemplate instanceof EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate) {
      List<EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor> contentDescriptors = EnterpriseWebAppStarterCodeTemplate.CONTENT_DESCRIPTORS_BY_SUBTYPE.get(webAppStarterCodeTemplate.templateSubType);
      // Both conditions lead to the same type error, so a WEB_APP payload whose subtype lacks
      // descriptors is reported like a wrong type.
      if (starterCodeTemplate.templateType == EnterpriseStarterCodeTemplate.TemplateType.WEB_APP && contentDescriptors != null) {
        requireNonBlank(webAppStarterCodeTemplate.label, "label", "Web app starter code template");
        requireNonNull(webAppStarterCodeTemplate.data, "data", "Web app starter code template");
        for (EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor : contentDescriptors) {
          // A key that is present but mapped to null counts as missing, the same as an absent key.
          if (webAppStarterCodeTemplate.data.containsKey(contentDescriptor.key()) && webAppStarterCodeTemplate.data.get(contentDescriptor.key()) != null) {
            continue;
          }
          // Only the first missing key is reported; for example, a missing key k gives a message
          // ending in data.k.
          throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
            String.format("Web app starter code template is missing the required field data.%s",
                  contentDescriptor.key()));
        }
      } else {
        throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
          "Invalid web app starter code template type");
      }
    } else {
      throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
        "Invalid web app starter code template payload");
    }
  }

  @Override
  public void write(RelFile starterCodeTemplateFolder, EnterpriseStarterCodeTemplate starterCodeTemplate) throws IOException {
    // Unchecked cast: a payload of another class throws ClassCastException, and a subtype with no
    // descriptors makes the loop below throw NullPointerException, so validateForWrite should run
    // first.
    EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate = (EnterpriseWebAppStarterCodeTemplate) starterCodeTemplate;
    // data is left out of the metadata; its values go to separate files in the loop below.
    Metadata metadata = new Metadata(webAppStarterCodeTemplate.label, webAppStarterCodeTemplate.title, webAppStarterCodeTemplate.shortDesc, webAppStarterCodeTemplate.tags, webAppStarterCodeTemplate.creationTag, webAppStarterCodeTemplate.versionTag);
    writeMetadata(starterCodeTemplateFolder, metadata);

    for (EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor : EnterpriseWebAppStarterCodeTemplate.CONTENT_DESCRIPTORS_BY_SUBTYPE.get(webAppStarterCodeTemplate.templateSubType)) {
      writeContentToFile(starterCodeTemplateFolder.append(contentDescriptor.fileName()), webAppStarterCodeTemplate.data.get(contentDescriptor.key()));
    }
  }

  /**
   * Shape passed to writeMetadata, holding only the descriptive fields and the creation and
   * version tags.
   */
  private record Metadata(String label, String title, String shortDesc, List<String> tags, VersionTag creationTag, VersionTag versionTag) {
  }
}
