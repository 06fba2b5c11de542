package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.DocumentProperty;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.FieldValueValidator;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPDocumentUtils;
import com.tibco.bw.runtime.ActivityFault;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;

/**
 * Add List Item through the runner against the stand-in: each form the factory picks, and the rules they rest on.
 */
class AddListItemRestActivityTest extends StandInSupport {

	static String add(String list, String type, String input) throws Exception {
		return run(config("AddListItemRestActivity", list, "config.ContentType=" + type), "<ActivityInput>" + input + "</ActivityInput>");
	}

	static String items(String list, String title) throws Exception {
		return get("/_api/web/lists/GetByTitle('" + list + "')/items?$filter=Title eq '" + title + "'");
	}

	/** The item of the file (or folder) at the path under /sites/dev. */
	static String item(String path) throws Exception {
		return get("/_api/web/Get" + (path.contains(".") ? "File" : "Folder") + "ByServerRelativeUrl('/sites/dev/" + path + "')/ListItemAllFields");
	}

	static String bytes(String path) throws Exception {
		return get("/_api/web/GetFileByServerRelativeUrl('/sites/dev/" + path + "')/$value");
	}

	static void ok(String out) {
		assertTrue(out.contains("<Success>true</Success>") && !out.contains("<Success>false</Success>"), out);
	}

	/** Generic items: several FieldValues in one run each become an item with their values; RootFolder puts one into that folder. */
	@Test
	void addsListItems() throws Exception {
		ok(add("Orders", "Item", "<Items><FieldValues><Title>addA</Title><Quantity>12</Quantity><Status>New</Status><Due_Date>2025-03-01T08:00:00Z</Due_Date>"
				+ "<Website><URL>https://example.com/a</URL><Description>site</Description></Website></FieldValues>"
				+ "<FieldValues><Title>addB</Title><Approved>true</Approved></FieldValues></Items>"));
		String a = items("Orders", "addA");
		assertTrue(a.contains("\"Quantity\":12") && a.contains("\"Status\":\"New\"") && a.contains("\"DueDate\":\"2025-03-01T08:00:00Z\"")
				&& a.contains("\"Url\":\"https://example.com/a\"") && a.contains("\"Description\":\"site\""), a);
		assertTrue(items("Orders", "addB").contains("\"Approved\":true"));
		ok(add("Projects", "Folder", "<Items><FieldValues><Name>addGenF</Name></FieldValues></Items>"));
		ok(add("Projects", "Item", "<RootFolder>addGenF</RootFolder><Items><FieldValues><Title>addC</Title></FieldValues></Items>"));
		assertTrue(items("Projects", "addC").contains("\"FileRef\":\"/sites/dev/Lists/Projects/addGenF/"));
	}

	/** A document is stored with its bytes and values; in a library that forces checkout it ends checked in. */
	@Test
	void addsDocument() throws Exception {
		ok(add("Documents", "Document", "<FileName>addDoc.txt</FileName><FileContent>" + base64("doc body") + "</FileContent>"
				+ "<OverwriteExistFile>true</OverwriteExistFile><Item><FieldValues><Title>addDoc</Title></FieldValues></Item>"));
		assertEquals("doc body", bytes("Documents/addDoc.txt"));
		assertTrue(item("Documents/addDoc.txt").contains("\"Title\":\"addDoc\""));
		ok(add("Controlled Documents", "Document", "<FileName>addCtl.txt</FileName><FileContent>" + base64("controlled") + "</FileContent>"
				+ "<Item><FieldValues><Title>addCtl</Title></FieldValues></Item>"));
		assertEquals("controlled", bytes("ControlledDocuments/addCtl.txt"));
		assertTrue(item("ControlledDocuments/addCtl.txt").contains("\"Title\":\"addCtl\""));
		assertTrue(checkedIn("/sites/dev/ControlledDocuments/addCtl.txt"), "left checked out");
	}

	/** A Video takes its content from Preview_Image_URL/URL and becomes a video set holding the file; a document added after it still gets its values. */
	@Test
	void addsVideoFromUrl() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/addClip.mp4", x -> {
			byte[] b = "video bytes".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			ok(add("Videos", "Video", "<Items><FieldValues><Title>addClip</Title><Preview_Image_URL><URL>http://127.0.0.1:" + http.getAddress().getPort()
					+ "/addClip.mp4</URL><Description>d</Description></Preview_Image_URL></FieldValues></Items>"));
		} finally {
			http.stop(0);
		}
		assertEquals("video bytes", bytes("Videos/addClip.mp4/addClip.mp4"));
		assertTrue(get("/_api/web/GetFolderByServerRelativeUrl('/sites/dev/Videos/addClip.mp4')/ListItemAllFields").contains("\"Title\":\"addClip\""));
		ok(add("Documents", "Document", "<FileName>addAfterClip.txt</FileName><FileContent>" + base64("after") + "</FileContent>"));
	}

	/** A folder is made in a list, and in a Links list through addFolderToLinks. */
	@Test
	void addsFolders() throws Exception {
		ok(add("Projects", "Folder", "<Items><FieldValues><Name>addFold</Name></FieldValues></Items>"));
		assertTrue(item("Lists/Projects/addFold").contains("\"FileSystemObjectType\":1"));
		ok(add("Links", "Folder", "<Items><FieldValues><Name>addLinkFold</Name></FieldValues></Items>"));
		assertTrue(item("Lists/Links/addLinkFold").contains("\"FileSystemObjectType\":1"));
	}

	/** A link to a document is stored as Name.aspx from the template, with its URL set. */
	@Test
	void addsDocumentLink() throws Exception {
		ok(add("Documents", "Link to a Document", "<Items><FieldValues><Name>addLink</Name><URL><URL>https://example.com/x</URL><Description>x</Description></URL></FieldValues></Items>"));
		assertEquals(new String(SPDocumentUtils.getDocumentLinkTemplate(), StandardCharsets.UTF_8), bytes("Documents/addLink.aspx"));
		assertTrue(item("Documents/addLink.aspx").contains("\"Url\":\"https://example.com/x\""));
	}

	/** A wiki page is made as Name.aspx with its content set. */
	@Test
	void addsWikiPage() throws Exception {
		ok(add("Wiki Pages", "Wiki Page", "<Items><FieldValues><Name>addWiki</Name><Wiki_Content>Hello wiki</Wiki_Content></FieldValues></Items>"));
		assertTrue(bytes("WikiPages/addWiki.aspx").contains("<div class=\"wiki\">"));
		assertTrue(item("WikiPages/addWiki.aspx").contains("\"WikiField\":\"Hello wiki\""));
	}

	/** A value a check refuses is output with Success false and an ErrorMessage, nothing is added; an unknown field is a fault. */
	@Test
	void refusedValueIsOutputUnknownFieldIsFault() throws Exception {
		String out = add("Orders", "Item", "<Items><FieldValues><Title>addBad</Title><Quantity>1001</Quantity></FieldValues></Items>");
		assertTrue(out.contains("<Success>false</Success>") && out.contains("<ErrorMessage>Input validation failed: The value of field [Quantity] is invalid"), out);
		assertTrue(items("Orders", "addBad").contains("\"results\":[]"));
		ActivityFault f = assertThrows(ActivityFault.class, () -> add("Orders", "Item", "<Items><FieldValues><Bogus>x</Bogus></FieldValues></Items>"));
		assertTrue(f.getMessage().contains("fieldName is invalid:Bogus"), f.getMessage());
	}

	/** FieldValueValidator: required and empty, URL form, inclusive number bounds, choices without and with fill-in. */
	@Test
	void fieldValueValidatorRules() {
		FieldValueValidator v = new FieldValueValidator();
		SPField title = field("{'FieldTypeKind':2,'Required':true}"), url = field("{'FieldTypeKind':11,'Required':true}");
		SPField num = field("{'FieldTypeKind':9,'MinimumValue':0,'MaximumValue':10}");
		String choices = "'Choices':{'results':['New','Active']}";
		SPField choice = field("{'FieldTypeKind':6," + choices + "}"), fillIn = field("{'FieldTypeKind':6,'FillInChoice':true," + choices + "}");
		for (Executable ok : new Executable[] { () -> v.checkFieldValue(title, "x"), () -> v.checkFieldValue(url, "https://h/p"),
				() -> v.checkFieldValue(num, "0"), () -> v.checkFieldValue(num, "10"), () -> v.checkFieldValue(choice, "Active"),
				() -> v.checkFieldValue(fillIn, "Other") })
			assertDoesNotThrow(ok);
		for (Executable bad : new Executable[] { () -> v.checkFieldValue(title, " "), () -> v.checkFieldValue(url, "ftp://h/p"),
				() -> v.checkFieldValue(url, "http://"), () -> v.checkFieldValue(num, "10.5"), () -> v.checkFieldValue(num, "-1"),
				() -> v.checkFieldValue(num, "ten"), () -> v.checkFieldValue(choice, "Other"), () -> v.checkFieldValue(choice, "new") })
			assertThrows(RuntimeException.class, bad);
	}

	static SPField field(String json) {
		return new SPField(new JSONObject(json).put("InternalName", "F").put("Title", "F"));
	}

	/** SPAddFolder joins Name under RootFolder: relative with slashes trimmed, and under an absolute URL only the last segment. */
	@Test
	void folderPathUnderRootFolder() throws Exception {
		ok(add("Projects", "Folder", "<Items><FieldValues><Name>addRoot</Name></FieldValues></Items>"));
		ok(add("Projects", "Folder", "<RootFolder>/addRoot/</RootFolder><Items><FieldValues><Name>Sub</Name></FieldValues></Items>"));
		assertTrue(item("Lists/Projects/addRoot/Sub").contains("\"FileSystemObjectType\":1"));
		ok(add("Projects", "Folder", "<RootFolder>" + site() + "/Lists/Projects/addRoot</RootFolder><Items><FieldValues><Name>X/Abs</Name></FieldValues></Items>"));
		assertTrue(item("Lists/Projects/addRoot/Abs").contains("\"FileSystemObjectType\":1"));
	}

	/** SPAddDocumentListItem: RootFolder "F" and a path already under the list root both mean that folder; empty and too-big documents are output errors, a local file's limit whatever limit was asked before. */
	@Test
	void documentFolderAndContentRules(@TempDir Path dir) throws Exception {
		ok(add("Documents", "Folder", "<Items><FieldValues><Name>addReports</Name></FieldValues></Items>"));
		ok(add("Documents", "Document", "<RootFolder>addReports</RootFolder><FileName>r1.txt</FileName><FileContent>" + base64("r1") + "</FileContent>"));
		ok(add("Documents", "Document", "<RootFolder>/sites/dev/Documents/addReports</RootFolder><FileName>r2.txt</FileName><FileContent>" + base64("r2") + "</FileContent>"));
		assertEquals("r1r2", bytes("Documents/addReports/r1.txt") + bytes("Documents/addReports/r2.txt"));
		String out = add("Documents", "Document", "<FileName>addEmpty.txt</FileName><FileContent></FileContent>");
		assertTrue(out.contains("<Success>false</Success>") && out.contains("Document is empty"), out);
		assertTrue(DocumentProperty.getMessage_FileTooBig(false).endsWith("less than 100.0 M"));
		Path big = dir.resolve("big.bin");
		try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw")) {
			f.setLength(250L * 1024 * 1024 + 1);
		}
		out = add("Documents", "Document", "<FileName>addBig.bin</FileName><LocalFileLocation>" + big + "</LocalFileLocation>");
		assertTrue(out.contains("<Success>false</Success>") && out.contains("too big,it must be less than 250.0 M"), out);
	}
}
