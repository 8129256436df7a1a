package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.shaker.text.StringNormalizer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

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
			// URLEncoder uses form encoding, so a space becomes '+'; the charset is looked up by
			// name at run time, which is why the method declares checked exceptions.
			return URLEncoder.encode(value,"utf8");
		}
	},
	URL_DECODE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// Turns '+' back into a space; a '%' not followed by two hex digits makes URLDecoder
			// throw IllegalArgumentException.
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
			// Every XML entity starts with '&', so input without one is returned unchanged and the
			// library call is skipped.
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
			// A first pass looks for any character above 127, so pure-ASCII input is returned as
			// the same instance without building a copy.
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
						if(mv.length()==8 && Long.parseLong(mv,16)>Character.MAX_CODE_POINT){
							sb.append((char)Integer.parseInt(mv.substring(0,4),16));
							sb.append(mv.substring(4));
						} else {
							int lv = Integer.valueOf(mv,16);
							sb.appendCodePoint(lv);
						}
					}
					// Text between matches is copied as is, and the tail after the last match is
					// appended once the loop ends.
					prevStart = m.end();
				}
				sb.append(value.substring(prevStart,value.length()));
				return sb.toString();
			} else {
				return value;
			}
		}
	},
	UNICODE_DECODE_4_DIGITS_ONLY {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			if(value.contains("\\u")){
				Matcher m = unicode4DigitsPattern.matcher(value);
				StringBuilder sb = new StringBuilder();
				int prevStart = 0;
				while(m.find()){
					sb.append(value.substring(prevStart, m.start()));
					// Exactly four digits are cast to one char, so an escaped surrogate pair
					// rebuilds its character, and a longer hex run leaves the extra digits
					// literal.
					sb.append((char)Integer.parseInt(m.group(1),16));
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
			// Guards substring(0, 1), which would throw on an empty string.
			if (value.isEmpty())
				return value;
			// The whole value is lowercased before the first char is uppercased, e.g. "hELLO
			// wORLD" becomes "Hello world".
			String lowercased = value.toLowerCase();
			return lowercased.substring(0, 1).toUpperCase() + lowercased.substring(1);
		}
	},
	CAPITALIZE_FULLY {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// Null delimiters make WordUtils split on whitespace, uppercasing each word's first
			// letter and lowercasing the rest, e.g. "hELLO wORLD" becomes "Hello World".
			return WordUtils.capitalizeFully(value, null);
		}
	},
	NORMALIZE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// The upper-then-lower round trip folds characters whose uppercase form expands, e.g.
			// "ß" uppercases to "SS" and ends as "ss".
			return StringNormalizer.normalize(value).toUpperCase().toLowerCase();
		}
	},
	/**
	 * The same steps as the SQL expression of a normalized join condition: lowercase, each
	 * character of sqlLikeNormalizable replaced by the character at its position in normalized,
	 * then spaces removed. Keys computed here thus match the keys that a SQL engine computes.
	 */
	NORMALIZE_SQLLIKE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) {
			String lower = value.toLowerCase();
			StringBuilder sb = new StringBuilder(lower.length());
			for (int i = 0; i < lower.length(); i++) {
				char c = lower.charAt(i);
				// A character not found in the table is kept unchanged.
				int pos = sqlLikeNormalizable.indexOf(c);
				char replaced = pos >= 0 ? normalized.charAt(pos) : c;
				// An ordinary space is not in the table but is dropped here as well, e.g.
				// "Jean-Luc X" gives "jeanlucx".
				if (replaced != ' ') {
					sb.append(replaced);
				}
			}
			return sb.toString();
		}
	},
	TRUNCATE {
		@Override
		public String transform(String value,StringTransformer.Parameter parameter) throws Exception {
			// Needs a non-null truncate_limit; a limit past the end keeps the whole value, e.g.
			// limit 3 turns "abcdef" into "abc" and leaves "ab" unchanged, while a negative limit
			// makes substring throw.
			return value.substring(0, Math.min(parameter.truncate_limit.intValue(), value.length()));
		}
	};

	/**
	 * The 8-digit branch is tried first, so an escape followed by eight hex characters is read as
	 * a single code when they form a valid code point.
	 */
	final Pattern unicodePattern = Pattern.compile("\\\\u([a-fA-F0-9]{8}|[a-fA-F0-9]{4})");
	final Pattern unicode4DigitsPattern = Pattern.compile("\\\\u([a-fA-F0-9]{4})");
	
	/**
	 * Characters that a SQL-like normalization replaces, in the order of their replacements in
	 * normalized. Punctuation is replaced by a space, and spaces are then removed.
	 */
	static final String sqlLikeNormalizable = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0101\u0103\u0105\u00e7\u0107\u0109\u010b\u010d\u00f0\u010f\u0111\u00e8\u00e9\u00ea\u00eb\u0113\u0115\u0117\u0119\u011b\u011d\u011f\u0121\u0123\u0125\u0127\u00ec\u00ed\u00ee\u00ef\u0129\u012b\u012d\u012f\u0131\u0135\u0137\u0138\u013a\u013c\u013e\u0140\u0142\u00f1\u0144\u0146\u0148\u0149\u014b\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u014d\u014f\u0151\u0155\u0157\u0159\u015b\u015d\u015f\u0161\u017f\u0163\u0165\u0167\u00f9\u00fa\u00fb\u00fc\u0169\u016b\u016d\u016f\u0171\u0173\u0175\u00fd\u00ff\u0177\u017a\u017c\u017e-'\"\u00a0";
	/**
	 * Must keep the same length as sqlLikeNormalizable, since NORMALIZE_SQLLIKE reads it by the
	 * index found there.
	 */
	public static final String normalized = "aaaaaaaaacccccdddeeeeeeeeegggghhiiiiiiiiijkklllllnnnnnnooooooooorrrssssstttuuuuuuuuuuwyyyzzz    ";

	/**
	 * Each constant implements this; only TRUNCATE reads parameter, and since implementations may
	 * throw, callers must handle Exception.
	 */
	public abstract String transform(String value,StringTransformer.Parameter parameter) throws Exception;
}
