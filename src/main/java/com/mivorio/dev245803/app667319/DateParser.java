/*
 * A static helper that tries a fixed list of date patterns in turn and returns the first result
 * that parses.
 */
package com.mivorio.dev245803.app667319;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that episode entries carry: RFC 822 (feeds), ISO 8601, a plain day or a year.
 */
public final class DateParser {

	/**
	 * Order matters: parse accepts a match at the start of the text and ignores the rest, so the
	 * bare year pattern comes last or it would take every longer form.
	 */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy" };

	private DateParser() {
	}

	/** The date, or null when the text is null or in none of the patterns. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}
}
