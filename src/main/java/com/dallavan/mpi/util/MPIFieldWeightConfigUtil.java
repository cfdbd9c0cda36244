package com.dallavan.mpi.util;

import com.dallavan.mpi.model.ModelDataOperationException;

import ctd.resource.ResourceCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reads and edits the match weights in classpath mpi/weight/default.xml, the file that
 * core.DefaultWeight loads (and reloads when it changes).
 * <p>
 * File form: root @datumn; &lt;field name [delay]&gt; holding one &lt;weight id type="string|pinyin"
 * value/&gt; per rule; groups &lt;fields id weight&gt;&lt;field name/&gt;...&lt;/fields&gt;. The older single
 * rule &lt;field name weight/&gt; is read as a string rule. A rule record (MPI_WeightConfig) is
 * {id, F: the field name or the group's names joined by ",", weight, pinyin: "1" for a pinyin
 * rule, else "0"}.
 */
public class MPIFieldWeightConfigUtil {

	private static final String PATH = "/mpi/weight/default.xml";

	/** DefaultWeight's datum when the file sets none. */
	private static final String DEFAULT_DATUMN = "80";

	/**
	 * The weight file as a document (an empty one when the file is missing). Rules without an id
	 * get one: "&lt;name&gt;_&lt;type&gt;" for a single rule, the names joined by "_" for a group.
	 *
	 * @throws IllegalStateException when the file cannot be parsed
	 */
	public Document getWeightDoc() {
		try {
			return readDoc();
		} catch (ModelDataOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The rule element with this id: a field's &lt;weight&gt; or a &lt;fields&gt; group; null if none. */
	public Element loadNode(Document doc, Object id) {
		String key = String.valueOf(id);
		Element root = doc.getRootElement();
		for (Element f : elements(root, "field")) {
			for (Element w : elements(f, "weight")) {
				if (key.equals(w.attributeValue("id"))) {
					return w;
				}
			}
		}
		for (Element g : elements(root, "fields")) {
			if (key.equals(g.attributeValue("id"))) {
				return g;
			}
		}
		return null;
	}

	/** A rule of one field: F names no more than one field. */
	public boolean isSingle(Map<String, Object> body) {
		return String.valueOf(body.get("F")).indexOf(',') < 0;
	}

	/** Whether a rule of the same field and kind (string or pinyin), or a group of the same fields, exists. */
	public boolean checkExist(Map<String, Object> body) throws ModelDataOperationException {
		Element root = readDoc().getRootElement();
		if (isSingle(body)) {
			return findWeight(root, fieldName(body), type(body)) != null;
		}
		return findGroup(root, names(body)) != null;
	}

	public void createSingle(Map<String, Object> body) throws ModelDataOperationException {
		Document doc = readDoc();
		String name = fieldName(body);
		if (findWeight(doc.getRootElement(), name, type(body)) != null) {
			throw new ModelDataOperationException(3003, "Weight of field " + name + " exists.");
		}
		Element w = fieldElement(doc.getRootElement(), name).addElement("weight");
		w.addAttribute("id", String.valueOf(body.get("id")));
		setWeight(w, body);
		save(doc);
	}

	public void createGroup(Map<String, Object> body) throws ModelDataOperationException {
		Document doc = readDoc();
		List<String> names = names(body);
		if (findGroup(doc.getRootElement(), names) != null) {
			throw new ModelDataOperationException(3003, "Weight group " + names + " exists.");
		}
		Element g = doc.getRootElement().addElement("fields");
		g.addAttribute("id", String.valueOf(body.get("id")));
		setGroup(g, body);
		save(doc);
	}

	/** Changes the single rule el (of doc, from loadNode) to body's field, kind and weight, and saves doc. */
	public void updateSingle(Document doc, Element el, Map<String, Object> body) throws ModelDataOperationException {
		if (!"weight".equals(el.getName())) {
			throw new ModelDataOperationException(3002, "Record " + el.attributeValue("id") + " is a group.");
		}
		String name = fieldName(body);
		Element same = findWeight(doc.getRootElement(), name, type(body));
		if (same != null && same != el) {
			throw new ModelDataOperationException(3003, "Weight of field " + name + " exists.");
		}
		Element field = el.getParent();
		if (!name.equals(field.attributeValue("name"))) {
			field.remove(el);
			if (elements(field, "weight").isEmpty()) {
				doc.getRootElement().remove(field);
			}
			fieldElement(doc.getRootElement(), name).add(el);
		}
		setWeight(el, body);
		save(doc);
	}

	/** Changes the group el (of doc, from loadNode) to body's fields and weight, and saves doc. */
	public void updateGroup(Document doc, Element el, Map<String, Object> body) throws ModelDataOperationException {
		if (!"fields".equals(el.getName())) {
			throw new ModelDataOperationException(3002, "Record " + el.attributeValue("id") + " is not a group.");
		}
		Element same = findGroup(doc.getRootElement(), names(body));
		if (same != null && same != el) {
			throw new ModelDataOperationException(3003, "Weight group " + names(body) + " exists.");
		}
		setGroup(el, body);
		save(doc);
	}

	/** Removes the rule with this id; a field left without rules goes too. */
	public void remove(Object id) throws ModelDataOperationException {
		Document doc = readDoc();
		Element el = loadNode(doc, id);
		if (el == null) {
			throw new ModelDataOperationException(5506, "Weight record " + id + " not found.");
		}
		Element parent = el.getParent();
		parent.remove(el);
		if ("weight".equals(el.getName()) && elements(parent, "weight").isEmpty()) {
			doc.getRootElement().remove(parent);
		}
		save(doc);
	}

	/** The rule record with this id. */
	public Map<String, Object> loadWeight(Object id) throws ModelDataOperationException {
		Element el = loadNode(readDoc(), id);
		if (el == null) {
			throw new ModelDataOperationException(5506, "Weight record " + id + " not found.");
		}
		return record(el);
	}

	/** The rule records, in file order, whose values equal every entry of args (as text). */
	public List<Map<String, Object>> queryWeight(Map<String, Object> args) throws ModelDataOperationException {
		Element root = readDoc().getRootElement();
		List<Element> rules = new ArrayList<Element>();
		for (Element f : elements(root, "field")) {
			rules.addAll(elements(f, "weight"));
		}
		rules.addAll(elements(root, "fields"));
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		for (Element el : rules) {
			Map<String, Object> r = record(el);
			boolean match = true;
			for (Map.Entry<String, Object> a : args.entrySet()) {
				if (!String.valueOf(a.getValue()).equals(String.valueOf(r.get(a.getKey())))) {
					match = false;
					break;
				}
			}
			if (match) {
				res.add(r);
			}
		}
		return res;
	}

	/**
	 * With op "update", stores body.datumn (a positive number) as the datum. Then, for any op, puts
	 * the stored datum into body.
	 */
	public void mDatumn(Object op, Map<String, Object> body) throws ModelDataOperationException {
		Document doc = readDoc();
		Element root = doc.getRootElement();
		if ("update".equals(op)) {
			String d = String.valueOf(body.get("datumn")).trim();
			try {
				if (!(Float.parseFloat(d) > 0)) {
					throw new NumberFormatException(d);
				}
			} catch (NumberFormatException e) {
				throw new ModelDataOperationException(3002, "Invalid datumn: " + body.get("datumn"), e);
			}
			root.addAttribute("datumn", d);
			save(doc);
		}
		String d = root.attributeValue("datumn");
		body.put("datumn", d == null ? DEFAULT_DATUMN : d);
	}

	private Map<String, Object> record(Element el) {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("id", el.attributeValue("id"));
		if ("weight".equals(el.getName())) {
			r.put("F", el.getParent().attributeValue("name"));
			r.put("weight", el.attributeValue("value"));
			r.put("pinyin", "pinyin".equals(el.attributeValue("type")) ? "1" : "0");
		} else {
			StringBuilder sb = new StringBuilder();
			for (Element f : elements(el, "field")) {
				sb.append(sb.length() > 0 ? "," : "").append(f.attributeValue("name"));
			}
			r.put("F", sb.toString());
			r.put("weight", el.attributeValue("weight"));
			r.put("pinyin", "0");
		}
		return r;
	}

	private static String fieldName(Map<String, Object> body) throws ModelDataOperationException {
		String name = String.valueOf(body.get("F")).trim();
		if (body.get("F") == null || name.length() == 0) {
			throw new ModelDataOperationException(3002, "Missing field name F.");
		}
		return name;
	}

	private static List<String> names(Map<String, Object> body) throws ModelDataOperationException {
		List<String> names = new ArrayList<String>();
		for (String n : String.valueOf(body.get("F")).split(",")) {
			if (n.trim().length() > 0) {
				names.add(n.trim());
			}
		}
		if (body.get("F") == null || names.isEmpty()) {
			throw new ModelDataOperationException(3002, "Missing field names F.");
		}
		return names;
	}

	private static String type(Map<String, Object> body) {
		Object p = body.get("pinyin");
		return "1".equals(String.valueOf(p)) || "true".equals(String.valueOf(p)) ? "pinyin" : "string";
	}

	private static String weight(Map<String, Object> body) throws ModelDataOperationException {
		String w = String.valueOf(body.get("weight")).trim();
		try {
			Float.parseFloat(w);
		} catch (NumberFormatException e) {
			throw new ModelDataOperationException(3002, "Invalid weight: " + body.get("weight"), e);
		}
		return w;
	}

	private static void setWeight(Element w, Map<String, Object> body) throws ModelDataOperationException {
		w.addAttribute("type", type(body));
		w.addAttribute("value", weight(body));
	}

	private static void setGroup(Element g, Map<String, Object> body) throws ModelDataOperationException {
		g.addAttribute("weight", weight(body));
		for (Element f : elements(g, "field")) {
			g.remove(f);
		}
		for (String n : names(body)) {
			g.addElement("field").addAttribute("name", n);
		}
	}

	private static Element findWeight(Element root, String name, String type) {
		for (Element f : elements(root, "field")) {
			if (name.equals(f.attributeValue("name"))) {
				for (Element w : elements(f, "weight")) {
					if (type.equals(w.attributeValue("type"))) {
						return w;
					}
				}
			}
		}
		return null;
	}

	private static Element findGroup(Element root, List<String> names) {
		Set<String> wanted = new HashSet<String>(names);
		for (Element g : elements(root, "fields")) {
			Set<String> have = new HashSet<String>();
			for (Element f : elements(g, "field")) {
				have.add(f.attributeValue("name"));
			}
			if (have.equals(wanted)) {
				return g;
			}
		}
		return null;
	}

	/** The root's &lt;field&gt; of this name, added when missing. */
	private static Element fieldElement(Element root, String name) {
		for (Element f : elements(root, "field")) {
			if (name.equals(f.attributeValue("name"))) {
				return f;
			}
		}
		Element f = root.addElement("field");
		f.addAttribute("name", name);
		return f;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element parent, String name) {
		return new ArrayList<Element>(parent.elements(name));
	}

	/** The weight file; where it does not exist yet, the place under the classpath root. */
	private static File weightFile() {
		try {
			return ResourceCenter.load("classpath:", PATH, false).getFile();
		} catch (IOException e) {
			return new File(ResourceCenter.getAbstractClassPath(PATH.substring(1)));
		}
	}

	private static Document readDoc() throws ModelDataOperationException {
		File file = weightFile();
		Document doc;
		if (file.exists()) {
			SAXReader reader = new SAXReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser keeps its defaults
			}
			try {
				doc = reader.read(file);
			} catch (DocumentException e) {
				throw new ModelDataOperationException(5002, "Parse weight file " + file + " failed.", e);
			}
		} else {
			doc = DocumentHelper.createDocument();
			doc.addElement("weights");
		}
		normalize(doc.getRootElement());
		return doc;
	}

	/** Moves the older &lt;field name weight/&gt; into a string &lt;weight&gt; rule and gives every rule an id. */
	private static void normalize(Element root) {
		for (Element f : elements(root, "field")) {
			String name = f.attributeValue("name");
			if (f.attribute("weight") != null) {
				Element w = f.addElement("weight");
				w.addAttribute("id", f.attributeValue("id"));
				w.addAttribute("type", "string");
				w.addAttribute("value", f.attributeValue("weight"));
				f.remove(f.attribute("weight"));
				if (f.attribute("id") != null) {
					f.remove(f.attribute("id"));
				}
			}
			for (Element w : elements(f, "weight")) {
				if (w.attributeValue("id") == null) {
					w.addAttribute("id", name + "_" + w.attributeValue("type"));
				}
			}
		}
		for (Element g : elements(root, "fields")) {
			if (g.attributeValue("id") == null) {
				StringBuilder id = new StringBuilder();
				for (Element f : elements(g, "field")) {
					id.append(id.length() > 0 ? "_" : "").append(f.attributeValue("name"));
				}
				g.addAttribute("id", id.toString());
			}
		}
	}

	private static void save(Document doc) throws ModelDataOperationException {
		File file = weightFile();
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		} catch (IOException e) {
			throw new ModelDataOperationException(5002, "Write weight file " + file + " failed.", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already reported or written
				}
			}
		}
	}
}
