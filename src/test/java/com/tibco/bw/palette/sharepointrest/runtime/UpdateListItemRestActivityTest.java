package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.tibco.bw.runtime.ActivityFault;

/**
 * Update List Item through the runner against the stand-in, each change read back from it.
 */
class UpdateListItemRestActivityTest extends StandInSupport {

	/** Adds through the Add activity and returns the new items' IDs. */
	private static List<Integer> add(String list, String ctype, String input) throws Exception {
		// IDs are collected from every <ID> element in the order they appear, so two added items
		// give two IDs in that order.
		String out = run(config("AddListItemRestActivity", list, "config.ContentType=" + ctype), "<ActivityInput>" + input + "</ActivityInput>");
		List<Integer> ids = new ArrayList<>();
		for (Matcher m = Pattern.compile("<ID>(\\d+)</ID>").matcher(out); m.find();)
			ids.add(Integer.valueOf(m.group(1)));
		// An empty list fails the test at once and shows the output, before any caller indexes it.
		assertFalse(ids.isEmpty(), out);
		return ids;
	}

	/**
	 * config.ContentType goes first and the extra keys such as config.UploadDocument follow it.
	 */
	private static String update(String list, String ctype, String input, String... extra) throws Exception {
		String[] keys = new String[extra.length + 1];
		keys[0] = "config.ContentType=" + ctype;
		System.arraycopy(extra, 0, keys, 1, extra.length);
		return run(config("UpdateListItemRestActivity", list, keys), "<ActivityInput>" + input + "</ActivityInput>");
	}

	private static JSONObject item(String list, int id) throws Exception {
		// The verbose OData answer wraps the item in a "d" object, which is unwrapped here.
		return new JSONObject(get("/_api/web/lists/GetByTitle('" + list + "')/items(" + id + ")")).getJSONObject("d");
	}

	/** List items: several per run, each stored; an ID that does not exist fails alone with SharePoint's error. */
	@Test
	void updatesListItems() throws Exception {
		List<Integer> ids = add("Orders", "Item", "<Items><FieldValues><Title>updatesListItemsA</Title></FieldValues>"
				+ "<FieldValues><Title>updatesListItemsB</Title></FieldValues></Items>");
		// The third entry names ID 999999, which the test expects not to exist.
		String out = update("Orders", "Item", "<Items><FieldValues><ID>" + ids.get(0) + "</ID><Status>Closed</Status></FieldValues>"
				+ "<FieldValues><ID>" + ids.get(1) + "</ID><Quantity>7</Quantity></FieldValues>"
				+ "<FieldValues><ID>999999</ID><Status>Active</Status></FieldValues></Items>");
		// Splitting on the marker gives one more part than there are matches, so two successes
		// give three parts. The missing ID is reported as Success false with SharePoint's message,
		// while the other two updates are still stored.
		assertEquals(2, out.split("<Success>true</Success>").length - 1, out);
		assertTrue(out.matches("(?s).*<Success>false</Success><ErrorMessage>[^<]*Item does not exist\\. It may have been deleted by another user\\..*"), out);
		assertEquals("Closed", item("Orders", ids.get(0)).getString("Status"));
		assertEquals(7, item("Orders", ids.get(1)).getInt("Quantity"));
	}

	/** Documents with UploadDocument in a checkout library: new bytes and field value stored, file checked in; no ID is an error. */
	@Test
	void updatesDocument() throws Exception {
		int id = add("Controlled Documents", "Document", "<FileName>updatesDocument.txt</FileName><FileContent>" + base64("old")
				+ "</FileContent><OverwriteExistFile>true</OverwriteExistFile><Item><FieldValues><Title>old</Title></FieldValues></Item>").get(0);
		// With UploadDocument true, the run replaces the file's bytes and also sets its Title.
		String out = update("Controlled Documents", "Document", "<FileContent>" + base64("new bytes") + "</FileContent><Item><FieldValues><ID>"
				+ id + "</ID><Title>updatesDocumentNew</Title></FieldValues></Item>", "config.UploadDocument=true");
		assertTrue(out.contains("<Success>true</Success><Results>"), out);
		String url = "/sites/dev/ControlledDocuments/updatesDocument.txt";
		assertEquals("new bytes", get("/_api/web/GetFileByServerRelativeUrl('" + url + "')/$value"));
		assertEquals("updatesDocumentNew", item("Controlled Documents", id).getString("Title"));
		// checkedIn is true only if a checkout works now, so the update must have left the file
		// checked in.
		assertTrue(checkedIn(url));
		// Without an ID, the output carries the error text and no fault is raised.
		out = update("Controlled Documents", "Document", "<Item><FieldValues><Title>x</Title></FieldValues></Item>", "config.UploadDocument=true");
		assertTrue(out.contains("Input id is empty!"), out);
		// Without UploadDocument, a batch of documents holding a missing ID faults the whole run.
		// The message names the item, the list and the 404 status.
		ActivityFault f = assertThrows(ActivityFault.class, () -> update("Controlled Documents", "Document", "<Items><FieldValues><ID>" + id
				+ "</ID><Title>x</Title></FieldValues><FieldValues><ID>404</ID><Title>x</Title></FieldValues></Items>"));
		assertTrue(f.getMessage().contains("Item 404 of the list Controlled Documents: 404 Item does not exist"), f.getMessage());
	}

	/** Folders: a folder item's fields are stored; an ID that is no folder item gives 'item does not exist.'. */
	@Test
	void updatesFolders() throws Exception {
		int id = add("Projects", "Folder", "<Items><FieldValues><Name>updatesFolders</Name></FieldValues></Items>").get(0);
		String out = update("Projects", "Folder", "<Items><FieldValues><ID>" + id + "</ID><Name>updatesFoldersNew</Name></FieldValues>"
				+ "<FieldValues><ID>999999</ID><Name>x</Name></FieldValues></Items>");
		// The missing folder ID is reported in the output while the first folder is still renamed.
		assertTrue(out.contains("item does not exist."), out);
		assertEquals("updatesFoldersNew", item("Projects", id).getString("FileLeafRef"));
	}

	/** Links to documents and wiki pages: their field values are stored. */
	@Test
	void updatesLinksAndWikiPages() throws Exception {
		int link = add("Documents", "Link to a Document", "<Items><FieldValues><Name>updatesLink</Name><URL><URL>https://example.com/a</URL>"
				+ "<Description>a</Description></URL></FieldValues></Items>").get(0);
		String out = update("Documents", "Link to a Document", "<Items><FieldValues><ID>" + link + "</ID><URL><URL>https://example.com/b</URL>"
				+ "<Description>b</Description></URL></FieldValues></Items>");
		assertTrue(out.contains("<Success>true</Success>"), out);
		assertEquals("https://example.com/b", item("Documents", link).getJSONObject("URL").getString("Url"));
		int wiki = add("Wiki Pages", "Wiki Page", "<Items><FieldValues><Name>updatesWiki</Name><Wiki_Content>Hello</Wiki_Content></FieldValues></Items>").get(0);
		// The Wiki_Content input is stored as WikiField.
		out = update("Wiki Pages", "Wiki Page", "<Items><FieldValues><ID>" + wiki + "</ID><Wiki_Content>Bye</Wiki_Content></FieldValues></Items>");
		assertTrue(out.contains("<Success>true</Success>"), out);
		assertEquals("Bye", item("Wiki Pages", wiki).getString("WikiField"));
	}

	/** The field map: text cut to its maximum length, a required field never cleared, a nil value left out. */
	@Test
	void fieldMapRules() throws Exception {
		int id = add("Orders", "Item", "<Items><FieldValues><Title>fieldMapRules</Title><Notes>keep</Notes></FieldValues></Items>").get(0);
		// Title is sent empty, Code holds 14 letters and Notes is nil, one case for each rule.
		String out = update("Orders", "Item", "<Items><FieldValues xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><ID>" + id
				+ "</ID><Title></Title><Code>ABCDEFGHIJKLMN</Code><Notes xsi:nil='true'/></FieldValues></Items>");
		JSONObject it = item("Orders", id);
		// Code is cut to 10 characters, ABCDEFGHIJ.
		assertEquals("ABCDEFGHIJ", it.optString("Code"));
		// The required Title keeps its old value instead of being cleared by the empty input.
		assertEquals("fieldMapRules", it.optString("Title"));
		// The nil Notes is left out of the update, so "keep" stays.
		assertEquals("keep", it.optString("Notes"));
	}
}
