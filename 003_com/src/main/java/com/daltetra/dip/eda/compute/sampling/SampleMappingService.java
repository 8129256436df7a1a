/*
 * Keeps a JSON file under the caches/eda directory that maps each object reference to the id of
 * its sample and a last-access time in epoch milliseconds. Each public method is synchronized,
 * reads the whole file into a map, changes it in memory and writes it back, so no map is held
 * between calls. Dropping an entry also invalidates the result and kernel caches for that sample
 * id and asks the sample manager to delete the sample from disk. Purging drops entries whose last
 * access is at least a given number of whole days old.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.eda.compute.caching.ComputeResultCachingService;
import com.daltetra.dip.eda.compute.caching.KernelCachingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException;
import com.daltetra.dss.shadelib.com.google.gson.reflect.TypeToken;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Given an analysis (object ref), this service is responsible for mapping the ID of the sample to use on this analysis.
 */
@Service
public class SampleMappingService {

    @Autowired
    SampleManager sampleManager;
    
    @Autowired
    ComputeResultCachingService resultCachingService;
    
    @Autowired
    KernelCachingService kernelCachingService;
    
    /**
     * Value stored per key: the sample id and the last access time, stamped at construction and
     * refreshed by each lookup in getAssociatedSample.
     */
    public static class MappingValue {
        String sampleId;
        Long lastAccess;
        
        public MappingValue(String sampleId) {
            this.sampleId = sampleId;
            this.lastAccess = new Date().getTime();
        }
    }
    
    /**
     * Works on the map the caller passes in and never saves it, so the caller must call
     * saveSampleMapping afterwards. With a null value or null sample id it only logs and leaves
     * the map unchanged.
     */
    private synchronized void removeSample(Map<TaggableObjectRef,MappingValue> mapping, TaggableObjectRef mp, MappingValue mpv) throws IOException {
        String sampleId = mpv != null ? mpv.sampleId : null;
        if (null == sampleId) {
            logger.warnV("Sample associated to %s not found in usage map", mp.toString());
            return;
        }
        
        // Invalidate cache
        resultCachingService.removeForSampleId(sampleId);
        // Cached results and kernels tied to this sample id are dropped before the entry and the
        // sample files go away.
        kernelCachingService.invalidate(sampleId);
        
        // The entry leaves the map even when the sample is then not found on disk, so a stale id
        // does not stay mapped.
        mapping.remove(mp);
        logger.infoV("Sample associated to %s removed from usage map", mp.toString());
        
        Sample sample = sampleManager.findSample(sampleId);
        if (null == sample) {
            logger.warnV("Sample id %s not found in disk cache", sampleId);
            return;
        }
        
        sampleManager.deleteSample(sample);
        logger.infoV("Sample %s associated to %s removed from disk cache", sampleId, mp.toString());
    }
    
    /**
     * For cleaning a dataset, take all mapping values from the sample mapping, if they are built with the given datasetLoc.
     * It then removes them all
     */
    public synchronized void removeDatasetSamples(AnyLoc datasetLoc) throws IOException {
        // Matches are collected first and removed in a second loop, because removing from a
        // HashMap while iterating its entry set throws ConcurrentModificationException.
        List<Entry<TaggableObjectRef,MappingValue>> toRemove = new ArrayList<>();
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        for (Entry<TaggableObjectRef,MappingValue> entry : mapping.entrySet()) {
            // The dataset location comes from the sample id itself, so no sample is loaded from
            // disk to decide a match.
            AnyLoc curSampleDatasetLoc = Sample.getDatasetLocFromSampleId(entry.getValue().sampleId);
            if (curSampleDatasetLoc.equals(datasetLoc)) {
                toRemove.add(entry);
            }
        }
        for (Entry<TaggableObjectRef,MappingValue> cur : toRemove) {
            removeSample(mapping, cur.getKey(), cur.getValue());
        }
        // The file is rewritten even when no entry matched.
        saveSampleMapping(mapping);
    }
    
    /**
     * Replaces any previous sample for this key. The old one is fully removed, caches and disk
     * files included, before the new id is stored with a fresh access time and the map is saved.
     */
    public synchronized void setAssociatedSample(TaggableObjectRef mp, Sample sample) throws IOException {
        logger.infoV("Associating sample %s to %s", sample.id, mp.toString());
        
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        
        // drop old sample if exists
        MappingValue mpv = mapping.get(mp);
        if (null != mpv) {
            logger.infoV("Sample %s if already associated to %s. Removing it.", mpv.sampleId, mp.toString());
            removeSample(mapping, mp, mpv);
        }
        
        mapping.put(mp, new MappingValue(sample.getId()));
        logger.infoV("Associating sample %s with mapping key %s", sample.id, mp.toString());
        
        saveSampleMapping(mapping);
    }
    
    /**
     * The file is rewritten only when an entry existed for the key.
     */
    public synchronized void removeSample(TaggableObjectRef key) throws IOException {
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        MappingValue mpv = mapping.get(key);
        if (null != mpv) {
            logger.infoV("Removing sample associated to %s.", key.toString());
            removeSample(mapping, key, mpv);
            saveSampleMapping(mapping);
        }
        else {
            logger.infoV("No sample associated to %s. So, not removing it.", key.toString());
        }
    }
    
    /**
     * When an entry exists, its access time is stamped and the map saved, which keeps a sample in
     * use out of reach of purgeSamples. With no entry, a null id is passed on to the sample
     * manager.
     */
    public synchronized Sample getAssociatedSample(TaggableObjectRef mp) throws IOException {
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        MappingValue mpv = mapping.get(mp);
        String sampleId = mpv != null ? mpv.sampleId : null;
        logger.infoV("Sample found with key %s : %s", mp.toString(), sampleId);
        
        if (null != mpv) {
            mpv.lastAccess = new Date().getTime();
            mapping.put(mp, mpv);
            saveSampleMapping(mapping);
        }
        
        return sampleManager.findSample(sampleId);
    }
    
    /**
     * Falls back to a new HashMap when the file is absent, holds invalid JSON or parses to null,
     * so callers can always put into the result.
     */
    private Map<TaggableObjectRef,MappingValue> readSampleMapping() throws IOException {
        File mappingFile = getMappingFile();
        logger.traceV("Reading sample mapping file %s", mappingFile.getAbsolutePath());
        Map<TaggableObjectRef, MappingValue> mapping = null;
        if (mappingFile.isFile()) {
            try {
                mapping = getGson().fromJson(FileUtils.readFileToString(getMappingFile(), "utf8"), mappingTypeToken.getType());
            } catch (JsonSyntaxException e) {
                // A broken file is ignored and treated as absent - it will be rewritten
                logger.errorV(e, "Error reading EDA sample mapping file %s. Ignoring it. It will be overwritten.", mappingFile.getAbsolutePath());
            }
        }

        if (mapping == null) {
            mapping = Maps.newHashMap();
        }
        return mapping;
    }
    
    private void saveSampleMapping(Map<TaggableObjectRef,MappingValue> mapping) throws IOException {
        File mappingFile = getMappingFile();
        logger.traceV("Saving sample mapping file %s", mappingFile.getAbsolutePath());
        // Overwrites the whole file with the pretty-printed map.
        DKUFileUtils.writeFileUTF8(mappingFile, getGson().toJson(mapping));
    }
    
    private File getMappingFile() {
        return ApplicationConfigurator.getFile("caches", "eda", "worksheet-samples.json");
    }
    
    /**
     * Passes the full generic map type to Gson, which could not recover the key and value types at
     * runtime because of erasure.
     */
    private static final TypeToken<Map<TaggableObjectRef,MappingValue>> mappingTypeToken = new TypeToken<Map<TaggableObjectRef,MappingValue>>() {
        /* no-op */
    };
    
    private Gson getGson() {
        // Complex map key serialization is needed because the keys are TaggableObjectRef objects,
        // not strings. Gson then writes the map as an array of key/value pairs instead of using
        // each key's toString.
        return new GsonBuilder().setPrettyPrinting().enableComplexMapKeySerialization().create();
    }
    
    /**
     * Removes from the cache all samples that haven't been accessed for maxLastAccessDays
     */
    public synchronized void purgeSamples(long maxLastAccessDays) throws IOException {
        logger.infoV("Purging EDA samples not accessed for %d days from cache", maxLastAccessDays);
        
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        long now = new Date().getTime();
        boolean modified = false;
        // Iterates over a copy of the entries because removeSample deletes from the map inside the
        // loop.
        for (Entry<TaggableObjectRef,MappingValue> entry : Lists.newArrayList(mapping.entrySet())) {
            String sampleId = entry.getValue().sampleId;
            logger.infoV("Checking sample %s associated to %s with last access time %s", sampleId, entry.getKey(), entry.getValue().lastAccess);
            // Counts whole days by integer division with 86,400,000 ms per day, and the L suffix
            // makes the product long. An entry last touched 36 hours ago gives 129,600,000 /
            // 86,400,000 = 1, so a limit of 1 purges it while 2 keeps it. A limit of 0 purges
            // every entry.
            long days = (now - entry.getValue().lastAccess) / (1000 * 60 * 60 * 24L);
            if (days >= maxLastAccessDays) {
                logger.infoV("Purging sample %s, not accessed for too long.", sampleId);
                removeSample(mapping, entry.getKey(), entry.getValue());
                modified = true;
            }
        }
        if (modified) {
            saveSampleMapping(mapping);
        }
        else {
            logger.info("No sample purged.");
        }
    }
    
    /**
     * Debug method to simulate long unaccess to samples to test purge strategy.
     */
    public synchronized void setLastAccessesToEpoch() throws IOException {
        logger.infoV("Using debug method to set lastAccess date of all samples to 0");
        Map<TaggableObjectRef,MappingValue> mapping = readSampleMapping();
        for (Entry<TaggableObjectRef,MappingValue> entry : mapping.entrySet()) {
            // An access time of 0 puts each entry decades in the past, so the next purge with any
            // realistic day limit removes all of them.
            entry.getValue().lastAccess = 0L;
        }
        saveSampleMapping(mapping);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.eda.samples");
}
