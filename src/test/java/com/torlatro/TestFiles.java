/*
 * Makes test inputs as strings and files, and reads generated documents back. XForm text is built
 * in memory and then written into the storage folder layout the program reads. .docx templates are
 * written with docx4j and read back by pulling the text runs out of the document XML. Every helper
 * is static, and nothing is kept between calls.
 */
package com.torlatro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Test data made on the fly: forms in a storage folder, Word templates, and reading them back.
 */
public final class TestFiles {

	/**
	 * Other test classes build their storage paths from this name, so it must match the folder the
	 * program uses.
	 */
	public static final String STORAGE = "TorlaTro Sync Storage";

	private TestFiles() {
	}

	/** A small valid XForm with the given id and title and the given body fields (all text). */
	public static String form(String id, String title, String... fields) {
		// Each field feeds three parts in step: an empty instance element, a string bind and an
		// input labelled with its own name. Names, id and title go in unescaped, so they must
		// already be valid XML.
		StringBuilder instance = new StringBuilder();
		StringBuilder binds = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (String field : fields) {
			instance.append('<').append(field).append("/>");
			binds.append("<bind nodeset=\"/data/").append(field).append("\" type=\"string\"/>\n");
			body.append("<input ref=\"/data/").append(field).append("\"><label>").append(field).append("</label></input>\n");
		}
		// The instance always ends with meta/instanceID, bound as readonly. For example, form("m",
		// "M", "a") gives the instance <data id="m"
		// version="3"><a/><meta><instanceID/></meta></data>.
		return "<?xml version=\"1.0\"?>\n"
				+ "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">\n"
				+ "<h:head><h:title>" + title + "</h:title><model>\n"
				+ "<instance><data id=\"" + id + "\" version=\"3\">" + instance + "<meta><instanceID/></meta></data></instance>\n"
				+ binds
				+ "<bind nodeset=\"/data/meta/instanceID\" type=\"string\" readonly=\"true()\"/>\n"
				+ "</model></h:head>\n<h:body>" + body + "</h:body></h:html>\n";
	}

	/** Puts a form into the storage under parent, where the program keeps new forms; returns form.xml. */
	public static File storeForm(File parent, String id, String xml) throws IOException {
		// The folder is named "FORMID - " plus the id under "forms by id".
		// ServerFixture.submission depends on that prefix, and writeStringToFile creates the
		// missing parent folders.
		File file = new File(parent, STORAGE + "/forms by id/FORMID - " + id + "/form.xml");
		FileUtils.writeStringToFile(file, xml, "UTF-8");
		return file;
	}

	/** A Word document with one paragraph holding a MERGEFIELD for each name. */
	public static void docxTemplate(File file, String... fieldNames) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		// The namespace is declared on the paragraph itself so that unmarshalString can resolve
		// the w: prefix without a surrounding document.
		StringBuilder p = new StringBuilder("<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
		for (String name : fieldNames) {
			// For each name this adds a "name=" run, then a simple MERGEFIELD showing the
			// placeholder x, then a "; " run. Names a and b therefore read back as "a=x; b=x; ".
			p.append("<w:r><w:t xml:space=\"preserve\">").append(name).append("=</w:t></w:r>")
					.append("<w:fldSimple w:instr=\" MERGEFIELD ").append(name).append(" \"><w:r><w:t>x</w:t></w:r></w:fldSimple>")
					.append("<w:r><w:t xml:space=\"preserve\">; </w:t></w:r>");
		}
		pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(p.append("</w:p>").toString()));
		pkg.save(file);
	}

	/** The text of a Word document's body: its text runs joined. */
	public static String docxText(File file) throws IOException {
		// This reads word/document.xml straight from the zip, so text held in headers, footers or
		// other parts is not included.
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("word/document.xml");
			try (InputStream in = zip.getInputStream(entry)) {
				StringBuilder text = new StringBuilder();
				// The pattern matches <w:t> with or without attributes such as xml:space. Tags
				// like <w:tab> do not match, because a space or ">" must follow "w:t". The text is
				// taken raw, so entities such as &amp; stay escaped, and runs are joined with no
				// separator.
				Matcher run = Pattern.compile("<w:t(?: [^>]*)?>([^<]*)</w:t>").matcher(IOUtils.toString(in, "UTF-8"));
				while (run.find()) {
					text.append(run.group(1));
				}
				return text.toString();
			}
		}
	}
}
