package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Delete List Item through the runner against the stand-in: items of a list, documents of a library.
 */
class DeleteListItemRestActivityTest extends StandInSupport {

	static String delete(String list, String ids) throws Exception {
		return run(config("DeleteListItemRestActivity", list), "<ActivityInput>" + ids + "</ActivityInput>");
	}

	/** Adds through the Add activity and returns the new item's ID. */
	static String add(String list, String type, String input) throws Exception {
		String out = run(config("AddListItemRestActivity", list, "config.ContentType=" + type), "<ActivityInput>" + input + "</ActivityInput>");
		Matcher m = Pattern.compile("<Item><ID>(\\d+)</ID>").matcher(out);
		assertTrue(m.find(), out);
		return "<ID>" + m.group(1) + "</ID>";
	}

	static String items(String list, String title) throws Exception {
		return get("/_api/web/lists/GetByTitle('" + list + "')/items?$filter=Title eq '" + title + "'");
	}

	/** List items are deleted by ID and gone afterwards; an ID that does not exist is a Result with Success false. */
	@Test
	void deletesListItems() throws Exception {
		String a = add("Orders", "Item", "<Items><FieldValues><Title>delA</Title></FieldValues></Items>");
		String b = add("Orders", "Item", "<Items><FieldValues><Title>delB</Title></FieldValues></Items>");
		String out = delete("Orders", a + b + "<ID>999999</ID>");
		assertTrue(out.contains("<Result><Success>true</Success><Item>" + a + "</Item></Result><Result><Success>true</Success><Item>" + b + "</Item></Result>")
				&& out.matches(".*<Result><Success>false</Success><ErrorMessage>errorItemId:\\[999999\\].*"), out);
		assertTrue(items("Orders", "delA").contains("\"results\":[]") && items("Orders", "delB").contains("\"results\":[]"));
	}

	/** Two documents in one run: their files and items are gone afterwards. */
	@Test
	void deletesDocuments() throws Exception {
		String ids = "";
		for (String n : new String[] { "delDoc1", "delDoc2" })
			ids += add("Documents", "Document", "<FileName>" + n + ".txt</FileName><FileContent>" + base64(n) + "</FileContent><Item><FieldValues><Title>" + n
					+ "</Title></FieldValues></Item>");
		String out = delete("Documents", ids);
		assertFalse(out.contains("<Success>false</Success>"), out);
		for (String n : new String[] { "delDoc1", "delDoc2" }) {
			assertTrue(get("/_api/web/GetFileByServerRelativeUrl('/sites/dev/Documents/" + n + ".txt')/$value").contains("File Not Found"));
			assertTrue(items("Documents", n).contains("\"results\":[]"));
		}
	}

	/** No ID at all gives 'Input is empty' and deletes nothing. */
	@Test
	void noIdIsInputEmpty() throws Exception {
		String out = delete("Orders", "");
		assertTrue(out.contains("<Success>false</Success>") && out.contains("Input is empty"), out);
	}
}
