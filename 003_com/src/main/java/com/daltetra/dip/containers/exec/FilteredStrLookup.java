package com.daltetra.dip.containers.exec;

import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.yaml.snakeyaml.Yaml;

/** A string lookup that will perform default filtering. */
public class FilteredStrLookup extends StrLookup {
	
	/** The interface for a filter */
    public interface StrLookupFilter {
    	public String getName();
		public JsonElement apply(JsonElement value, String filt) throws IOException;
    } 
    
    /** A filter that convert a list of {key,value} to a map */
    public static class KeyValueToMapFilter implements StrLookupFilter {
        @Override
        public String getName() {
            return "kv2map";
        }

        public JsonElement apply(JsonElement value, String filt) throws IOException {
            // A missing value passes through, so the lookup still renders "".
            if (value == null || value.isJsonNull()) {
                return value;
            }

            if (!value.isJsonArray()) {
                throw new IllegalArgumentException("Expecting a list of key-values");
            }

            JsonArray array = value.getAsJsonArray();
            JsonObject map = new JsonObject();

            for (JsonElement elem : array) {
                if (!elem.isJsonObject()) {
                    throw new IllegalArgumentException("Expecting a list of objects");
                }

                JsonObject elemObj = elem.getAsJsonObject();

                // "from" is checked first, so an element holding both shapes uses from/to. A
                // missing "to" or "value" is stored as JSON null.
                if (elemObj.has("from")) {
                    map.add(elemObj.get("from").getAsString(), elemObj.get("to"));
                } else if (elemObj.has("key")) {
                    map.add(elemObj.get("key").getAsString(), elemObj.get("value"));
                } else {
                    throw new IllegalArgumentException("Expecting a list of {from,to} or {key/value}");
                }
            }

            return map;
        }

    }

    /** A filter that indent (pad) a group of text */  
    public static class PadderFilter implements StrLookupFilter {
    	public String getName() {
    		return "pad";
    	}

		public JsonElement apply(JsonElement value, String filt) throws IOException {
			if (StringUtils.isBlank(filt)) {
				throw new IllegalArgumentException("padding not specified");
			}
			int paddingLength = 0;
			try {
				paddingLength = Integer.parseInt(filt.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid padding", e);
			}
			String unpadded = value == null || value.isJsonNull() ? "" : value.getAsString();
			char[] paddingChars = new char[paddingLength];
			Arrays.fill(paddingChars, ' ');
			String padding = new String(paddingChars);
			// Each line gets the prefix, e.g. "a\nb" with "pad:2" gives "  a\n  b". split drops
			// trailing empty lines, and a null value yields only the padding.
			return new JsonPrimitive(padding + Joiner.on("\n" + padding).join(unpadded.split("\n")));
		}
    }
    
    /** A filter that yamlify a group of text */
    public static class YamlifierFilter implements StrLookupFilter {
    	public String getName() {
    		return "yaml";
    	}

		public JsonElement apply(JsonElement value, String filt) throws IOException {
			String yaml = new Yaml().dump(JSON.toJavaLongPreserving(value));
			// Trimming drops the dump's trailing newline so the text can be embedded inline or
			// piped into pad.
			return new JsonPrimitive(yaml.trim());
		}
    }
    
    private List<JsonObject> sources = Lists.newArrayList();
    private Map<String, StrLookupFilter> filters = Maps.newHashMap();
    
	/** Lookups from values and multiple-filters.
	 * The first part of the key is looked up in the sources, the following parts, separated by '|',
	 * are filters applied in turn, with optional parameters after ':'.
	 * For instance when fed with {"x":"y"} it will apply as follow:
	 * - "x" -> "y"
	 * - "x | pad:2" -> "  y"
	 */
	public String lookup(String key) {
		if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Empty substitution");
        }
		
		JsonElement value = null;
		boolean first = true;
		// Every '|' splits the key, so neither a source key nor a filter parameter can contain
		// one. The first part names the value to look up; each later part is a filter applied to
		// the previous result, left to right.
		for (String part: key.split("\\|")) {
			part = part.trim();
			if (first) {
				first = false;
				// Sources are searched in the order they were added, and the first one holding the
				// name wins. A name found nowhere leaves the value null, and filters receive that
				// null as is.
				for (JsonObject source: sources) {
					if (source.has(part)) {
						value = source.get(part);
						break;
					}
				}
			} else {
				int colonPos = part.indexOf(':');
				// Without ':' the parameters are null, which pad rejects.
				final String parameters = colonPos < 0 ? null : part.substring(colonPos + 1).trim();
				final String name = colonPos < 0 ? part : part.substring(0, colonPos).trim();
				
				if (!filters.containsKey(name)) {
					throw new IllegalArgumentException("Unknown filter " + name);
				}
				
				try {
					value = filters.get(name).apply(value, parameters);
				} catch (IOException e) {
					throw new IllegalArgumentException("Filter " + name + " failed to apply: " + ExceptionUtils.getMessageWithCauses(e));
				}
			}
		}

		// A missing value renders as "". A JSON object left unfiltered makes getAsString throw, so
		// object results must end with a text filter such as yaml.
		return value == null ? "" : value.getAsString(); 
	}

	/** Adds the data available for value substitution. Data can be added incrementally but not reseted.
	 * @param sources the json object to query.
	 */
	public FilteredStrLookup withValues(JsonObject... sources) {
		this.sources.addAll(Lists.newArrayList(sources));
		return this;
	}

	/** Adds the filters available for the formatter.
	 * @param filters the filters to add.
	 */
	public FilteredStrLookup withFilters(StrLookupFilter... filters) {
		for (StrLookupFilter filter: filters) {
			// Filters are keyed by name; a later filter with the same name replaces the earlier
			// one.
			this.filters.put(filter.getName(), filter);
		}
		return this;
	}

}
