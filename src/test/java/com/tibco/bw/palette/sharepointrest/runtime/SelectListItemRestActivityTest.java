/*
 * Tests the Select List Item activity end to end. Each test first adds its own Orders items
 * through the Add activity, with titles that start with the test's name so that later filters
 * match only those items. It then selects them through the runner and reads the output XML with a
 * regex. The query comes from one of three sources chosen by config.Source: field values, CAML
 * text or OData. One test keeps a single runner session across runs, and the last test calls the
 * field-type mapper directly on a DOM node.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.bw.palette.sharepointrest.runtime.base.SharePointRestAbstractActivity;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPFieldTypeMapperRT;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;

import host.Runner;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.genxdm.dom.DomProcessingContext;
import org.genxdm.mutable.MutableModel;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Select List Item through the runner on items added by the Add activity, and the rules it rests on.
 */
class SelectListItemRestActivityTest extends StandInSupport {

	/** Adds Orders items, one per "title:quantity". */
	private static void add(String... items) throws Exception {
		// The input is built as raw XML without escaping, so titles and quantities must hold no
		// markup characters. Each item is split on ":", so an item without a colon throws
		// ArrayIndexOutOfBoundsException.
		StringBuilder in = new StringBuilder("<ActivityInput><Items>");
		for (String it : items)
			in.append("<FieldValues><Title>").append(it.split(":")[0]).append("</Title><Quantity>").append(it.split(":")[1])
					.append("</Quantity></FieldValues>");
		run(config("AddListItemRestActivity", "Orders", "config.ContentType=Item"), in + "</Items></ActivityInput>");
	}

	/**
	 * config.Source goes first and the extra keys follow, so select("ODATA", f,
	 * "config.PageSize=2") passes {"config.Source=ODATA", "config.PageSize=2"}.
	 */
	private static String select(String source, String input, String... extra) throws Exception {
		String[] keys = new String[extra.length + 1];
		keys[0] = "config.Source=" + source;
		System.arraycopy(extra, 0, keys, 1, extra.length);
		return run(config("SelectListItemRestActivity", "Orders", keys), "<ActivityInput>" + input + "</ActivityInput>");
	}

	/** The values of an element, in document order. */
	private static List<String> all(String out, String element) {
		List<String> values = new ArrayList<>();
		// Matches only elements with no attributes and no child elements: <Title>x</Title> is
		// found, but an element carrying an attribute or holding nested elements gives nothing.
		for (Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(out); m.find();)
			values.add(m.group(1));
		return values;
	}

	/** CAML_SIMPLE: Contains on text AND Eq on others; every field of the list comes back. */
	@Test
	void selectsByFieldValues() throws Exception {
		add("selectsByFieldValuesA:5", "selectsByFieldValuesB:6", "selectsByFieldValuesC:5");
		// "ByFieldValuesA" is only part of a stored title, so it matches through Contains.
		// Quantity 5 matches A and C through Eq, and AND leaves only A.
		String out = select("CAML_SIMPLE", "<FieldValues><Title>ByFieldValuesA</Title><Quantity>5</Quantity></FieldValues>");
		assertEquals(List.of("selectsByFieldValuesA"), all(out, "Title"), out);
		assertTrue(out.contains("<ResultCount>1</ResultCount><Source>CAML_SIMPLE</Source>"), out);
		// Fields the input did not name still come back. The forms ending in a space match an
		// element with attributes, so those fields are checked for presence only.
		for (String field : new String[] { "<Quantity>5</Quantity>", "<Due_Date ", "<Website ", "<Status " })
			assertTrue(out.contains(field), out);
	}

	/** CAML_INPUT: ViewFields decide the fields, RowLimit caps the count; text without a Query is a fault. */
	@Test
	void selectsByCamlText() throws Exception {
		add("selectsByCamlTextA:1", "selectsByCamlTextB:2", "selectsByCamlTextC:3");
		// BeginsWith matches all three items, and Quantity descending orders them C(3), B(2),
		// A(1). RowLimit 2 then keeps C and B.
		String out = select("CAML_INPUT", "<CAMLText><![CDATA[<Query><Where><BeginsWith><FieldRef Name='Title'/><Value Type='Text'>selectsByCamlText"
				+ "</Value></BeginsWith></Where><OrderBy><FieldRef Name='Quantity' Ascending='FALSE'/></OrderBy></Query>"
				+ "<ViewFields><FieldRef Name='Title'/></ViewFields><RowLimit>2</RowLimit>]]></CAMLText>");
		assertEquals(List.of("selectsByCamlTextC", "selectsByCamlTextB"), all(out, "Title"), out);
		assertFalse(out.contains("Quantity"), out);
		// Text that does not begin with Query is rejected with an exception instead of being run.
		Exception e = assertThrows(Exception.class, () -> select("CAML_INPUT", "<CAMLText><![CDATA[<Where/>]]></CAMLText>"));
		assertTrue(e.getMessage().contains("CAML text must start with <Query>"), e.getMessage());
	}

	/** ODATA: Select, Filter and OrderBy inputs over the configured ones, PageSize pages, NextPage given back as Page. */
	@Test
	void selectsByOData() throws Exception {
		add("selectsByODataA:1", "selectsByODataB:3", "selectsByODataC:2");
		// The configured Filter matches nothing and the configured OrderBy is Title, so the
		// expected result can only come from the input Filter and OrderBy replacing them.
		String[] cfg = { "config.Select=ID,Title", "config.Filter=Title eq 'none'", "config.OrderBy=Title", "config.PageSize=2" };
		String filter = "<Filter>startswith(Title,'selectsByOData')</Filter><OrderBy>Quantity desc</OrderBy>";
		String out = select("ODATA", filter, cfg);
		// Quantities are A=1, B=3 and C=2, so descending order with PageSize 2 gives B and C on
		// page one and A on page two.
		assertEquals(List.of("selectsByODataB", "selectsByODataC"), all(out, "Title"), out);
		assertFalse(out.contains("<Quantity"), out);
		String next = all(out, "NextPage").get(0); // still XML-escaped, so it goes back as it is
		out = select("ODATA", filter + "<Page>" + next + "</Page>", cfg);
		assertEquals(List.of("selectsByODataA"), all(out, "Title"), out);
		// The last page carries no NextPage element.
		assertFalse(out.contains("NextPage"), out);
	}

	/** One instance over several runs, as the engine runs it: no run keeps a RowLimit, Page, Filter, OrderBy or task of an earlier one. */
	@Test
	void runsOfOneInstanceKeepNoInput() throws Exception {
		// Stored quantities are A=1, B=2, C=3 and D=4.
		add("runsOfOneA:1", "runsOfOneB:2", "runsOfOneC:3", "runsOfOneD:4");
		try (Runner.Session s = Runner.open(config("SelectListItemRestActivity", "Orders", "config.Source=ODATA", "config.Select=ID,Title",
				"config.Filter=startswith(Title,'runsOfOne')", "config.OrderBy=Title", "config.PageSize=2"))) {
			// The input filter drops B and orders by Quantity descending, so page one is D and C,
			// with a NextPage.
			String out = s.run("<ActivityInput><Filter>startswith(Title,'runsOfOne') and Title ne 'runsOfOneB'</Filter><OrderBy>Quantity desc</OrderBy></ActivityInput>");
			assertEquals(List.of("runsOfOneD", "runsOfOneC"), all(out, "Title"), out);
			assertTrue(out.contains("<NextPage>"), out);
			// An empty input must fall back to the configured filter and OrderBy Title and start
			// at page one, giving A and B. A kept Filter, OrderBy or Page from the first run would
			// give another list.
			out = s.run("<ActivityInput/>");
			assertEquals(List.of("runsOfOneA", "runsOfOneB"), all(out, "Title"), out);
			// Reads the private executingTasks map through reflection; an empty map after both
			// runs means no task outlived its run.
			Field tasks = SharePointRestAbstractActivity.class.getDeclaredField("executingTasks");
			tasks.setAccessible(true);
			assertTrue(((Map<?, ?>) tasks.get(s.getActivity())).isEmpty());
		}
		String query = "<Query><Where><BeginsWith><FieldRef Name='Title'/><Value Type='Text'>runsOfOne</Value></BeginsWith></Where></Query>";
		try (Runner.Session s = Runner.open(config("SelectListItemRestActivity", "Orders", "config.Source=CAML_INPUT", "config.PageSize=2"))) {
			// The input RowLimit 3 overrides PageSize 2. The next run has no RowLimit and returns
			// 2 items, so the 3 was not kept.
			assertEquals(3, all(s.run("<ActivityInput><CAMLText><![CDATA[" + query + "<RowLimit>3</RowLimit>]]></CAMLText></ActivityInput>"), "Title").size());
			assertEquals(2, all(s.run("<ActivityInput><CAMLText><![CDATA[" + query + "]]></CAMLText></ActivityInput>"), "Title").size());
		}
	}

	/**
	 * Builds a field with internal name F, title "My Field" and the given FieldTypeKind, and
	 * returns the node the mapper makes for the value. The element's name comes from the title
	 * with the space turned into an underscore (My_Field).
	 */
	private static Element output(int kind, String value) throws Exception {
		DomProcessingContext cx = new DomProcessingContext();
		Node doc = cx.newDocumentHandler().parse(new InputSource(new StringReader("<r/>")), null);
		MutableModel<Node> m = cx.getModel();
		SPField f = new SPField(new JSONObject().put("InternalName", "F").put("Title", "My Field").put("FieldTypeKind", kind));
		return (Element) SPFieldTypeMapperRT.createOutputNode(m, m.getFactory(doc), f, value, true);
	}

	/** Output values: numbers without their formatting, dates in ISO 8601 UTC, Yes/No as booleans, URLs split, empty as nil. */
	@Test
	void outputValueMapping() throws Exception {
		assertEquals("My_Field", output(9, "1").getTagName());
		// Grouping commas and the trailing " %" are dropped while both decimals stay: "1,234.50 %"
		// gives "1234.50".
		assertEquals("1234.50", output(9, "1,234.50 %").getTextContent());
		assertEquals("1200", output(10, "$1,200").getTextContent());
		// The +02:00 offset is taken off, turning 10:00 into 08:00Z. A value with no zone, as in
		// the next line, is read as UTC.
		assertEquals("2025-03-01T08:00:00Z", output(4, "2025-03-01T10:00:00+02:00").getTextContent());
		assertEquals("2025-03-01T08:00:00Z", output(4, "2025-03-01 08:00:00").getTextContent());
		assertEquals("true", output(8, "Yes").getTextContent());
		// "no" in lower case still maps to false, as "Yes" maps to true.
		assertEquals("false", output(8, "no").getTextContent());
		// The value is split at the comma into a URL child and a Description child, with the space
		// after the comma dropped.
		Element url = output(11, "https://example.com/a, Home page");
		assertEquals("https://example.com/a", url.getElementsByTagName("URL").item(0).getTextContent());
		assertEquals("Home page", url.getElementsByTagName("Description").item(0).getTextContent());
		// Both null and "" give xsi:nil="true" and no text.
		for (String empty : new String[] { null, "" }) {
			Element e = output(2, empty);
			assertEquals("true", e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
			assertEquals("", e.getTextContent());
		}
	}
}
