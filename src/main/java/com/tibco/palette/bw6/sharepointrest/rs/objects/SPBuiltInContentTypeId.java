package com.tibco.palette.bw6.sharepointrest.rs.objects;

/**
 * Tells the built-in content types apart by the prefix of a content type id.
 */
public class SPBuiltInContentTypeId {

	public static boolean isFolder(String id) {
		return startsWith(id, "0x0120");
	}

	public static boolean isDiscussionFolder(String id) {
		return startsWith(id, "0x012002");
	}

	public static boolean isDocument(String id) {
		return startsWith(id, "0x0101");
	}

	public static boolean isDocumentLink(String id) {
		return startsWith(id, "0x01010A");
	}

	public static boolean isGenericItem(String id) {
		return startsWith(id, "0x01");
	}

	private static boolean startsWith(String id, String prefix) {
		return id != null && id.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
