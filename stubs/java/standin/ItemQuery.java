// Part of the SharePoint stand-in (a stand-in for a server that cannot be had here): OData and CAML item queries.
package standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import standin.Site.Field;
import standin.Site.Fault;
import standin.Site.Item;
import standin.Site.SpList;

/**
 * A query over a list's items: a filter (OData $filter or CAML Where), an order, and for CAML the view fields and row limit.
 */
final class ItemQuery {
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(?:datetime)?'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?)(?![\\w.])|([A-Za-z_][\\w/.]*)|([(),]))");
	/**
	 * CAML operators outside this map, such as In or DateRangesOverlap, give a 400 here, while
	 * SharePoint evaluates them.
	 */
	private static final Map<String, String> CAML_OPS = Map.of("Eq", "eq", "Neq", "ne", "Gt", "gt", "Lt", "lt", "Geq", "ge",
			"Leq", "le", "Contains", "contains", "BeginsWith", "startswith", "IsNull", "null", "IsNotNull", "notnull");

	private final SpList list;
	private Predicate<Item> where = i -> true;
	private Comparator<Item> order = (a, b) -> 0;
	/** CAML view fields, null for all. */
	Set<String> fields;
	int rowLimit;
	/** OData filter tokens: {string, number, word, punctuation}, and the parse position. */
	private final List<String[]> tokens = new ArrayList<>();
	private int pos;

	private ItemQuery(SpList list) {
		this.list = list;
	}

	/** The list's items that match, in order (then by ID), cut to the row limit. */
	List<Item> run() {
		List<Item> r = list.items.stream().filter(where).sorted(order.thenComparingInt(i -> i.id)).toList();
		return rowLimit > 0 && r.size() > rowLimit ? r.subList(0, rowLimit) : r;
	}

	/** A query from OData $filter and $orderby ("F [asc|desc], .."); either may be null. */
	static ItemQuery odata(SpList list, String filter, String orderBy) {
		ItemQuery q = new ItemQuery(list);
		if (filter != null && !filter.isBlank()) {
			Matcher m = TOKEN.matcher(filter);
			while (m.regionStart() < filter.length() && m.lookingAt()) {
				q.tokens.add(new String[] { m.group(1) == null ? null : m.group(1).replace("''", "'"), m.group(2), m.group(3), m.group(4) });
				m.region(m.end(), filter.length());
			}
			try {
				if (!filter.substring(m.regionStart()).isBlank())
					throw new IllegalArgumentException();
				q.where = q.or();
				if (q.pos < q.tokens.size())
					throw new IllegalArgumentException();
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				throw new Fault(400, Site.CLIENT_QUERY, "The expression \"" + filter + "\" is not valid.");
			}
		}
		if (orderBy != null)
			for (String k : orderBy.split(","))
				if (!k.isBlank()) {
					String[] p = k.trim().split("\\s+");
					q.orderBy(p[0], p.length < 2 || !p[1].equalsIgnoreCase("desc"));
				}
		return q;
	}

	/** A query from a CAML View: Where, OrderBy, ViewFields, RowLimit; Scope Recursive(All) reaches into folders. */
	static ItemQuery caml(SpList list, String viewXml) {
		ItemQuery q = new ItemQuery(list);
		Element view;
		try {
			view = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(viewXml))).getDocumentElement();
		} catch (Exception e) {
			throw new Fault(400, Site.ARGUMENT, "The CAML query is not valid XML: " + e.getMessage());
		}
		String scope = view.getAttribute("Scope");
		q.where = scope.equals("RecursiveAll") ? i -> true : scope.equals("Recursive") ? i -> !i.folder()
				: i -> Site.parent(i.path()).equalsIgnoreCase(list.root);
		Element where = first(view, "Where");
		if (where != null && !children(where).isEmpty())
			q.where = q.where.and(q.caml(children(where).get(0)));
		Element orderBy = first(view, "OrderBy");
		if (orderBy != null)
			for (Element f : children(orderBy))
				q.orderBy(f.getAttribute("Name"), !f.getAttribute("Ascending").equalsIgnoreCase("FALSE"));
		NodeList vf = view.getElementsByTagName("ViewFields");
		for (int i = 0; i < vf.getLength(); i++) {
			if (q.fields == null)
				q.fields = new LinkedHashSet<>();
			for (Element f : children((Element) vf.item(i)))
				q.fields.add(f.getAttribute("Name"));
		}
		Element rowLimit = first(view, "RowLimit");
		q.rowLimit = rowLimit == null ? 0 : Integer.parseInt(rowLimit.getTextContent().trim());
		return q;
	}

	private static Element first(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	private static List<Element> children(Element e) {
		List<Element> r = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element c)
				r.add(c);
		return r;
	}

	private Predicate<Item> caml(Element e) {
		String tag = e.getTagName();
		// And and Or take any number of conditions here, one or three included, whereas CAML
		// defines each And and Or over exactly two conditions.
		if (tag.equals("And") || tag.equals("Or"))
			return children(e).stream().map(this::caml).reduce(tag.equals("And") ? Predicate::and : Predicate::or)
					.orElseThrow(() -> new Fault(400, Site.ARGUMENT, "<" + tag + "> needs conditions."));
		String op = CAML_OPS.get(tag);
		Element ref = first(e, "FieldRef"), value = first(e, "Value");
		if (op == null || ref == null)
			throw new Fault(400, Site.ARGUMENT, "The CAML condition <" + tag + "> is not supported.");
		return compare(ref.getAttribute("Name"), op, value == null ? null : value.getTextContent());
	}

	private void orderBy(String name, boolean ascending) {
		Field f = field(name);
		Comparator<Item> c = (a, b) -> Site.compare(f, a.values.get(f.name), b.values.get(f.name));
		order = order.thenComparing(ascending ? c : c.reversed());
	}

	private Field field(String name) {
		Field f = list.field(name);
		if (f == null)
			throw new Fault(400, Site.ARGUMENT, "Column '" + name + "' does not exist. It may have been deleted by another user.");
		return f;
	}

	/** The field's value against a literal: eq ne gt lt ge le contains startswith null notnull; a null literal tests for no value. */
	private Predicate<Item> compare(String name, String op, String literal) {
		Field f = field(name);
		boolean text = op.equals("contains") || op.equals("startswith");
		String lit = text ? literal : op.endsWith("null") ? null : Site.normalize(f, literal);
		if (lit == null) {
			boolean set = op.equals("ne") || op.equals("notnull");
			return i -> (i.values.get(f.name) != null) == set;
		}
		String low = lit.toLowerCase();
		return i -> {
			String v = i.values.get(f.name);
			if (v == null)
				return op.equals("ne");
			if (text)
				return op.equals("contains") ? v.toLowerCase().contains(low) : v.toLowerCase().startsWith(low);
			int c = Site.compare(f, v, lit);
			return switch (op) {
			case "eq" -> c == 0;
			case "ne" -> c != 0;
			case "gt" -> c > 0;
			case "lt" -> c < 0;
			case "ge" -> c >= 0;
			default -> c <= 0;
			};
		};
	}

	private boolean word(String w) {
		if (pos < tokens.size() && w.equalsIgnoreCase(tokens.get(pos)[2])) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String p) {
		if (!p.equals(tokens.get(pos++)[3]))
			throw new IllegalArgumentException(p);
	}

	/** The next token as a field name (word) or a literal (string, number, true/false/null). */
	private String operand() {
		String[] t = tokens.get(pos++);
		if (t[3] != null)
			throw new IllegalArgumentException(t[3]);
		return t[0] != null ? t[0] : t[1] != null ? t[1] : t[2].equalsIgnoreCase("null") ? null : t[2];
	}

	private Predicate<Item> or() {
		Predicate<Item> p = and();
		while (word("or"))
			p = p.or(and());
		return p;
	}

	private Predicate<Item> and() {
		Predicate<Item> p = unary();
		while (word("and"))
			p = p.and(unary());
		return p;
	}

	private Predicate<Item> unary() {
		if (word("not"))
			return unary().negate();
		if ("(".equals(tokens.get(pos)[3])) {
			pos++;
			Predicate<Item> p = or();
			expect(")");
			return p;
		}
		String name = operand();
		Predicate<Item> p;
		if (name.equalsIgnoreCase("substringof") || name.equalsIgnoreCase("startswith")) {
			expect("(");
			String a = operand();
			expect(",");
			String b = operand();
			expect(")");
			boolean sub = name.equalsIgnoreCase("substringof");
			p = compare(sub ? b : a, sub ? "contains" : "startswith", sub ? a : b);
			if (!word("eq"))
				return p;
			return Boolean.parseBoolean(operand()) ? p : p.negate();
		}
		String op = tokens.get(pos++)[2].toLowerCase();
		if (!Arrays.asList("eq", "ne", "gt", "lt", "ge", "le").contains(op))
			throw new IllegalArgumentException(op);
		return compare(name, op, operand());
	}
}
