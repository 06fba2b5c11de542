package com.tibco.palette.bw6.sharepointrest.rs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, date and URL helpers of the REST client and the activities.
 */
public class SPRestStringUtils {
	private static final String LIST_NAME_SEPARATOR = "---";
	private static final Pattern VIEW_FIELDS = Pattern.compile("<ViewFields(?:\\s[^>]*)?>(.*?)</ViewFields>", Pattern.DOTALL);
	private static final Pattern FIELD_REF_NAME = Pattern.compile("<FieldRef\\s[^>]*?\\bName\\s*=\\s*(['\"])(.*?)\\1");

	public static boolean IsNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * A configured list value "Title---ListId" gives "Title"; a value without "---" is returned as
	 * it is.
	 */
	public static String getListNameValueFromDisplayName(String displayName) {
		int index = displayName == null ? -1 : displayName.indexOf(LIST_NAME_SEPARATOR);
		return index < 0 ? displayName : displayName.substring(0, index);
	}

	/**
	 * Returns the Name attributes of the FieldRef elements inside the ViewFields of a CAML text, or
	 * null when it names none.
	 */
	public static String[] getFieldNamesList(String caml) {
		if (caml == null)
			return null;
		List<String> names = new ArrayList<String>();
		Matcher viewFields = VIEW_FIELDS.matcher(caml);
		while (viewFields.find()) {
			Matcher fieldRef = FIELD_REF_NAME.matcher(viewFields.group(1));
			while (fieldRef.find())
				names.add(fieldRef.group(2));
		}
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	/**
	 * Returns displayName when it is pure ASCII, otherwise name.
	 */
	public static String handleAsciiString(String name, String displayName) {
		if (displayName == null)
			return name;
		for (int i = 0; i < displayName.length(); i++) {
			if (displayName.charAt(i) > 0x7F)
				return name;
		}
		return displayName;
	}

	/**
	 * Removes the characters that XML 1.0 does not allow, and the byte order mark U+FEFF.
	 */
	public static String replaceSpecialUnicodeAsEmpty(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD && c != 0xFEFF) || (c >= 0x10000 && c <= 0x10FFFF))
				.forEach(sb::appendCodePoint);
		return sb.toString();
	}

	public static String join(String[] parts, String separator) {
		return String.join(separator, parts);
	}

	/**
	 * Formats the date as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; null gives "".
	 */
	public static String DateToISO8601String(Date date) {
		if (date == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Parses an ISO 8601 date and time with or without fraction and offset, also with a space for
	 * the 'T', or a date alone. Values without an offset are taken as UTC. Returns null when the
	 * text does not parse.
	 */
	public static Date ISO8601StringToDateEx(String s) {
		if (isNullOrWhitespace(s))
			return null;
		String value = s.trim().replaceFirst(" ", "T");
		try {
			return Date.from(OffsetDateTime.parse(value).toInstant());
		} catch (DateTimeParseException e) {
		}
		try {
			return Date.from(LocalDateTime.parse(value).toInstant(ZoneOffset.UTC));
		} catch (DateTimeParseException e) {
		}
		try {
			return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
		} catch (DateTimeParseException e) {
		}
		return null;
	}

	/**
	 * True when the text starts with http:// or https://, in any case.
	 */
	public static boolean isAbsoluteURL(String s) {
		return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Strips the leading and trailing characters that occur in chars.
	 */
	public static String Trim(String s, String chars) {
		if (s == null || chars == null)
			return s;
		int begin = 0, end = s.length();
		while (begin < end && chars.indexOf(s.charAt(begin)) >= 0)
			begin++;
		while (end > begin && chars.indexOf(s.charAt(end - 1)) >= 0)
			end--;
		return s.substring(begin, end);
	}

	/**
	 * Reads all bytes the URL serves.
	 */
	public static byte[] downloadBinaryFromUrl(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}
}
