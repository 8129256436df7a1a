/*
 * Stores user-defined code snippets in the transactional config tree under code-snippets/<type
 * name>/<id>/ and reads built-in snippets from the application's builtin-snippets resources. A
 * snippet folder holds meta.json plus optional description.md, documentation.md and one file per
 * variation under variations/. Reads and writes use the transaction bound to the current thread
 * through TransactionContext, so callers must run inside one. Listing adds custom snippets the
 * user may view, then every built-in snippet. Access is decided by ranking the user's own grants
 * and group grants as admin, then update, then view-and-use.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedSnippetsDAO implements SnippetsDAO {
   private static final DKULogger logger = DKULogger.getLogger("dku.snippets.dao");

   /**
    * The same grant listed twice is kept once, in first-seen order.
    */
   public static List<Permission> deduplicatePermissions(List<Permission> permissions) {
      // Duplicates are decided by Permission's equals and hashCode; LinkedHashSet keeps the first
      // occurrence in its original position.
      return new ArrayList<>(new java.util.LinkedHashSet<>(permissions));
   }

   public static String getVariationFileName(SnippetVariation variation, SnippetType snippetType) {
      // The four webapp types listed here name variation files title.id, for example "My app.v1".
      // The other types use id plus the type's extension, so a PYTHON variation "v1" is read from
      // "v1.py".
      if (snippetType == SnippetType.WEBAPP_STANDARD || snippetType == SnippetType.WEBAPP_BOKEH
         || snippetType == SnippetType.WEBAPP_DASH || snippetType == SnippetType.WEBAPP_SHINY) {
         return variation.title + "." + variation.id;
      } else {
         return variation.id + "." + snippetType.getExtension();
      }
   }

   /**
    * Returns the snippet inflated at this folder.
    */
   @Override
   public Snippet readSnippet(RelFile folder, SnippetType snippetType, SnippetOrigin snippetOrigin)
      throws IOException {
         // Delegates with the base Snippet class.
         return readSnippet(folder, snippetType, snippetOrigin, Snippet.class);
   }

   @Override
   public <T extends Snippet> T readSnippet(RelFile folder, SnippetType snippetType, SnippetOrigin snippetOrigin,  Class<T> snippetClass)
         throws IOException {
      TransactionRef tr = TransactionContext.retrieveRead();

      RelFile snippetMetaFile = folder.append("meta.json");
      // A folder without meta.json gives null rather than an exception; callers treat that as "no
      // snippet".
      if (!tr.isFile(snippetMetaFile)) return null;
      T snippet = tr.readObjectUnsafe(snippetMetaFile, snippetClass);
      // The id always comes from the folder name and replaces any id stored in meta.json.
      snippet.id = folder.getLeafName();

      RelFile descriptionFile = folder.append("description.md");
      if (tr.isFile(descriptionFile)) {
         snippet.description = tr.readStringUTF8(descriptionFile);
      }

      RelFile documentationFile = folder.append("documentation.md");
      if (tr.isFile(documentationFile)) {
         snippet.documentation = tr.readStringUTF8(documentationFile);
      }

      RelFile variationsFolder = folder.append("variations");
      if (tr.isDirectory(variationsFolder)) {
         // Only variations declared in meta.json get code loaded; a declared variation with no
         // file keeps whatever code meta.json gave it.
         for (SnippetVariation snippetVariation : snippet.variations) {
            String fileName = getVariationFileName(snippetVariation, snippetType);

            RelFile variationFile = variationsFolder.append(fileName);
            if (tr.isFile(variationFile)) snippetVariation.code = tr.readStringUTF8(variationFile);
         }
      }

      // Origin is set by the caller and not taken from the stored file.
      snippet.origin = snippetOrigin;
      return snippet;
   }

   /**
    * Reads a snippet from a plain filesystem folder.
    */
   private Snippet readSnippet(File folder, SnippetType snippetType, SnippetOrigin snippetOrigin)
      throws IOException {
      // Same layout as the transactional reader, but read straight from disk, and with no check
      // that meta.json exists before parsing.
      Snippet snippet = JSON.parseFile(new File(folder, "meta.json"), Snippet.class);
      snippet.id = folder.getName();
      if (new File(folder, "description.md").isFile()) {
         snippet.description = DKUFileUtils.readFileToStringUTF8(new File(folder, "description.md"));
      }
      if (new File(folder, "documentation.md").isFile()) {
         snippet.documentation = DKUFileUtils.readFileToStringUTF8(new File(folder, "documentation.md"));
      }
      File variationsFolder = new File(folder, "variations");
      if (variationsFolder.isDirectory()) {
         for (SnippetVariation snippetVariation: snippet.variations) {
            String fileName = getVariationFileName(snippetVariation, snippetType);

            File variationFile = new File(variationsFolder, fileName);
            if (variationFile.isFile()) {
               snippetVariation.code = DKUFileUtils.readFileToStringUTF8(variationFile);
            }
         }
      }

      snippet.origin = snippetOrigin;
      return snippet;
   }

   @Override @Nullable
   public Snippet getCustomSnippetOrNull(String snippetType, String snippetId) {
      SnippetType type = SnippetType.getSnippetTypeByName(snippetType);
      // An unknown type or a blank id throws here, before the try, so those cases are not turned
      // into null.
      RelFile snippetFolder = userSnippetFolder(type.getName(), snippetId);

      try {
         // Any failure while reading, as well as a missing meta.json, yields null.
         return readSnippet(snippetFolder, type, SnippetOrigin.CUSTOM);
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public List<Snippet> list(String snippetType, AuthCtx user) throws IOException {
      SnippetType type = SnippetType.getSnippetTypeByName(snippetType);
      logger.info("Looking for snippets of type " + snippetType);

      TransactionRef tr = TransactionContext.retrieveRead();

      List<Snippet> list = new ArrayList<>();
      // Custom snippets come before built-ins in the result; built-ins are not filtered by
      // permission.
      readFolderForCustomSnippetsByType(type, user, tr, list);
      readFolderForBuiltinSnippetsByType(type, list);

      return list;
   }

   @Override
   public List<Snippet> listCustomSnippetsByType(SnippetType type, AuthCtx user) throws IOException {
      logger.info("Looking for snippets of type " + type.getName() + " available to " + user.getIdentifier());

      TransactionRef tr = TransactionContext.retrieveRead();

      List<Snippet> list = new ArrayList<>();
      readFolderForCustomSnippetsByType(type, user, tr, list);
      return list;
   }

   @Override
   public List<Snippet> listBuiltinSnippetsByType(SnippetType type) {
      List<Snippet> snippetList = new ArrayList<>();
      readFolderForBuiltinSnippetsByType(type, snippetList);
      return snippetList;
   }

   @Override
   public void delete(String snippetId, String snippetType) throws IOException {
      RWTransactionRef t = TransactionContext.retrieveWrite();
      SnippetType type = SnippetType.getSnippetTypeByName(snippetType);
      // The whole snippet folder is removed, variation and markdown files included.
      t.deleteDirectory(userSnippetFolder(type.getName(), snippetId));
   }

   /**
    * Writes the snippet as the meta.json of its folder, which readSnippet reads back (description,
    * documentation and variation code included).
    */
   @Override
   public void save(Snippet snippet, String snippetType) throws IOException {
      RWTransactionRef t = TransactionContext.retrieveWrite();
      SnippetType type = SnippetType.getSnippetTypeByName(snippetType);
      // Only meta.json is written; the path is built from the type name and snippet.id, and a
      // blank id is rejected.
      t.writeObject(userSnippetFolder(type.getName(), snippet.id).append("meta.json"), snippet);
   }

   @Override
   public Permission getSnippetPermissionForUser(String snippetId, String snippetType, AuthCtx user)
         throws IOException, DKUSecurityException {
      SnippetType type = SnippetType.getSnippetTypeByName(snippetType);

      RelFile snippetFolder = userSnippetFolder(type.getName(), snippetId);
      logger.trace(() -> "Reading snippet " + snippetFolder);

      Snippet snippet = readSnippet(snippetFolder, type, SnippetOrigin.CUSTOM);

      // Null when the folder has no meta.json; read failures propagate to the caller.
      return snippet != null ? getSnippetPermissionForUser(snippet, user) : null;
   }

   static RelFile userSnippetFolder(String lang, String snippetId) {
      // Blank ids are rejected with IllegalArgumentException so paths never end at the type folder
      // itself, for example ("python", "abc") gives code-snippets/python/abc.
      Preconditions.checkArgument(StringUtils.isNotBlank(snippetId), "Snippet id is not specified");
      return new RelFile("code-snippets", lang, snippetId);
   }

   private void readFolderForCustomSnippetsByType(SnippetType type, AuthCtx user, TransactionRef tr, List<Snippet> list)
         throws IOException {
      logger.info("Looking for snippets of type " + type.getName());
      RelFile customSnippetFolders = new RelFile("code-snippets", type.getName());

      logger.trace(() -> "Checking folder " + customSnippetFolders);
      if (tr.isDirectory(customSnippetFolders)) {
         for (RelFile snippetFolder : tr.listFiles(customSnippetFolders)) {
            logger.trace(() -> "Reading snippet " + snippetFolder);
            try {
               Snippet snippet = readSnippet(snippetFolder, type, SnippetOrigin.CUSTOM);

               if (snippet == null) {
                  continue;
               }

               Permission userSnippetPermission = getSnippetPermissionForUser(snippet, user);
               // Only the canViewAndUse flag of the winning permission grants visibility here;
               // admins see every readable snippet regardless of grants.
               boolean userCanViewAndUseSnippet = userSnippetPermission != null && userSnippetPermission.canViewAndUse;

               if (userCanViewAndUseSnippet || user.isAdmin()) {
                  list.add(snippet);
               }
            } catch (Exception e) {
               logger.warn("Failed to read code snippet from " + snippetFolder, e);
            }
         }
      }
   }

   private void readFolderForBuiltinSnippetsByType(SnippetType type, List<Snippet> list) {
      for (String builtinFolderName : type.getAllReadFolders()) {
         File builtInSnippetFolder = DKUApp.getResourceFile("builtin-snippets/" + builtinFolderName);

         logger.trace(() -> "Checking folder " + builtInSnippetFolder);
         if (builtInSnippetFolder.isDirectory()) {
            // File.listFiles returns null on an I/O error, hence the null check before iterating.
            File[] snippetFolderFiles = builtInSnippetFolder.listFiles();
            if (snippetFolderFiles != null) {
               for (File snippetFolder : snippetFolderFiles) {
                  logger.trace(() -> "Reading snippet " + snippetFolder);
                  // Plain files at this level are ignored; each snippet must be its own directory.
                  if (snippetFolder.isDirectory()) {
                     try {
                        list.add(readSnippet(snippetFolder, type, SnippetOrigin.BUILTIN));
                     } catch (Exception e) {
                        logger.warn("Failed to read code sample from " + snippetFolder, e);
                     }
                  }
               }
            }
         }
      }
   }

   static Permission getSnippetPermissionForUser(Snippet snippet, AuthCtx user) throws DKUSecurityException {
      Permission permissionUserMatch = getDominantUserPermission(snippet, user);
      Permission biggestGroupPermission = getDominantGroupPermission(snippet, user);

      // User and group grants go through the same ranking; null only when neither matches.
      return getDominantPermission(permissionUserMatch, biggestGroupPermission);
   }

   static Permission getDominantUserPermission(Snippet snippet, AuthCtx user) {
      Permission dominantPermission = null;

      for (Permission permission : snippet.getPermissions()) {
         // Null grants are skipped; with Objects.equals, a grant without a user matches only a
         // user whose identifier is also null.
         if (permission != null && Objects.equals(permission.user, user.getIdentifier())) {
            dominantPermission = getDominantPermission(dominantPermission, permission);
         }
      }
      return dominantPermission;
   }

   static Permission getDominantGroupPermission(Snippet snippet, AuthCtx user) throws DKUSecurityException {
      // Users without group awareness get no group-based permission at all.
      if (user.isGroupsAware()) {
         Permission dominantPermission = null;

         // The groups are copied into a new set, so adding the pseudo-group leaves the user's own
         // collection untouched.
         Set<String> groups = new HashSet<>(user.getGroups());
         // Grants made to this pseudo-group apply to every groups-aware user.
         groups.add("$$ALL_USERS$$");

         for (Permission permission : snippet.getPermissions()) {
            if (permission != null && groups.contains(permission.group)) {
               dominantPermission = getDominantPermission(dominantPermission, permission);
            }
         }
         return dominantPermission;
      }
      return null;
   }

   /**
    * Picks one whole permission object rather than merging flags: admin outranks update, which
    * outranks view-and-use, and ties go to perm1. For example, perm1 view-only and perm2 with
    * canUpdate gives perm2. Because callers pass the running result as perm1, an earlier grant
    * wins ties.
    */
   static Permission getDominantPermission(Permission perm1, Permission perm2) {
      if (perm1 == null) {
         return perm2;
      }
      if (perm2 == null) {
         return perm1;
      }
      if (perm1.isAdmin) return perm1;
      if (perm2.isAdmin) return perm2;

      if (perm1.canUpdate) return perm1;
      if (perm2.canUpdate) return perm2;

      if (perm1.canViewAndUse) return perm1;
      if (perm2.canViewAndUse) return perm2;

      return perm1;
   }
}
