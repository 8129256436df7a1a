/*
 * Guesses a time-based partitioning scheme for a filesystem dataset by testing its file paths
 * against an ordered list of date layouts. It returns a scheme for the first layout that a strict
 * majority of the paths match. The dataset entry point lists files through the dataset's
 * filesystem handler and passes them to the path-based detector. A missing directory, or no layout
 * reaching the majority, yields null.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility to detect partitioning scheme from path of files
 */
public class FilePartitioningDetector {

    static boolean validates(String pattern, List<FSPath> paths) {
        // This is a strict majority: with 5 paths, 5/2 is 2, so at least 3 must match. An empty
        // list never validates, because 0 > 0 is false.
        return countOKPaths(Pattern.compile(pattern), paths) > paths.size() / 2;
    }

    static int countOKPaths(Pattern pattern, List<FSPath> paths) {
        int okPaths = 0;
        for (FSPath p : paths) {
            // matches() must cover the whole path, which is why every layout ends with "/.*" to
            // absorb the rest of the path.
            if (pattern.matcher(p.path()).matches())
                okPaths++;
        }
        return okPaths;
    }

    static PartitioningScheme timeScheme(String pattern, String dimensionName, TimeDimension.Period period) {
        PartitioningScheme scheme = new PartitioningScheme()
                .withFilePathPattern(pattern)
                .addDimension(new TimeDimension(
                        dimensionName,
                        period
                ));
        return scheme;
    }

    public static PartitioningScheme autodetect(AuthCtx authCtx, Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException{
        if(!DatasetInspector.isFS(dataset)) {
            throw ErrorContext.iaef("Can't autodetect partitioning on dataset %s, invalid type %s", dataset.getName(), dataset.getType());
        }
        List<FSPath> paths;
        // The cast relies on the isFS check above. Try-with-resources closes the handler on both
        // the empty-dataset return and the normal return.
        try(AbstractFSDatasetHandler handler = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)){
            try{
                paths = handler.enumerateFilesystem();
            }catch(FileNotFoundException e){
                logger.info("Trying to detext partitioning on an empty dataset", e);
                // Returning null here gives callers the same result as a dataset whose paths match
                // no layout.
                return null;
            }
            return autodetect(paths);
        }
    }

    public static PartitioningScheme autodetect(List<FSPath> paths) {

        Pattern fieldEqualsYYYYMMDD = Pattern.compile("/([A-z0-9]*)=[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}/.*");

        int okPaths = 0; String field = null;
        for (FSPath p : paths) {
            Matcher m = fieldEqualsYYYYMMDD.matcher(p.path());
            if (m.matches()) {
                okPaths++;
                // field holds the name from the last matching path, so paths that use different
                // names give a scheme built on the last one seen.
                field = m.group(1);
            }
        }
        if (okPaths > paths.size() / 2) {
            // For example, "/day=2020-01-05/a.csv" captures "day" and yields the pattern
            // "/day=%Y-%M-%D/.*".
            return timeScheme("/"+field+"=%Y-%M-%D/.*", field, TimeDimension.Period.DAY);
        }

        if (validates("/[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}/.*", paths))
            return timeScheme("/%Y-%M-%D/.*", "day", TimeDimension.Period.DAY);
        if (validates("/[0-9]{4}-[0-9]{1,2}/.*", paths))
            return timeScheme("/%Y-%M/.*", "month", TimeDimension.Period.MONTH);
        // A path such as "/2020/01/05/f" also matches the year/month layout below, because ".*"
        // absorbs "05/f". This day check must therefore stay before that layout.
        if (validates("/[0-9]{4}/[0-9]{1,2}/[0-9]{1,2}/.*", paths))
            return timeScheme("/%Y/%M/%D/.*", "day", TimeDimension.Period.DAY);
        if (validates("/[0-9]{4}/[0-9]{1,2}/.*", paths))
            return timeScheme("/%Y/%M/.*", "month", TimeDimension.Period.MONTH);
        if (validates("/[0-9]{4}[0-9]{2}[0-9]{2}/.*", paths))
            return timeScheme("/%Y%M%D/.*", "day", TimeDimension.Period.DAY);
        if (validates("/[0-9]{4}[0-9]{2}/.*", paths))
            return timeScheme("/%Y%M/.*", "month", TimeDimension.Period.MONTH);

        return null;
    }

    private static Logger logger = Logger.getLogger("dip.partitioning.detection");
}
