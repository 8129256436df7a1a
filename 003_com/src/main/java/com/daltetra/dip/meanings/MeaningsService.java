/*
 * Manages user-defined meanings and builds the list of all known meanings. Saves and deletes go to
 * MeaningsDAO. Each one then clears the cache in SharedBasicMeaningsService and queues a
 * MeaningChangedEvent to publish after the transaction. create normalizes and checks the id and
 * then hands off to save, which holds all content validation. listAll merges fixed built-in
 * meanings with the stored user-defined ones into display categories and an id-to-label map. The
 * nested deletion service counts catalog columns that still use a meaning, so a warning can be
 * shown before delete is called.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeaningsService {
    

    @Autowired
    private MeaningsDAO dao;

    @Autowired
    private SharedBasicMeaningsService basicService;

    @Autowired
    private PubSubService pubSub;

    /**
     * Warning codes for meaning operations; getCode returns the constant name, so renaming a
     * constant changes the code that clients receive.
     */
    public enum MeaningCodes implements InfoMessage.MessageCode {
        WARN_MEANING_DELETING_USED_UDM("Meaning is still used", InfoMessage.FixabilityCategory.USER_CONFIG_DATASET);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        MeaningCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * Validates and stores a meaning as an edit of its id; every check throws
     * IllegalArgumentException before anything is written, so the DAO write, cache clear and event
     * happen only once all checks pass. It does not check that the id exists, so create relies on
     * it and also ends up publishing MEANING_EDIT.
     */
    public void save(UserDefinedMeaning meaning) throws IOException {
        if (StringUtils.isBlank(meaning.label))
            throw new IllegalArgumentException("empty label");
        if (meaning.type == null)
            throw new IllegalArgumentException("empty type");
        // Only DECLARATIVE may keep a null mode; every other type defaults to EXACT, which is why
        // an unset mode passes the PATTERN check below.
        if (meaning.normalizationMode == null && meaning.type != UserDefinedMeaning.Type.DECLARATIVE)
            meaning.normalizationMode = StringNormalizationMode.EXACT;

        switch(meaning.type) {
        case VALUES_LIST:
            if (meaning.entries == null)
                throw new IllegalArgumentException("User defined meaning entries should not be null");
            // Entries are keyed on their value field, and if that collapses any of them the map is
            // smaller than the list; e.g. values a, b, a give two keys for three entries and are
            // rejected.
            if (DKUtils.listToMap(meaning.entries, "value").size() < meaning.entries.size())
                throw new IllegalArgumentException("duplicate values");
            break;
        case VALUES_MAPPING:
            if (meaning.mappings == null)
                throw new IllegalArgumentException("User defined meaning mappings should not be null");
            // The same check on the from field, so two mappings from one source value are
            // rejected.
            if (DKUtils.listToMap(meaning.mappings, "from").size() < meaning.mappings.size())
                throw new IllegalArgumentException("duplicate mapping keys");
            break;
        case PATTERN:
            // NORMALIZED is refused for patterns; EXACT and other modes pass.
            if (meaning.normalizationMode == StringNormalizationMode.NORMALIZED)
                throw new IllegalArgumentException("normalized mode is not available for type pattern");
            if (StringUtils.isBlank(meaning.pattern))
                throw new IllegalArgumentException("User defined meaning pattern should not be empty");
            try {
                // Compiled only to prove the syntax; the Pattern object is discarded and the raw
                // string is what gets stored.
                Pattern.compile(meaning.pattern);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("invalid pattern: " + ExceptionUtils.getMessageWithCauses(ex), ex);
            }
            break;
        // DECLARATIVE and any other unlisted type get no content checks here.
        default:
            break;
        }

        // The cache is cleared only after the write, because clearing it before would let a
        // concurrent reload cache the old stored state; the event is deferred until the
        // surrounding transaction ends.
        dao.save(meaning);
        basicService.invalidateCache();
        pubSub.publishAfterTransaction(
                new MeaningChangedEvent(meaning.id, meaning.label, MeaningChangedEvent.MeaningActionType.MEANING_EDIT));
    }

    /**
     * Lower-cases the id first, so a null id fails here and ids made by create are lower case;
     * e.g. My_Meaning becomes my_meaning and passes, while my-meaning is rejected by the pattern
     * below.
     */
    public void create(UserDefinedMeaning meaning) throws IOException {
        meaning.id = meaning.id.toLowerCase();

        if (!Pattern.matches("^[a-z0-9_]+$", meaning.id))
            throw new IllegalArgumentException("id contains illegal characters");
        // Uniqueness is checked by a linear scan that compares the lower-cased id exactly with
        // each stored id.
        for (UserDefinedMeaning udm : listUserDefinedUnsafe()) {
            if (udm.id.equals(meaning.id))
                throw new IllegalArgumentException("id already exists");
        }
        save(meaning);
    }

    /**
     * Deletes without checking whether the meaning is in use;
     * MeaningsDeletionService.prepareDelete is the separate step that warns. Uses the same
     * clear-then-publish order as save, with a null label in the event.
     */
    public void delete(String id) throws IOException {
        dao.delete(id);
        basicService.invalidateCache();
        pubSub.publishAfterTransaction(
                new MeaningChangedEvent(id, null, MeaningChangedEvent.MeaningActionType.MEANING_DELETE));
    }

    /**
     * Clears the shared cache without publishing any event.
     */
    public void invalidateCache() {
        basicService.invalidateCache();
    }

    /**
     * Result of listAll: the categories in display order, the basic built-ins, and a label lookup
     * by id covering both.
     */
    public static class MeaningsList {
        public List<Category> categories = new ArrayList<>();
        public List<ShortMeaningInfo> basic = new ArrayList<>();
        public Map<String, String> labelsMap = new HashMap<>();
    }

    public static class Category {
        public String label;

        Category(String label) {
            this.label = label;
        }

        public List<ShortMeaningInfo> meanings = new ArrayList<>();
    }

    /**
     * type is set only by the user-defined-meaning constructor; built-in entries leave it null.
     */
    public static class ShortMeaningInfo {
        public String id;
        public String label;
        public UserDefinedMeaning.Type type;

        ShortMeaningInfo(String id, String label) {
            this.id = id;
            this.label = label;
        }

        ShortMeaningInfo(UserDefinedMeaning udm) {
            this.id = udm.id;
            this.label = udm.label;
            this.type = udm.type;
        }
    }

    /**
     * Builds a fresh result on each call; only the User-defined category reads storage, and it
     * goes through the DAO rather than the shared cache.
     */
    public MeaningsList listAll() throws IOException {
        MeaningsList ret = new MeaningsList();
        ret.basic.add(new ShortMeaningInfo("Text", "Text"));
        ret.basic.add(new ShortMeaningInfo("DoubleMeaning", "Decimal"));
        ret.basic.add(new ShortMeaningInfo("LongMeaning", "Integer"));
        ret.basic.add(new ShortMeaningInfo("Boolean", "Boolean"));
        ret.basic.add(new ShortMeaningInfo("Date", "Datetime with tz"));
        ret.basic.add(new ShortMeaningInfo("DateOnly", "Date only"));
        ret.basic.add(new ShortMeaningInfo("DatetimeNoTz", "Datetime no tz"));
        ret.basic.add(new ShortMeaningInfo("JSONObjectMeaning", "Object"));
        ret.basic.add(new ShortMeaningInfo("JSONArrayMeaning", "Array"));
        ret.basic.add(new ShortMeaningInfo("FreeText", "Natural lang."));

        Category geo = new Category("Geospatial");
        geo.meanings.addAll(listGeoMeanings());
        ret.categories.add(geo);

        Category web = new Category("Web");
        web.meanings.add(new ShortMeaningInfo("IPAddress", "IP address"));
        web.meanings.add(new ShortMeaningInfo("QueryString", "HTTP Query string"));
        web.meanings.add(new ShortMeaningInfo("URL", "URL"));
        web.meanings.add(new ShortMeaningInfo("UserAgent", "User-Agent"));
        web.meanings.add(new ShortMeaningInfo("Email", "E-mail address"));
        ret.categories.add(web);

        Category other = new Category("Other");
        other.meanings.add(new ShortMeaningInfo("Temperature", "Temperature"));
        other.meanings.add(new ShortMeaningInfo("BagOfWordsMeaning", "Bag of words"));
        other.meanings.add(new ShortMeaningInfo("Gender", "Gender"));
        other.meanings.add(new ShortMeaningInfo("Measure", "Size/Weight"));
        other.meanings.add(new ShortMeaningInfo("CurrencyMeaning", "Currency code"));
        other.meanings.add(new ShortMeaningInfo("CurrencyAmountMeaning", "Money amount"));
        other.meanings.add(new ShortMeaningInfo("DateSource", "Date (unparsed)"));
        other.meanings.add(new ShortMeaningInfo("FrenchDoubleMeaning", "Decimal (comma)"));
        ret.categories.add(other);

        Category udc = new Category("User-defined");
        List<UserDefinedMeaning> userDefinedMeanings = listUserDefinedUnsafe();
        // Sorts case-insensitively by label, falling back to id when the label is null, so alpha
        // sorts before Beta; the list the DAO returned is sorted in place.
        Collections.sort(userDefinedMeanings, new Comparator<UserDefinedMeaning>() {
            @Override
            public int compare(UserDefinedMeaning a, UserDefinedMeaning b) {
                String nameA = a.label == null ? a.id : a.label;
                String nameB = b.label == null ? b.id : b.label;
                return nameA.compareToIgnoreCase(nameB);
            }
        });
        for (UserDefinedMeaning udm : userDefinedMeanings)
            udc.meanings.add(new ShortMeaningInfo(udm));
        ret.categories.add(udc);

        // Categories are mapped first and basic entries last, so if an id appeared in both, the
        // later put wins and the basic label is kept.
        for (Category c : ret.categories) {
            for (ShortMeaningInfo smi : c.meanings) {
                ret.labelsMap.put(smi.id, smi.label);
            }
        }

        for (ShortMeaningInfo smi : ret.basic) {
            ret.labelsMap.put(smi.id, smi.label);
        }

        return ret;
    }

    /**
     * Returns a new fixed-size list on each call; listAll copies it into the Geospatial category
     * with addAll.
     */
    public List<ShortMeaningInfo> listGeoMeanings() {
        return Arrays.asList(
                new ShortMeaningInfo("Latitude", "Latitude"),
                new ShortMeaningInfo("Longitude", "Longitude"),
                new ShortMeaningInfo("GeoPoint", "GeoPoint"),
                new ShortMeaningInfo("GeometryMeaning", "Geometry"),
                new ShortMeaningInfo("CountryMeaning", "Country"),
                new ShortMeaningInfo("USStateMeaning", "US State"));
    }

    /**
     * Reads straight from the DAO on every call, not from the SharedBasicMeaningsService cache.
     */
    public List<UserDefinedMeaning> listUserDefinedUnsafe() throws IOException {
        return dao.listUnsafe();
    }

    /**
     * Linear scan with an exact, case-sensitive id match; an unknown id throws the exception built
     * by ErrorContext.iaef instead of returning null.
     */
    public UserDefinedMeaning getUnsafe(String id) throws IOException {
        for (UserDefinedMeaning meaning : dao.listUnsafe()) {
            if (id.equals(meaning.id))
                return meaning;
        }
        throw ErrorContext.iaef("Unknown meaning: %s", id);
    }

    /**
     * Computes the warnings to show before deleting a meaning; it does not block the deletion
     * itself.
     */
    @Service
    public static class MeaningsDeletionService {
        @Autowired
        private IInternalDataCatalogService catalogService;

        public InfoMessage.InfoMessages prepareDelete(String meaningId) {
            long numColumns = 0;
            try {
                // The catalog is flushed before counting, and the count runs under an internal
                // admin context; any failure is logged and leaves the count at 0, so no warning is
                // produced.
                catalogService.flush();
                numColumns = catalogService.columnsWithMeaning(meaningId, DSSAuthCtx.fakeAdminForTests("dss-internal")).totalHits.value;
            } catch (Exception e) {
                MeaningsService.logger.warn("Could not look for columns with forced meaning '" + meaningId + "' before its deletion.", e);
            }

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Warns only when at least one column uses the meaning, with a plural suffix, e.g. 1
            // gives "1 column." and 3 gives "3 columns.".
            if (numColumns > 0) {
                messages.withWarning(
                        MeaningCodes.WARN_MEANING_DELETING_USED_UDM,
                        "Meaning '" + meaningId + "' is still used by " + numColumns + " column" + (numColumns > 1 ? "s" : "") + ".");
            }
            return messages;
        }
    }

    /**
     * Shared by the outer service and the nested MeaningsDeletionService.
     */
    protected static Logger logger = Logger.getLogger("dku.meanings.service");
}
