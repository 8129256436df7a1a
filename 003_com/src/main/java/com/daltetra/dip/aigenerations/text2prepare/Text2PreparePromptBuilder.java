/*
 * Assembles the chat message list sent to an AI gateway so that a model answers a plain-language
 * request with a JSON array of Prepare recipe steps. The fixed text lives in constants: a system
 * prompt, a catalogue of processor types with their parameter descriptions, and request/response
 * example pairs. buildMessages is the only entry point. It calls one private builder that turns
 * the processor catalogue into an instruction block and another that turns the caller's column
 * metadata into a readable list. It then appends the date, the dataset and the query in a fixed
 * order. The only shared state is immutable constants, and each call fills its own new list.
 */
package com.daltetra.dip.aigenerations.text2prepare;

import com.daltetra.dip.aiexplanations.AIGatewayChatUtils;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.shaker.server.AICompletionService;
import com.daltetra.dip.utils.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Final, with a private constructor, so the class is only a holder of static helpers. All its data
 * is static and is built once when the class is initialized.
 */
public final class Text2PreparePromptBuilder {

    /**
     * Holds the six plain characters backslash, u, 0, 0, e, 9. The doubled backslash is a string
     * escape, and because it follows a backslash it cannot start a Java Unicode escape. The
     * StringOperations description fills its two %s slots with it, so the prompt shows the escaped
     * form next to the real accented letter.
     */
    private static final String UNICODE_ESCAPED_E = "\\u00e9";

    /**
     * Sent first, under the system role, by buildMessages. The closing delimiter sits on its own
     * line, so the text keeps a trailing newline, and it is sent without trimming.
     */
    private static final String SYSTEM_MESSAGE = """
        You are a helpful assistant whose role is to generate a Daltetra Prepare recipe.
        A Daltetra Prepare recipe is made of steps that use different processor types and parameters as inputs, and produce a new dataset as output.
        """;

    /**
     * Inserted verbatim into the instruction block under the Formula type. It never passes through
     * formatted() and only ever enters a template as an argument, so a literal percent sign added
     * here needs no doubling. Nothing else in this code reads it; editing a line only changes
     * which functions and signatures the model believes it may use in an expression.
     */
    private static final String FORMULA_PROCESSOR_DESCRIPTION = """
        Creates new columns using formula. using GREL formulas. Parameters are 'expression' which is the GREL formula and column which is the ouput column. The complete list of functions available is:
        - PI() -> number: Returns the value of π.
        - abs(number d) -> number: Returns the absolute value of a number.
        - acos(number d) -> number: Returns the arc cosine of an angle, in the range 0 through PI.
        - and(boolean a, boolean b) -> boolean: Evaluates logical AND (conjunction) on several statements. All conditions need to be fulfilled for the function to return true. Is equivalent to a && b.
        - arrayContains() -> boolean: Returns whether the array a contains item.
        - arrayDedup(array a) -> array: Returns array a with duplicates removed.
        - arrayIndexOf() -> int: Returns the index (starting from 0) of item in a, or -1 if the item is not found in the array.
        - arrayLen(array a) -> int: Returns the length of an array.
        - arrayReverse(array a) -> array: Reverses array a.
        - arraySort(array a) -> array: Sorts array a.
        - asBool(o) -> boolean: Returns o converted to a boolean.
        - asDateOnly(o, [format1 ...]) -> date only
        - asDatetimeNoTz(o, [format1 ...]) -> datetime no tz
        - asDatetimeTz(o, [format1 ...]) -> datetime with tz
        - asin(number d) -> number: Returns the arc sine of an angle in the range of -PI/2 through PI/2.
        - atan(number d) -> number: Returns the arc tangent of an angle in the range of -PI/2 through PI/2.
        - atan2(number x, number y) -> number theta: Converts rectangular coordinates (x, y) to polar (r, theta).
        - avg(array a | value1, value2 ...) -> number: Computes the average of the numbers in an array. Skips non-number elements from the array.
        - ceil(number d) -> number: Returns the ceiling of a number.
        - char(number x) -> string: Returns the character that represents the specified unicode.
        - chomp(string s, string tail) -> string: Removes tail from the end of s if it's there, otherwise leave it alone.
        - coalesce(value1, value2 ...): Returns the first non-null value.
        - combin(number n, number k) -> number: Returns the number of combinations for n elements divided into groups of k: n!/k!(n-k)!.
        - concat(a1, a2 ...) -> string
        - contains(string s, string frag) -> boolean: Returns whether s contains frag.
        - cos(number d) -> number: Returns the trigonometric cosine of an angle.
        - cosh(number d) -> number: Returns the hyperbolic cosine of a value.
        - datePart(date d, string part, [string timezone]) -> number or string: Returns part of a date. The available parts are: hours, minutes, seconds, milliseconds, years, months, days, weeks, dayOfWeek, weekDay, weekOfYear, isoWeekOfYear, isoWeekYear, time, unixTime.
        - dec2hex(long) -> string: Returns an hexadecimal representation of the input number.
        - degrees(number d) -> number: Converts an angle from radians to degrees.
        - diff(date d1, date d2, [string unit]) -> number: Returns the difference between two dates expressed in given time units. The default unit of time is 'days'. The available units are: years, months, weeks, days, hours, minutes, seconds.
        - endsWith(string s, string frag) -> boolean: Returns whether s ends with tail.
        - escape(string s, string mode) -> string: Escapes a string using the escaping mode specified. Supported modes are: html, xml, csv, url, javascript.
        - even(number d) -> number: Rounds a number up to the nearest even integer.
        - exp(number d) -> number: Returns the exponential of a number.
        - fact(number i) -> number: Returns the factorial of a number.
        - factn(number i, number d) -> number: Returns the factorial of a number i, omitting every dth item from the multiplication.
        - filter(expression a, variable v, expression test) -> array
        - floor(number i, number d) -> number: Returns the floor of a number.
        - forEach(expression a, variable v, expression e) -> array
        - forEachIndex(expression a, variable i, variable v, expression e) -> array
        - forRange(from, to, step, variable  v, expression e) -> array: Iterates, starting at from, incrementing by step each time while less than to. At each iteration, binds the variable v to the iteration value, evaluates expression e, and pushes the result onto the result array.
        - format(string format, object param1 ...) -> boolean
        - fromBase64(string s, [string charset]) -> string: Returns the string whose Base64 representation is given. By default, the string is read using the UTF-8 charset.
        - gcd(number d, number e) -> number: Returns the greatest common denominator of the two numbers.
        - geoBuffer(string geometry, double distance, [int quadrantSegment]) -> string: Returns a geometry that represents all points whose distance from this geometry is less than or equal to distance. The distance units depends on the CRS of the given geometries. (Ex: degrees for SRID=4326) A negative distance can be used with polygons, which will shrink the polygon rather than expanding it. The quadrantSegment parameter is the number of segments to approximate a quarter circle, default to 8
        - geoContains(string outer, string inner) -> boolean
        - geoDistance(string geopoint1, string geopoint2, string unit) -> number: Compute the distance between two geographical points. The available units are: KILOMETERS, MILES.
        - geoEnvelope(string geometry) -> string: Returns a Geometry representing the envelope (bounding box) of this Geometry.
        - geoMakeValid(string geometry) -> string: Transform invalid geometries (Polygons and Multipolygons) into valid geometries. Valid geometries remain unchanged.
        - geoSimplify(string geometry, double toleranceDistance) -> string: Simplifies geometry coordinates using a toleranceDistance for the simplification. All vertices in the simplified geometry will be within this distance of the original geometry. The toleranceDistance value must be non-negative. A tolerance value of zero is a no-op.
        - get(o, number of string from, [default]): If o is an array, returns the item at index from. If o is a string, returns the character at index from. If o is an object, returns the value corresponding to the field from or default if it is empty
        - getPath(json o, string path, [defaultValue]): Evaluates the JsonPath path on the object o and returns the result when defined or defaultValue.
        - hasField(o, string name) -> boolean: Returns whether o has field name.
        - hash(string) -> long: Returns a 64 bits numerical hash of the input (not crypto-secure).
        - hex2dec(string) -> long: Returns a decimal representation of an hexadecimal string.
        - htmlAttr(Element e, String s) -> string: Selects a value from an attribute on an HTML Element.
        - htmlText(Element e) -> string: Selects the text from within an element (including all child elements).
        - if(boolean condition, expression_true, expression_false): Evaluates to expression_true if the condition is true, to expression_false otherwise.
        - inc(date d, number value, string unit) -> date: Returns a date incremented or decremented by the number value in the specified unit of time; a decimal number value will be truncated to an integer. The available units are: hours, minutes, seconds, years, months, days, weeks
        - indexOf(string s, string sub) -> number: Returns the index of the first occurrence of sub in s. Index begins at 0. Returns -1 if there is no such occurrence.
        - innerHtml(Element e) -> string: The innerHtml of an HTML element.
        - isBlank() -> boolean
        - isError() -> boolean
        - isFalse(boolean b) -> boolean: Returns whether o is false.
        - isNonBlank() -> boolean
        - isNotNull() -> boolean
        - isNull() -> boolean
        - isNumeric() -> boolean
        - isTrue(boolean b) -> boolean: Returns whether b is true.
        - join() -> string: Returns the string obtained by joining the elements of array a with the separator sep.
        - jsonize(value) -> JSON literal value: Quotes a value as a JSON literal value.
        - lastIndexOf(string s, string sub) -> number: Returns the index of the last occurrence of sub in s. Index begins at 0. Returns -1 if there is no such occurrence.
        - lcm(number d, number e) -> number: Returns the least common multiple of the two numbers.
        - length(array or string o) -> number: Returns the length of o.
        - ln(number n) -> number: Returns the natural log of a number.
        - log(number n) -> number: Returns the base 10 log of a number.
        - match(string s, string or regexp) -> number: Returns an array of the matching groups found in s. Groups are designated by () within the specified string or regular expression.
        - max(a, b ...) -> number, string or date: Returns the greater of N numbers or N strings or N dates.
        - md5(string s) -> string: Returns the MD5 hash of a string.
        - min(a, b ...) -> number, string or date: Returns the smaller of N numbers or N strings or N dates.
        - mod(number a, number b) -> number: Returns a modulus b.
        - multinomial(number d1, number d2 ...) -> number: Returns the multinomial of a series of numbers: (sum(d1,d2,d3,...))! / (d1! * d2! * d3! * ...)
        - ngram() -> array: Returns an array of the word ngrams of given length in a string.
        - not(boolean b) -> boolean: Evaluates logical NOT (negation) of a statement, returning the opposite of b.
        - now() -> datetime with tz: Returns the current time.
        - numval() -> number: Returns the numerical value of a column. If the value is not numerical, an empty value is returned. Specify an optional offset to retrieve the value of the column on a previous row.
        - objectDel(key, [key...]) -> object: Removes one or several keys from an object and returns it. The keys must not be null.
        - objectFilter(expression a, variable k, variable v, expression test) -> object: Evaluates expression a to an object. Then for each element (k, v) of this object, binds its key to variable name k, its value to variable name v, evaluates expression test which should return a boolean. If the boolean is true, pushes (k, v) onto the result object.
        - objectKeys(object o) -> array: Returns the keys of an object as an array.
        - objectNew(k1, v1, k2, v2, ...) -> object
        - objectPut(object o, key, value) -> object: Adds a key/value pair to an object and returns it. The key must not be null.
        - objectValues(object o) -> array: Returns the values of an object as an array.
        - odd(number d) -> number: Rounds a number up to the nearest odd integer.
        - or(boolean a, boolean b) -> boolean: Evaluates logical OR (disjunction) on several statements. At least one condition needs to be fulfilled for the function to return true. Is equivalent to  a || b.
        - ord(string s) -> number: Returns the number representing the unicode code of a specified character.
        - ownText(Element e) -> string: Gets the text owned by this HTML element only; does not get the combined text of all children.
        - parseHtml(string s) -> HTML object: Parses a string as HTML.
        - parseJson(string s) -> object or array: Parses a JSON string as an array or object.
        - partition(string s, string or regex frag, [boolean omitFragment]) -> array: Returns an array of strings [a,frag,b] where a is the part before the first occurrence of frag in s and b is the part after the occurrence. If omitFragment is true, frag is not returned in the array.
        - pow(number a, number b) -> number: Returns a to the power of b.
        - quotient(number numerator, number denominator) -> number: Returns the integer portion of a division.
        - radians(number d) -> number: Converts an angle in degrees to radians.
        - rand() -> double or long
        - replace(string s, string or regex f, string replacement) -> string: Replaces all occurrences of substring/regex f found in string s with the replacement string.
        - replaceChars(string s, string f, string r) -> string: Returns the string obtained by replacing all character in s that match f with the character in r at that same position. The function can be used to delete characters by replacing them with nothing.
        - round(number d) -> number: Returns the rounding of number to the nearest integer.
        - rpartition(string s, string or regex frag, [boolean omitFragment]) -> array: Returns an array of strings [a,frag,b] where a is the part before the last occurrence of frag in s and b is the part after the occurrence. If omitFragment is true, frag is not returned in the array.
        - select(Element e, String s) -> HTML Elements: Selects an element from an HTML element using selector syntax.
        - sha1(string s) -> string: Returns the SHA-1 hash of a string.
        - sha256(string s) -> string: Returns the SHA-256 hash of a string.
        - sha512(string s) -> string: Returns the SHA-512 hash of a string.
        - sin(number d) -> number: Returns the trigonometric sine of an angle.
        - sinh(number d) -> number: Returns the hyperbolic sine of an angle.
        - split(string s, string or regex sep, [boolean preserveAllTokens]) -> array: Returns the array of strings obtained by splitting s with separator sep. If preserveAllTokens is true, then empty segments are preserved.
        - splitByCharType(string s) -> array: Returns an array of strings obtained by splitting s grouping consecutive chars by their unicode type.
        - splitByLengths(string s, number length1 ...) -> array: Returns the array of strings obtained by splitting a string into substrings with the given lengths.
        - sqrt(number x) -> number: Returns the square root of a number.
        - startsWith(string s, string sub) -> boolean: Returns whether s starts with sub.
        - strip(string s) -> string: Returns copy of the string, with leading and trailing whitespace omitted.
        - strval() -> string
        - substring(o, number from, [number to]) -> string
        - sum(array a | value1, value2 ...) -> number: Sums the numbers of an array. Skips non-number elements from the array.
        - switch(expression, match_1, return_1, match_2, return_2, ..., default): Compares expression to match_1, then to match_2, etc. When a match is found, returns the corresponding return_i. If no match is found, returns default, or empty if there is no default.
        - tan(number d) -> number: Returns the trigonometric tangent of an angle.
        - tanh(number d) -> number: Returns the hyperbolic tangent of a value.
        - toBase64(string s, [string charset]) -> string: Returns the Base64 representation of a string. By default, the string is written using the UTF-8 charset.
        - toLowercase(string s) -> string: Converts a string to lowercase.
        - toNumber(o) -> number: Returns o converted to a number.
        - toString(o, [string format]) -> string: Returns o converted to a string.
        - toTitlecase(string s) -> string: Converts a string to titlecase.
        - toUppercase(string s) -> string: Converts a string to uppercase.
        - trunc(date d, string unit) -> date: Truncates a date to a given unit. The available units are: hours, minutes, seconds, years, months, days, weeks.
        - type(o) -> string: Returns the type of o.
        - unescape(string s, string mode) -> string: Unescapes all escaped parts of the string depending on the given escaping mode. Available modes are: html, xml, csv, url, javascript.
        - unicode(string s) -> string: Returns the input string as an array of the unicode codepoints (numbers).
        - unicodeType(string s) -> string: Returns an array of strings describing each character of the input string in their full unicode notation.
        - uuid() -> string
        - val() -> string
        - with(expression o, variable v, expression e): Evaluates expression o and binds its value to variable name v. Then evaluates expression e and returns that result.
        """;

    /**
     * Ordered catalogue of 30 processor types, which buildInstructionMessage renders in this same
     * order. Each type string is the name the model must put in the "type" field of a JSON step,
     * as the examples show. Descriptions whose closing delimiter sits on the text line have no
     * trailing newline. Multi-line ones that end with a newline get a blank line before the
     * separator when rendered. The \" just before a closing delimiter lets a text block end with a
     * quote. The StringOperations entry goes through formatted() when the list is built, so its %%
     * pairs render as one percent sign ("q%%3Da%%26b" becomes "q%3Da%26b"), and its two %s take
     * UNICODE_ESCAPED_E.
     */
    private static final List<ProcessorDefinition> PROCESSORS = List.of(
        new ProcessorDefinition(
            "Formula",
            FORMULA_PROCESSOR_DESCRIPTION
        ),
        new ProcessorDefinition(
            "FindReplaceString",
            """
            find and replace a substring by another one. Parameters: "inputColumn", "stringToReplace" and "replacementString\""""
        ),
        new ProcessorDefinition(
            "FindReplaceMultipleStrings",
            """
            find and replace multiple substrings by other ones. Parameters: "inputColumn", "replacements" (list containing the mapping. Each element of the list is a dictionary with parameters 'from' and 'to'.)"""
        ),
        new ProcessorDefinition(
            "FindReplaceRegexp",
            """
            find and replace with regular expression. Parameters: "inputColumn", "patternToMatch" and "replacementString\""""
        ),
        new ProcessorDefinition(
            "ParseDateAuto",
            """
            parses a date from a column with meaning DateSource. Parameters are "inputColumn" and "outputColumn\""""
        ),
        new ProcessorDefinition(
            "ParseDateExplicitFormat",
            """
            parses a date from a column, with an explicit date format. Parameters are "inputColumn", "outputColumn" and "format\""""
        ),
        new ProcessorDefinition(
            "ComputeDateDifferenceNow",
            """
            computes difference between a date and now. Parameters are "inputColumn", "outputColumn" and "outputTimeUnit\""""
        ),
        new ProcessorDefinition(
            "RegexpExtractor",
            """
            extract parts from a column with a regular expression. Parameters: "inputColumn", "patternToMatch", "outputColumnsPrefix\""""
        ),
        new ProcessorDefinition(
            "FlagOnValue",
            """
            flag rows containing specified values. Parameters: inputColumn, values, outputFlagColumn, matchingMode. matchingMode can be FULL_STRING, SUBSTRING or PATTERN (regular expression)"""
        ),
        new ProcessorDefinition(
            "FillEmptyWithValue",
            """
            Fill empty cells in one or more columns with a fixed value. Parameters are 'columns' (list) and 'value'"""
        ),
        new ProcessorDefinition(
            "KeepOrRemoveRowsOnEmpty",
            "Remove cells in the column that are empty. Use 'column' parameter for the column. 'keep' (boolean) should be false to remove empty cells. true otherwise"
        ),
        new ProcessorDefinition(
            "RemoveColumns",
            "remove one or several columns. Parameters: 'columns' (list)"
        ),
        new ProcessorDefinition(
            "KeepColumns",
            "keeps only one or several columns. Parameters: 'columns' (list)"
        ),
        new ProcessorDefinition(
            "ConcatColumns",
            "Concatenate values across columns using a delimiter string. Parameters are 'columns' (list), 'outputColumn', and 'delimiter'."
        ),
        new ProcessorDefinition(
            "StringOperations",
            """
            Convert a string to an other string using action like: uppercase, lowercase, URI encoding or decoding, XML escaping or unescaping, unicode encoding or decoding, trimming, capitalisation, truncation on a column. Parameters are 'column' and 'mode'. 'mode' parameter must be set and must be only one of the following values:
            - TO_UPPER: Convert to uppercase. Changes all characters in the string to their uppercase equivalent.
                * Example: "Hello World" -> "HELLO WORLD"
            - TO_LOWER: Convert to lowercase. Changes all characters in the string to their lowercase equivalent.
                * Example: "Hello World" -> "hello world"
            - URL_ENCODE: Encode URL (in UTF-8). Replaces special characters with their %%xx equivalent to ensure the string is safe for use in a URL.
                * Example: "q=a&b" -> "q%%3Da%%26b"
            - URL_DECODE: Decode URL (from UTF-8). Performs the reverse operation of URL encoding.
                * Example: "q%%3Da%%26b" -> "q=a&b"
            - XML_ESCAPE: Escape XML entities. Replaces characters like <, >, &, ', " with their corresponding XML entities (&lt;, &gt;, &amp;, &apos;, &quot;).
                * Example: "<tag>" -> "&lt;tag&gt;"
            - XML_UNESCAPE: Unescape XML entities. Performs the reverse operation of XML escaping.
                * Example: "&lt;tag&gt;" -> "<tag>"
            - UNICODE_ENCODE: Escape Unicode values. Converts non-ASCII characters to their \\uXXXX representation.
                * Example: "é" -> "%s"
            - UNICODE_DECODE: Unescape Unicode values. Performs the reverse operation of Unicode escaping.
                * Example: "%s" -> "é"
            - TRIM: Remove leading/trailing whitespaces. Deletes all whitespace characters from the beginning and end of the string.
                * Example: "  hello  " -> "hello"
            - CAPITALIZE: Capitalize. Converts the first character of the string to uppercase and the rest to lowercase.
                * Example: "hELLO wORLD" -> "Hello world"
            - CAPITALIZE_FULLY: Capitalize every word. Converts the first character of every word to uppercase.
                * Example: "hello world" -> "Hello World"
            - NORMALIZE: Normalize. Standardizes the text by removing accents (diacritics) from characters.
                * Example: "Hélène" -> "Helene"
            - TRUNCATE: Truncate. Shortens the string to a specified length. This mode requires an additional parameter, truncate_limit.
                * Example (with truncate_limit=5): "Hello World" -> "Hello"
            - NORMALIZE_SQLLIKE: SQL-like normalization. Converts the string to lowercase, removes accents, and then removes all spaces, hyphens, and quotes. This is useful for creating clean keys for database comparisons.
                * Example: "L'Hôpital Saint-Péray" -> "lhopitalsaintperay"
            """.formatted(UNICODE_ESCAPED_E, UNICODE_ESCAPED_E)
        ),
        new ProcessorDefinition(
            "DateComponentsExtractor",
            "Extract elements (year, month, day, hour,...) of a parsed date. Parameters are 'column', 'outTimestampColumn' (outputs a UNIX timestamp), 'outWeekOfYearColumn' (outputs an integer), 'outYearColumn', 'outHourColumn', 'outMinuteColumn', 'outDayOfWeekColumn' (outputs between 1 and 7), 'outMonthColumn', 'outSecondColumn', 'outDayColumn'."
        ),
        new ProcessorDefinition(
            "ColumnSplitter",
            "Split a given column and create multiple new columns based on the separator. Main parameters are 'inCol', 'separator' (the separator string) and 'outColPrefix'. The resulting created column will be named outColPrefix0, outColPrefix1, ... To specify a maximum of N output columns, set 'limitOutput' to true and 'limit' to N. Additional parameters: 'keepEmptyChunks' and 'target' (either 'JSON' to output a single array column or 'COLUMNS' to output multiple columns)"
        ),
        new ProcessorDefinition(
            "NumericalFormatConverter",
            """
            Convert numbers from one language to another. This step can be used to convert a string to a integer/double/float type. Parameters are 'input_column', 'output_column', 'inFormat' and 'outFormat'. Input and output columns must be different.
            both formats must be set and must be one of the following values:
            - Raw (integer/double/float): 1234567890.123
            - English (string) : 1,234,567,890.123
            - French (string) : 1 234 567 890.123
            - Italian (string) : 1.234.567.890,123
            - Swiss (string) : 1'234'567'890.123
            """
        ),
        new ProcessorDefinition(
            "RoundNumbers",
            "Round decimal numbers in one or several columns. Parameters are 'mode' (ROUND, FLOOR or CEIL), 'columns' (list), 'places' (number of decimal places),'precision' (number of significant digits)"
        ),
        new ProcessorDefinition(
            "DateFormatter",
            "Format a parsed date to another date format. Parameters are 'inCol', 'outCol' (optional), 'format', 'outputTimezone'"
        ),
        new ProcessorDefinition(
            "ColumnCopier",
            "Duplicate a column. Parameters: inputColumn, outputColumn"
        ),
        new ProcessorDefinition(
            "GeoIPResolver",
            "Resolves geographic information about an IP address. Parameters are 'inCol', 'extract_country', 'extract_countrycode3' ,'extract_city' ,'extract_latlng' ,'extract_countrycode', 'extract_postalcode', 'extract_timezone', 'outColPrefix', 'extract_continentcode', 'extract_region', 'extract_geopoint'"
        ),
        new ProcessorDefinition(
            "FilterOnNumericalRange",
            "Filter rows based on values of a numerical column. The boundaries of the numerical range are inclusive. Parameters: column, min (optional), max (optional), mode (either KEEP or REMOVE)"
        ),
        new ProcessorDefinition(
            "FilterOnValues",
            "Filter rows based on alphanumerical values of a column. Parameters: column (required), values (list), mode (either KEEP or REMOVE), matchingMode (optional either FULL_STRING, SUBSTRING or PATTERN). Columns of boolean meaning should use 'True' or 'False' as values instead of 'true' or 'false'."
        ),
        new ProcessorDefinition(
            "FilterOnDate",
            "Filter rows based on a date range. Parameters: column (required), mode (either KEEP or REMOVE), begin (optional, start of the range), end (optional, end of the range). You must use format YYYY-MM-DDTHH:mm:ss.SSS ( i.e 2015-05-21T13:58:26.000 )"
        ),
        new ProcessorDefinition(
            "ColumnReorder",
            "change the order of the columns. The parameters are 'columns' (list), 'reorderAction' which can have the values 'AT_START', 'AT_END', 'BEFORE_COLUMN', 'AFTER_COLUMN'"
        ),
        new ProcessorDefinition(
            "MultiColumnByPrefixFold",
            "Transform values from multiple columns into one line per column using a regular expression pattern. Parameters are 'columnNamePattern', 'columnNameColumn', 'foldRemoveFoldedColumns' and 'columnContentColumn'"
        ),
        new ProcessorDefinition(
            "SimplifyText",
            "Simplify text trough normalization, stemming, removing stopwords,... Parameters are 'inputColumn', 'outputColumn', 'clearStopWords' (boolean), 'normalize' (boolean), 'stem' (boolean)."
        ),
        new ProcessorDefinition(
            "RenameColumns",
            "Rename one or more columns. Parameters are 'renamings' (list) containing the mapping. Each element of the list is a dictionary with parameters 'from' and 'to'."
        ),
        new ProcessorDefinition(
            "RemoveInvalidMeaning",
            "Remove rows for which the value does not match the meaning. Parameters: \"column\" and \"meaningToCheck\""
        )
    );

    /**
     * Twelve few-shot pairs. Each request goes out as a user message and each response as an
     * assistant message, showing the expected output: a JSON array of objects with "type" and
     * "params". Inside these text blocks \\" yields \", which is the JSON escape for a quote
     * inside the expression value. So the first response carries val(\"price\"), and once parsed
     * the expression reads val("price"). Every response ends with the newline left by its closing
     * delimiter, which buildMessages trims. An edited response must stay valid JSON, since the
     * model imitates its form.
     */
    private static final List<Example> EXAMPLES = List.of(
        new Example(
            "Compute the product of the price column and the unit column in the revenue column",
            """
            [{"type":"Formula","params":{"expression":"val(\\"price\\")  * val(\\"unit\\")","column":"revenue"}}]
            """
        ),
        new Example(
            "If the Sex is male, replace the name by Tom",
            """
            [{"type":"Formula","params":{"expression":"if (val(\\"Sex\\") == \\"male\\", \\"Tom\\", val(\\"name\\"))","column":"name"}}]
            """
        ),
        new Example(
            "Compute the product of the total price column and the total unit column in the final revenue column",
            """
            [{"type":"Formula","params":{"expression":"val(\\"total price\\")  * val(\\"total unit\\")","column":"final revenue"}}]
            """
        ),
        new Example(
            "Compute age from birth date, and only keep rows where age is above 18",
            """
            [{"type":"ParseDateAuto","params":{"inputColumn":"birth","outputColumn":"birth_parsed"}},{"type":"ComputeDateDifferenceNow","params":{"inputColumn":"birth_parsed","outputColumn":"age","outputTimeUnit":"YEARS"}},{"type":"FilterOnNumericalRange","params":{"column":"age","min":19,"mode":"KEEP"}}]
            """
        ),
        new Example(
            "Extract the two components of the id column, which are the two middle number and the three last characters. The ids have the syntax id-37-X234. The output column has the prefix extracted",
            """
            [{"type":"RegexpExtractor","params":{"inputColumn":"id","outputColumnsPrefix":"extracted","patternToMatch":"id-([0-9]*)-([0-9A-Z]*)"}}]
            """
        ),
        new Example(
            "Remove the name and surname columns",
            """
            [{"type":"RemoveColumns","params":{"columns":["name","surname"]}}]
            """
        ),
        new Example(
            "Put the column price before the column unit",
            """
            [{"type":"ColumnReorder","params":{"referenceColumn":"unit","columns":["price"],"reorderAction":"BEFORE_COLUMN"}}]
            """
        ),
        new Example(
            "Fold columns finishing with _score into one column called quarter and pass the values into a column called score. Don't keep the folded columns.",
            """
            [{"type":"MultiColumnByPrefixFold","params":{"columnNamePattern":"(.*)_score","columnNameColumn":"quarter","foldRemoveFoldedColumns":true,"columnContentColumn":"score"}}]
            """
        ),
        new Example(
            "Apply stemming on the tweet column and remove stopwords",
            """
            [{"type":"SimplifyText","params":{"inputColumn":"tweet","outputColumn":"tweet","normalize":false,"clearStopWords":true,"stem":true}}]
            """
        ),
        new Example(
            "Keep only records where a parsed date is a day of week",
            """
            [{"type":"DateComponentsExtractor","params":{"column":"date_parsed","outDayOfWeekColumn":"day_of_week"}},{"type":"FilterOnValues","params":{"column":"day_of_week","values":[6,7],"mode":"REMOVE"}}]
            """
        ),
        new Example(
            "Round columns A and B",
            """
            [{"type":"RoundNumbers","params":{"columns":["A","B"],"places":0,"mode":"ROUND"}}]
            """
        ),
        new Example(
            "Keep only records where churned is true",
            """
            [{"type":"FilterOnValues","params":{"column":"churned","values":["True"],"mode":"KEEP"}}]
            """
        )
    );

    /**
     * Blocks instantiation; the class exposes only static members.
     */
    private Text2PreparePromptBuilder() {
    }

    /**
     * Returns a new list of 29 messages in a fixed order: the system message, the instruction
     * block, two messages for each of the 12 examples, today's date, the dataset description and
     * last the caller's query. Because the query comes after all context, it is the turn the model
     * answers. datasetColumns is iterated, so it must be non-null. An empty list yields a dataset
     * message whose column section is blank. datasetName and query are used as given, and query
     * goes unchanged to AIGatewayChatUtils.message.
     */
    public static List<CobuildGatewayChatRequest.Message> buildMessages(
        String datasetName,
        List<AICompletionService.AICompletionColumn> datasetColumns,
        String query
    ) {
        // A fresh list per call, so a caller may append further turns without affecting any other
        // call.
        List<CobuildGatewayChatRequest.Message> messages = new ArrayList<>();
        // The system role states the assistant's task and defines a recipe as steps that each use
        // a processor type and parameters to produce a new dataset. RuntimeMessageRole selects the
        // role tag each message is sent under.
        messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.system, SYSTEM_MESSAGE));
        // The instructions go in a user turn right after the system prompt and before any example,
        // so the processor catalogue and the rules frame every example that follows.
        messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, buildInstructionMessage()));
        // Each request is added before its response, so user and assistant turns alternate and the
        // examples read as earlier turns of the same conversation.
        for (Example example : EXAMPLES) {
            messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, example.request()));
            // trim() removes the newline the text block leaves after the JSON and any surrounding
            // whitespace. Each assistant turn is then exactly the array text the model should
            // imitate.
            messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.assistant, example.responseJson().trim()));
        }
        // Computed on every call from the JVM default time zone and rendered by LocalDate.toString
        // in ISO year-month-day form. It comes after the examples so that relative dates in the
        // query, such as an age computed from a birth date, refer to the current day.
        messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, "For your reference, today's date is " + LocalDate.now() + "."));
        // Only the template is parsed by formatted(); datasetName and the rendered column list are
        // arguments. Percent signs in names, descriptions or sample values are therefore inserted
        // literally and never read as format codes. The last template line limits the model to the
        // listed columns plus columns created by earlier steps of its own recipe.
        messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user,
            ("""
            Now you receive the following dataset, called %s. Its columns are:
            %s
            You can only use these columns or the ones created in previous steps.
            """).formatted(
                datasetName,
                buildDatasetColumnsDescription(datasetColumns)
            )
        ));
        // The caller's request goes last, with no wrapping text or prefix.
        messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, query));
        // The caller owns the returned list; the static constants it was built from are immutable
        // and stay unchanged.
        return messages;
    }

    /**
     * Renders the immutable PROCESSORS list into one block per processor on each call, so the
     * result is the same every time. For RemoveColumns the block is "Type: RemoveColumns", then
     * "Description:", then its parameter sentence, then a dashed separator line. After the
     * catalogue, the returned text adds the date-meaning rules, the JSON-only answer rule and a
     * short list of prohibitions.
     */
    private static String buildInstructionMessage() {
        StringBuilder processors = new StringBuilder();
        // Every block ends with a newline and the separator line. The joined text therefore starts
        // directly with the first "Type:" line and ends with a separator after the last processor.
        for (ProcessorDefinition processor : PROCESSORS) {
            processors.append("Type: ").append(processor.type()).append('\n')
                .append("Description:\n")
                .append(processor.description())
                .append('\n')
                .append("----------------------------\n");
        }

        // Only the whitespace-stripped template is parsed by formatted(); the whole catalogue
        // enters as the single %s argument, so percent signs inside descriptions are printed as
        // they are. Passing the StringBuilder to %s uses its toString. The DateSource rules match
        // the ParseDateAuto description and the "meaning" lines written by
        // buildDatasetColumnsDescription, so the model knows to add a parse step before using such
        // a column.
        return """
            Here is the list of processors:
            %s
            When the meaning is "DateSource", the date cannot be used directly. It must be parsed first.
            When the meaning is "Date", "DateOnly" or "DatetimeNoTz", the date can be used directly.

            Your answer must be a JSON list of processors with correct parameters. Only answer with JSON.

            Here are some things you must not do:
            * Don't remove columns if you are not asked to.
            * You are not allowed to reject types that you think are invalid.
            * You cannot iterate on columns using formula. You cannot iterate across rows using Formula.
            """.formatted(processors);
    }

    /**
     * Renders each column as a block of indented "key: value" lines, in list order, and joins the
     * blocks with newlines. Four lines are always present: name, meaning, empty count and invalid
     * count. The description and sample-value lines are added only when there is data for them.
     * Example: a column birth with meaning DateSource, 2 empty and 0 invalid sample values, and no
     * description or samples gives "- name: birth", "  meaning: DateSource", "  empty values in
     * sample: 2", "  invalid values in sample: 0". StringBuilder writes a null name or meaning as
     * the text null.
     */
    private static String buildDatasetColumnsDescription(List<AICompletionService.AICompletionColumn> datasetColumns) {
        // Built fresh for each call. Its length doubles as the test of whether a block has already
        // been written.
        StringBuilder description = new StringBuilder();
        for (AICompletionService.AICompletionColumn column : datasetColumns) {
            // A newline goes only before the second and later blocks, so the result has no leading
            // or trailing newline and fits straight into the template line reserved for it.
            if (description.length() > 0) {
                description.append('\n');
            }

            // The last of these four lines takes no newline. The optional lines below each start
            // with their own newline, so no block ends with an empty line.
            description.append("- name: ").append(column.name).append('\n')
                .append("  meaning: ").append(column.meaning).append('\n')
                .append("  empty values in sample: ").append(column.nbEmpty).append('\n')
                .append("  invalid values in sample: ").append(column.nbInvalid);
            // isNotBlank treats null, empty and whitespace-only text alike, and any of these omits
            // the description line.
            if (StringUtils.isNotBlank(column.columnDescription)) {
                description.append('\n').append("  description: ").append(column.columnDescription);
            }
            // The null check comes first so that isEmpty is never called on a missing list. An
            // empty list is skipped too, so the line appears only when there is at least one
            // sample; the values are serialized through JSON.json.
            if (column.sampleValues != null && !column.sampleValues.isEmpty()) {
                description.append('\n').append("  sample values: ").append(JSON.json(column.sampleValues));
            }
        }
        // Returns the joined blocks; with no columns this is an empty string.
        return description.toString();
    }

    /**
     * Pairs a processor type name with its description text. buildInstructionMessage copies both
     * into the instruction block unchanged.
     */
    private record ProcessorDefinition(String type, String description) {
    }

    /**
     * One few-shot pair: request is the user's wording and responseJson the JSON steps the
     * assistant should reply with. The response is trimmed before it is sent.
     */
    private record Example(String request, String responseJson) {
    }
}
