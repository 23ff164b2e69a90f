/*
 * Builds the flat field list behind FormFieldRetriever with a recursive depth-first walk of a
 * JavaRosa instance tree. retrieveFields first settles on one locale; walk then visits each child
 * of the root, building hyphen-joined names, tracking the repeat depth and whether the node lies
 * under the top-level meta group, and recursing into groups and repeats. newField creates each
 * entry and sets the repeat and metadata flags, and describe adds the caption, choices and
 * constraint from the bound question. The exportMode flag, fixed at construction, decides whether
 * a geopoint becomes one field or four decimal parts.
 */
package com.torlatro.commons.forms;

import com.torlatro.commons.forms.client.FormField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.QuestionDef;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.condition.Constraint;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.core.services.locale.Localizer;
import org.javarosa.xpath.XPathConditional;

/**
 * Walks a form's instance tree depth-first in document order and builds a FormField for each node
 * below the given root (see FormFieldRetriever for the flags). Captions, choices and appearance come
 * from the bound question; constraints stay in XForm notation.
 */
public class FormFieldRetrieverImpl implements FormFieldRetriever<FormField> {

	/** The export columns of a geopoint, appended to its long name with "-". */
	private static final String[] GEOPOINT_PARTS = { "Latitude", "Longitude", "Altitude", "Accuracy" };

	/** Name of the top-level group that holds the form's metadata. */
	private static final String META_GROUP_NAME = "meta";

	/**
	 * Source of the localizer and of the questions that describe looks up by reference.
	 */
	private final FormDef formDef;
	/**
	 * The walk starts here; only its descendants become fields, never the root itself.
	 */
	private final TreeElement root;
	/**
	 * Fixed per instance; it changes only how geopoint leaves are emitted.
	 */
	private final boolean exportMode;

	/** Set by FormFieldRetrieverJRImpl, so that the fields are JRFormField objects. */
	boolean createJRFields = false;

	/** Builder mode: a geopoint is one field of type 10. */
	public FormFieldRetrieverImpl(FormDef formDef, TreeElement root) {
		// Delegates with exportMode false, so includeOriginalFields has no effect on instances
		// built this way.
		this(formDef, root, false);
	}

	/**
	 * @param exportMode true: fields follow the CSV export, a geopoint gives its exportable decimal
	 *                   parts -Latitude, -Longitude, -Altitude and -Accuracy (and the unsplit
	 *                   original only with includeOriginalFields); false: a geopoint is one field
	 */
	public FormFieldRetrieverImpl(FormDef formDef, TreeElement root, boolean exportMode) {
		this.formDef = formDef;
		this.root = root;
		this.exportMode = exportMode;
	}

	@Override
	public List<FormField> retrieveFields(boolean includeRepeats, boolean includeOriginalFields,
			boolean includeGroups) {
		// A null selector makes the locale fall back to the localizer's defaults.
		return retrieveFields(includeRepeats, includeOriginalFields, includeGroups, null);
	}

	@Override
	public List<FormField> retrieveFields(boolean includeRepeats, boolean includeOriginalFields,
			boolean includeGroups, LanguageSelector languageSelector) {
		Localizer localizer = formDef.getLocalizer();
		String locale = null;
		if (localizer != null) {
			// The locale is chosen in order: the selector's choice, then the localizer's default
			// locale, then its current locale. With no localizer the locale stays null, and
			// localize then always returns the inline label text.
			locale = (languageSelector == null) ? null : languageSelector.selectLanguage(formDef);
			if (locale == null)
				locale = localizer.getDefaultLocale();
			if (locale == null)
				locale = localizer.getLocale();
		}

		List<FormField> fields = new ArrayList<FormField>();
		// Starts with an empty prefix, repeat depth 0 and not under meta; an empty prefix is how
		// walk recognises the top-level children.
		walk(root, "", 0, false, includeRepeats, includeOriginalFields, includeGroups, localizer, locale,
				fields);
		return fields;
	}

	private void walk(TreeElement parent, String prefix, int repeatDepth, boolean underMeta,
			boolean includeRepeats, boolean includeOriginalFields, boolean includeGroups,
			Localizer localizer, String locale, List<FormField> fields) {
		for (int i = 0; i < parent.getNumChildren(); i++) {
			TreeElement element = parent.getChildAt(i);
			// Skipped before naming, so a repeat with several instances contributes its fields
			// once rather than once per instance.
			if (isExtraRepeatInstance(parent, i))
				continue;

			// Example: child "q" of group "grp" under the root is named "grp-q"; a top-level child
			// keeps its bare name.
			String name = prefix.length() == 0 ? element.getName() : prefix + "-" + element.getName();
			// Only a top-level child named meta starts metadata. Everything below it inherits the
			// flag, while a nested group called meta does not count.
			boolean metadata = underMeta || (prefix.length() == 0 && META_GROUP_NAME.equals(element.getName()));

			// Checked before the children count, so a repeat is never treated as a plain group
			// even though it has children.
			if (element.isRepeatable()) {
				// Leaving repeats out drops the node and its whole subtree, not just the node.
				if (!includeRepeats)
					continue;
				// The repeat node counts itself: a top-level repeat gets depth 1, and its children
				// inherit that 1; a repeat inside it gets 2.
				FormField field = newField(name, 0, element, repeatDepth + 1, metadata);
				field.setRepeatGroupField(true);
				fields.add(field);
				walk(element, name, repeatDepth + 1, metadata, includeRepeats, includeOriginalFields,
						includeGroups, localizer, locale, fields);
			} else if (element.getNumChildren() > 0) {
				// Groups add no repeat depth. With includeGroups false the group entry is left
				// out, but its children are still walked and keep the group's name in their
				// prefix.
				if (includeGroups)
					fields.add(newField(name, 0, element, repeatDepth, metadata));
				walk(element, name, repeatDepth, metadata, includeRepeats, includeOriginalFields,
						includeGroups, localizer, locale, fields);
			} else {
				// A leaf with no declared type is text, the XForms default.
				int type = element.getDataType() == Constants.DATATYPE_NULL ? Constants.DATATYPE_TEXT
						: element.getDataType();
				// Only export mode splits geopoints; in builder mode a geopoint falls through to
				// the plain branch as a single geopoint-typed field.
				if (type == Constants.DATATYPE_GEOPOINT && exportMode) {
					// The original is always built and described, even when it is not returned,
					// because its caption and read-only flag seed the parts.
					FormField original = newField(name, type, element, repeatDepth, metadata);
					describe(original, element, localizer, locale);
					if (includeOriginalFields) {
						// Marked non-exportable so exporters skip it as a column, and added ahead
						// of its parts.
						original.setExportable(false);
						fields.add(original);
					}
					for (String part : GEOPOINT_PARTS) {
						// Example: geopoint "loc" with caption "Where" gives "loc-Latitude"
						// captioned "Where (Latitude)", and likewise for the other three parts;
						// parts are not described, so they keep no choices, an empty constraint
						// and required false.
						FormField partField = newField(name + "-" + part, Constants.DATATYPE_DECIMAL,
								element, repeatDepth, metadata);
						if (original.getCaption() != null)
							partField.setCaption(original.getCaption() + " (" + part + ")");
						partField.setReadOnly(original.isReadOnly());
						fields.add(partField);
					}
				} else {
					FormField field = newField(name, type, element, repeatDepth, metadata);
					describe(field, element, localizer, locale);
					fields.add(field);
				}
			}
		}
	}

	private FormField newField(String name, int type, TreeElement element, int repeatDepth, boolean metadata) {
		// Both branches use one occurrence, since JRFormField's constructor also passes 1; the
		// JRFormField also keeps the element and its parent.
		FormField field = createJRFields ? new JRFormField(name, type, element) : new FormField(name, type, 1);
		field.setRepeatGroupCount(repeatDepth);
		// Derived from the depth, so every entry below a repeat, group nodes included, is flagged
		// as repeated.
		field.setRepeatedField(repeatDepth > 0);
		field.setMetadataField(metadata);
		return field;
	}

	/** Fills caption, choices, appearance, constraint, required and read-only from the element and its question. */
	private void describe(FormField field, TreeElement element, Localizer localizer, String locale) {
		field.setRequired(element.isRequired());
		// A disabled element becomes read-only, the flag FormFieldFilterNoteImpl relies on.
		field.setReadOnly(!element.isEnabled());

		Constraint constraint = element.getConstraint();
		// Only XPath conditions keep their text; any other kind of constraint leaves the field's
		// constraint at "".
		if (constraint != null && constraint.constraint instanceof XPathConditional)
			field.setConstraint(((XPathConditional) constraint.constraint).xpath);

		// Looked up by the element's reference; without a matching question the field keeps only
		// the required, read-only and constraint values set above.
		QuestionDef question = FormDef.findQuestionByRef(element.getRef(), formDef);
		if (question == null)
			return;

		String caption = localize(question.getTextID(), question.getLabelInnerText(), localizer, locale);
		// Blank captions are stored as null, so caption filters and the geopoint part captions
		// treat them as absent.
		field.setCaption((caption == null || caption.trim().length() == 0) ? null : caption);
		field.setAppearance(question.getAppearanceAttr());

		List<SelectChoice> selectChoices = question.getChoices();
		if (selectChoices != null) {
			// A LinkedHashMap keeps the form's order; a repeated choice value keeps its first
			// position but takes the later label.
			Map<String, String> choices = new LinkedHashMap<String, String>();
			for (SelectChoice choice : selectChoices)
				choices.put(choice.getValue(),
						localize(choice.getTextID(), choice.getLabelInnerText(), localizer, locale));
			field.setChoices(choices);
		}
	}

	/**
	 * Translated text wins when a text id, a localizer and a locale all exist and a translation is
	 * found; otherwise the inline label text, which may be null, is used.
	 */
	private static String localize(String textID, String innerText, Localizer localizer, String locale) {
		if (textID != null && localizer != null && locale != null) {
			String text = localizer.getText(textID, locale);
			if (text != null)
				return text;
		}
		return innerText;
	}

	/**
	 * A repeat appears once: its template when there is one, otherwise its first instance; the
	 * other instances are skipped.
	 */
	private static boolean isExtraRepeatInstance(TreeElement parent, int index) {
		TreeElement element = parent.getChildAt(index);
		// Non-repeatable elements and the template itself are never extra.
		if (!element.isRepeatable() || element.getMult() == TreeReference.INDEX_TEMPLATE)
			return false;
		// An instance is extra when a same-named sibling is the template or comes earlier.
		// Example: children t (template), r1 and r2 keep only t; r1 and r2 with no template keep
		// only r1.
		for (int j = 0; j < parent.getNumChildren(); j++) {
			TreeElement other = parent.getChildAt(j);
			if (j != index && other.getName().equals(element.getName())
					&& (other.getMult() == TreeReference.INDEX_TEMPLATE || j < index))
				return true;
		}
		return false;
	}
}
