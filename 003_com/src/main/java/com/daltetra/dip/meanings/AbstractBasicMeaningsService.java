/*
 * Builds meaning detectors from two sources: user-defined meanings (UDMs) supplied by the subclass
 * through getUDMs, and built-in detector classes in the shaker types package, looked up by name
 * through reflection. A UDM with a given id takes precedence over a built-in class of the same
 * name. buildDetectableDetectors assembles the full auto-detection list, built-ins first and then
 * detectable UDMs, while buildUDMDetector maps each UDM type to its detector class.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.types.BagOfWordsMeaning;
import com.daltetra.dip.shaker.types.CountryMeaning;
import com.daltetra.dip.shaker.types.CurrencyAmountMeaning;
import com.daltetra.dip.shaker.types.CurrencyMeaning;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DateSource;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.DeclarativeUDMDetector;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.Email;
import com.daltetra.dip.shaker.types.FreeText;
import com.daltetra.dip.shaker.types.FrenchDoubleMeaning;
import com.daltetra.dip.shaker.types.Gender;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.shaker.types.IPAddress;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.shaker.types.JSONObjectMeaning;
import com.daltetra.dip.shaker.types.Latitude;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.shaker.types.Longitude;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.shaker.types.Measure;
import com.daltetra.dip.shaker.types.PatternUDMDetector;
import com.daltetra.dip.shaker.types.QueryString;
import com.daltetra.dip.shaker.types.Temperature;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.shaker.types.URL;
import com.daltetra.dip.shaker.types.USStateMeaning;
import com.daltetra.dip.shaker.types.UserAgent;
import com.daltetra.dip.shaker.types.ValueListUDMDetector;
import com.daltetra.dip.shaker.types.ValueMappingUDMDetector;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBasicMeaningsService implements IBasicMeaningsService {

	/**
	 * Returns null when no UDM has this id; an IOException from getUDMs propagates.
	 */
	public UserDefinedMeaning getUDM(String id) throws IOException {
		return (UserDefinedMeaning) getUDMs().get(id);
	}

	/**
	 * getUDMs is queried twice, once to test and once to fetch. Any failure of the reflective path
	 * yields a Text detector named after the meaning. Such failures include a missing class, a
	 * missing no-argument constructor, or a class that is not a MeaningDetector. So this never
	 * returns null for a non-UDM id.
	 */
	public synchronized MeaningDetector buildSingleDetector(String meaning) throws IOException {
		if (getUDMs().containsKey(meaning)) {
			return buildUDMDetector((UserDefinedMeaning) getUDMs().get(meaning));
		} else {
			try {
				// For example "Email" resolves to com.daltetra.dip.shaker.types.Email.
				String dataTypeName = "com.daltetra.dip.shaker.types." + meaning;
				return (MeaningDetector) Class.forName(dataTypeName).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				logger.warn("Unknown meaning: '" + meaning + "'. Falling back to Text.", e);
				return new Text(meaning);
			}
		}
	}

	/**
	 * Unlike buildSingleDetector, this is not synchronized and does not fall back. A failure to
	 * read UDMs answers false without trying built-ins, and a built-in counts only if its class
	 * can be instantiated, which runs its constructor.
	 */
	public boolean hasDetector(String meaning) {
		try {
			if (getUDM(meaning) != null) {
				return true;
			}
		} catch (IOException e) {
			logger.warn("Failed to get UDMs", e);
			return false;
		}

		try {
			String dataTypeName = "com.daltetra.dip.shaker.types." + meaning;
			Class.forName(dataTypeName).getDeclaredConstructor().newInstance();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a fresh list on each call. Built-ins come first in a fixed order, with
	 * GeometryMeaning included only when BuiltinsLoader.geoToolsAvailable() is true. UDMs whose
	 * detectable flag is set follow, in getUDMs iteration order.
	 */
	public synchronized List<MeaningDetector> buildDetectableDetectors() throws IOException {
		List<MeaningDetector> builtinDetectors = new ArrayList<MeaningDetector>();

		builtinDetectors.add(new DoubleMeaning());
		builtinDetectors.add(new LongMeaning());
		builtinDetectors.add(new FrenchDoubleMeaning());
		builtinDetectors.add(new Temperature());
		builtinDetectors.add(new Date());
		builtinDetectors.add(new DateOnly());
		builtinDetectors.add(new DatetimeNoTz());
		builtinDetectors.add(new DateSource());
		builtinDetectors.add(new Latitude());
		builtinDetectors.add(new Longitude());
		builtinDetectors.add(new IPAddress());
		builtinDetectors.add(new QueryString());
		builtinDetectors.add(new URL());

		builtinDetectors.add(new JSONObjectMeaning());
		builtinDetectors.add(new JSONArrayMeaning());

		builtinDetectors.add(new BagOfWordsMeaning());
		builtinDetectors.add(new GeoPoint());
		builtinDetectors.add(new UserAgent());
		builtinDetectors.add(new com.daltetra.dip.shaker.types.Boolean());
		builtinDetectors.add(new Email());
		builtinDetectors.add(new FreeText());
		builtinDetectors.add(new Gender());
		builtinDetectors.add(new Measure());
		
		if (BuiltinsLoader.geoToolsAvailable()) {
			builtinDetectors.add(new GeometryMeaning());
		}

		builtinDetectors.add(new CountryMeaning());
		builtinDetectors.add(new USStateMeaning());

		builtinDetectors.add(new CurrencyMeaning());
		builtinDetectors.add(new CurrencyAmountMeaning());

		for (UserDefinedMeaning udm : getUDMs().values()) {
			if (udm.detectable) {
				builtinDetectors.add(buildUDMDetector(udm));
			}
		}

		return builtinDetectors;
	}

	/**
	 * Each call returns a new detector wrapping the UDM. A type without a case here throws the
	 * exception from ErrorContext.iae, and a null type throws NullPointerException from the
	 * switch.
	 */
	protected MeaningDetector buildUDMDetector(UserDefinedMeaning udm) {
		switch (udm.type) {
		case DECLARATIVE:
			return new DeclarativeUDMDetector(udm);
		case VALUES_LIST:
			return new ValueListUDMDetector(udm);
		case VALUES_MAPPING:
			return new ValueMappingUDMDetector(udm);
		case PATTERN:
			return new PatternUDMDetector(udm);
		default:
			throw ErrorContext.iae("No detector implemented for UDM type: " + udm.type.toString());
		}
	}

	
	/**
	 * Protected and static, so every subclass logs under this one logger name.
	 */
	protected static DKULogger logger = DKULogger.getLogger("dku.meanings.service");
}
