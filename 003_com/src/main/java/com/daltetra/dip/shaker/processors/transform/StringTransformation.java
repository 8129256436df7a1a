package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.shaker.text.StringNormalizer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

/**
 * value must be non-null, because most constants call methods on it directly.
 */
public enum StringTransformation {
	TO_UPPER {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) {
			return value.toUpperCase();
		}
	},
	TO_LOWER {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) {
			return value.toLowerCase();
		}
	},
	URL_ENCODE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// URLEncoder uses form encoding, so a space becomes "+".
			return URLEncoder.encode(value,"utf8");
		}
	},
	URL_DECODE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			return URLDecoder.decode(value,"utf8");
		}
	},
	XML_ESCAPE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			return StringEscapeUtils.escapeXml(value);
		}
	},
	XML_UNESCAPE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// A value without "&" holds no entity and is returned unchanged.
			if(value.contains("&")){
				return StringEscapeUtils.unescapeXml(value);
			} else {
				return value;
			}
		}
	},
	UNICODE_ENCODE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// This first pass returns all-ASCII values as they are, with no copy.
			boolean work = false;
			for(int i=0;i<value.length();i++){
				if(value.charAt(i)>127){
					work = true;
					break;
				}
			}
			if(work){
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<value.length();i++){
					if(value.charAt(i)>127){
						sb.append("\\u");
						sb.append(String.format("%04x", (int)value.charAt(i)));
					} else {
						sb.append(value.charAt(i));
					}
				}
				return sb.toString();
			} else {
				return value;
			}
		}
	},
	UNICODE_DECODE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			if(value.contains("\\u")){
				Matcher m = unicodePattern.matcher(value);
				StringBuilder sb = new StringBuilder();
				int prevStart = 0;
				while(m.find()){
					sb.append(value.substring(prevStart, m.start()));
					String mv = m.group(1);
					if(mv.length()>0){
						int lv = Integer.valueOf(mv,16);
						sb.append((char)lv);
					}
					prevStart = m.end();
				}
				sb.append(value.substring(prevStart,value.length()));
				return sb.toString();
			} else {
				return value;
			}
		}
	},
	TRIM {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			return value.trim();
		}
	},
	CAPITALIZE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// Empty strings return early because substring(0, 1) would throw on them.
			if (value.isEmpty())
				return value;
			// Everything after the first character is lower-cased, e.g. "hELLO wORLD" becomes
			// "Hello world".
			String lowercased = value.toLowerCase();
			return lowercased.substring(0, 1).toUpperCase() + lowercased.substring(1);
		}
	},
	CAPITALIZE_FULLY {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			return WordUtils.capitalizeFully(value, null);
		}
	},
	NORMALIZE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			return StringNormalizer.normalize(value).toUpperCase().toLowerCase();
		}
	},
	TRUNCATE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// truncate_limit must be set and non-negative. Shorter values stay whole, e.g. a limit
			// of 5 on "abc" gives "abc".
			return value.substring(0, Math.min(parameter.truncate_limit.intValue(), value.length()));
		}
	};

	/**
	 * The 8-digit branch is tried first, so an escape followed by eight hex characters is read as
	 * a single code.
	 */
	final Pattern unicodePattern = Pattern.compile("\\\\u([a-fA-F0-9]{8}|[a-fA-F0-9]{4})");
	
	public abstract String transform(String value,StringTransformer.Parameter parameter) throws Exception;
}
