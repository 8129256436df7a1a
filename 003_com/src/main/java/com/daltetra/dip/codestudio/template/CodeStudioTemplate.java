/*
 * Models a code studio template as stored JSON: identity, display text, group permissions,
 * container configuration choices, code env settings and type-specific params. registerAdapter
 * installs a Gson deserializer that reads each key by name. Keys that are absent or null leave the
 * field defaults in place. Params are decoded with the class registered in CodeStudioRegistry for
 * the template's type. ListItem is a summary view built from a template, and makeParamsHash
 * fingerprints the params.
 */
package com.daltetra.dip.codestudio.template;

import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CodeStudioTemplate {

    @JSON.FileTransient
    public String id;

    public String type;
    public String label;
    
    public static class CodeStudioTemplateType {
        public String type;
        public String label;
        public String description;
    }

    /**
     * Per-group flags for using and updating the template; the copy constructor copies all three
     * fields.
     */
    public static class PermissionItem {
        public String group;
        public boolean use;
        public boolean update;

        public PermissionItem() {
        }

        public PermissionItem(PermissionItem key) {
            this.group = key.group;
            this.update = key.update;
            this.use = key.use;
        }

        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }
    }

    /**
     * Summary built from a template. The tags list is the template's own list, not a copy, so
     * changes to one show in the other.
     */
    public static class ListItem {
        public String type;
        public final String id;
        public final String label;
        public final String owner;
        public final List<String> tags;
        public String shortDesc;
        public String icon;

        /**
         * These audit, description and build fields are not set by the constructor; they stay
         * null, zero or an empty list unless a caller assigns them.
         */
        public PublicUser lastModifiedBy;
        public long lastModifiedOn;
        public PublicUser createdBy;
        public long createdOn;

        public CodeStudioTemplateType desc;

        public long lastBuilt;
        public List<String> buildFor = Lists.newArrayList();
        public String defaultConf;





        public ListItem(CodeStudioTemplate object) { 
            this.type = object.type;
            this.id = object.id;
            this.owner = object.owner;
            // getLabel turns null into "", and defaultIfBlank then maps empty or whitespace-only
            // labels to "Untitled".
            this.label = StringUtils.defaultIfBlank(object.getLabel(), "Untitled");
            this.tags = object.tags;
            this.shortDesc = object.shortDesc;
            this.icon = object.icon;

        }





    }

    /**
     * Items plus two counters that the code shown here never sets; callers fill them.
     */
    public static class FilteredListItems {
        public List<ListItem> items = new ArrayList<>();
        public int filteredOut;
        public int notAccessible;
    }

    public List<String> tags = Lists.newArrayList();

    public VersionTag versionTag;
    public VersionTag creationTag;

    public String description;
    public String shortDesc;
    public String icon;
    public boolean isEditor;

    public boolean reattachOnRestart;

    public String owner;

    /**
     * Non-null defaults matter because the deserializer keeps them when the key is absent or JSON
     * null.
     */
    public PermissionItem defaultPermission = new PermissionItem();
    public List<PermissionItem> permissions = new ArrayList<>();

    public String defaultContainerConf;
    /**
     * Defaults to true, and stays true after deserialization unless the JSON sets it explicitly.
     */
    public boolean allowContainerConfOverride = true;

    public boolean allContainerConfs = false;
    public List<String> containerConfs = new ArrayList<>();


    public boolean inheritGlobalCodeEnvsExtraSettings = true;
    public GeneralSettingsDAO.GlobalCodeEnvsExtraSettings codeEnvsExtraSettings = new GeneralSettingsDAO.GlobalCodeEnvsExtraSettings();



    /**
     * Concrete class depends on type; stays null when no params could be decoded.
     */
    public CodeStudioTemplateParams params;

    private static Logger logger = Logger.getLogger("dip." + "codestudio.template");

    public CodeStudioTemplate() {}

    /**
     * Copies only the identity, display, tag, version and params fields. Permissions, container
     * settings and code env settings fall back to field defaults. A null label becomes "".
     * Lists.newArrayList throws NullPointerException if base.tags is null.
     */
    public CodeStudioTemplate(CodeStudioTemplate base) {
        this.id = base.id;
        this.type = base.type;
        this.label = base.getLabel();
        this.shortDesc = base.shortDesc;
        this.description = base.description;
        this.icon = base.icon;
        this.isEditor = base.isEditor;
        this.reattachOnRestart = base.reattachOnRestart;

        this.owner = base.owner;
        this.tags = Lists.newArrayList(base.tags);
        this.creationTag = JSON.deepCopy(base.creationTag);
        this.versionTag = JSON.deepCopy(base.versionTag);
        this.params = JSON.deepCopy(base.params);
    }

    /**
     * Never returns null.
     */
    public String getLabel() {
        return label != null ? label : "";
    }

    /**
     * With null params, returns a fresh instance from the no-arg constructor without storing it in
     * params. Otherwise it casts, and throws ClassCastException if params is another class. A
     * reflection failure is logged and yields null.
     */
    @SuppressWarnings("unchecked")
    public <T extends CodeStudioTemplateParams> T getParamsAs(Class<T> clazz) {
        try {
            return params == null ? clazz.getDeclaredConstructor().newInstance() : clazz.cast(params);
        } catch (ReflectiveOperationException e) {
            logger.warn("Unable to create empty params object", e);
            return null;
        }
    }

    /**
     * Must be registered before templates are deserialized. Every field is read by key name, so
     * the order of keys in the JSON does not matter.
     */
    public static void registerAdapter() {
        JSON.registerAdapter(CodeStudioTemplate.class,
                (JsonDeserializer<CodeStudioTemplate>) (json, type, ctx) -> {
                    JsonObject jsonObj = json.getAsJsonObject();
                    CodeStudioTemplate codeStudioTemplate = new CodeStudioTemplate();

                    JsonElement jsonId = jsonObj.get("id");
                    if (jsonId != null && !jsonId.isJsonNull()) {
                        codeStudioTemplate.id = jsonId.getAsString();
                    }

                    JsonElement jsonLabel = jsonObj.get("label");
                    if (jsonLabel != null && !jsonLabel.isJsonNull()) {
                        codeStudioTemplate.label = jsonLabel.getAsString();
                    }

                    JsonElement jsonType = jsonObj.get("type");
                    if (jsonType != null && !jsonType.isJsonNull()) {
                        codeStudioTemplate.type = jsonType.getAsString();
                    }

                    JsonElement jsonOwner = jsonObj.get("owner");
                    if (jsonOwner != null && !jsonOwner.isJsonNull()) {
                        codeStudioTemplate.owner = jsonOwner.getAsString();
                    }

                    JsonElement jsonDefaultPermission = jsonObj.get("defaultPermission");
                    if (jsonDefaultPermission != null && !jsonDefaultPermission.isJsonNull()) {
                        // Nested objects go through the context, so any adapters registered for
                        // those classes apply.
                        codeStudioTemplate.defaultPermission = ctx.<PermissionItem>deserialize(jsonDefaultPermission, PermissionItem.class);
                    }

                    JsonElement jsonPermissions = jsonObj.get("permissions");
                    if (jsonPermissions != null && !jsonPermissions.isJsonNull()) {
                        codeStudioTemplate.permissions = ctx.<List<PermissionItem>>deserialize(jsonPermissions, new TypeToken<List<PermissionItem>>() {
                        }.getType());
                    }

                    JsonElement jsonDescription = jsonObj.get("description");
                    if (jsonDescription != null && !jsonDescription.isJsonNull()) {
                        codeStudioTemplate.description = jsonDescription.getAsString();
                    }

                    JsonElement jsonShortDesc = jsonObj.get("shortDesc");
                    if (jsonShortDesc != null && !jsonShortDesc.isJsonNull()) {
                        codeStudioTemplate.shortDesc = jsonShortDesc.getAsString();
                    }

                    JsonElement jsonIcon = jsonObj.get("icon");
                    if (jsonIcon != null && !jsonIcon.isJsonNull()) {
                        codeStudioTemplate.icon = jsonIcon.getAsString();
                    }

                    JsonElement jsonIsEditor = jsonObj.get("isEditor");
                    if (jsonIsEditor != null && !jsonIsEditor.isJsonNull()) {
                        codeStudioTemplate.isEditor = jsonIsEditor.getAsBoolean();
                    }

                    JsonElement jsonReattachOnRestart = jsonObj.get("reattachOnRestart");
                    if (jsonReattachOnRestart != null && !jsonReattachOnRestart.isJsonNull()) {
                        codeStudioTemplate.reattachOnRestart = jsonReattachOnRestart.getAsBoolean();
                    }

                    JsonElement jsonTags = jsonObj.get("tags");
                    if (jsonTags != null && !jsonTags.isJsonNull()) {
                        codeStudioTemplate.tags = ctx.<List<String>>deserialize(jsonTags, new TypeToken<List<String>>() {
                        }.getType());
                    }


                    JsonElement jsonCreationTag = jsonObj.get("creationTag");
                    if (jsonCreationTag != null && !jsonCreationTag.isJsonNull()) {
                        codeStudioTemplate.creationTag = ctx.<VersionTag>deserialize(jsonCreationTag, VersionTag.class);
                    }

                    JsonElement jsonVersionTag = jsonObj.get("versionTag");
                    if (jsonVersionTag != null && !jsonVersionTag.isJsonNull()) {
                        codeStudioTemplate.versionTag = ctx.<VersionTag>deserialize(jsonVersionTag, VersionTag.class);
                    }

                    JsonElement jsonAllContainerConfs = jsonObj.get("allContainerConfs");
                    if (jsonAllContainerConfs != null && !jsonAllContainerConfs.isJsonNull()) {
                        codeStudioTemplate.allContainerConfs = jsonAllContainerConfs.getAsBoolean();
                    }

                    JsonElement jsonContainerConfs = jsonObj.get("containerConfs");
                    if (jsonContainerConfs != null && !jsonContainerConfs.isJsonNull()) {
                        codeStudioTemplate.containerConfs = ctx.<List<String>>deserialize(jsonContainerConfs, new TypeToken<List<String>>() {
                        }.getType());
                    }

                    JsonElement jsonAllowContainerConfOverride = jsonObj.get("allowContainerConfOverride");
                    if (jsonAllowContainerConfOverride != null && !jsonAllowContainerConfOverride.isJsonNull()) {
                        codeStudioTemplate.allowContainerConfOverride = jsonAllowContainerConfOverride.getAsBoolean();
                    }

                    JsonElement jsonDefaultContainerConf = jsonObj.get("defaultContainerConf");
                    if (jsonDefaultContainerConf != null && !jsonDefaultContainerConf.isJsonNull()) {
                        codeStudioTemplate.defaultContainerConf = jsonDefaultContainerConf.getAsString();
                    }

                    JsonElement jsonInheritGlobalCodeEnvsExtraSettings = jsonObj.get("inheritGlobalCodeEnvsExtraSettings");
                    if (jsonInheritGlobalCodeEnvsExtraSettings != null && !jsonInheritGlobalCodeEnvsExtraSettings.isJsonNull()) {
                        codeStudioTemplate.inheritGlobalCodeEnvsExtraSettings = jsonInheritGlobalCodeEnvsExtraSettings.getAsBoolean();
                    }

                    JsonElement jsonCodeEnvsExtraSettings = jsonObj.get("codeEnvsExtraSettings");
                    if (jsonCodeEnvsExtraSettings != null && !jsonCodeEnvsExtraSettings.isJsonNull()) {
                        codeStudioTemplate.codeEnvsExtraSettings = ctx.<GeneralSettingsDAO.GlobalCodeEnvsExtraSettings>deserialize(jsonCodeEnvsExtraSettings, GeneralSettingsDAO.GlobalCodeEnvsExtraSettings.class);
                    }




                    JsonElement jsonParams = jsonObj.get("params");
                    // Params are decoded only when type is known, since type picks the class. With
                    // no type, or a type the registry lacks, params stays null, and getParamsAs
                    // then hands out an empty instance.
                    if(jsonParams != null && !jsonParams.isJsonNull() && codeStudioTemplate.type != null) {

                        if(CodeStudioRegistry.hasMeta(codeStudioTemplate.type)) {

                            codeStudioTemplate.params = ctx.deserialize(jsonParams, CodeStudioRegistry.getMeta(codeStudioTemplate.type).templateParamsClass());
                        } else {
                            logger.error("Can't deserialize params for type " + codeStudioTemplate.type);
                        }
                    }

                    return codeStudioTemplate;
                });
    }

    /**
     * MD5 hex of the params' JSON form; two templates whose params serialize identically get the
     * same 32-character hash, and null params hash the empty string.
     */
    public String makeParamsHash() {
        return DigestUtils.md5Hex(params == null ? "" : JSON.json(params));
    }


}
