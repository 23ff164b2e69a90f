/*
 * Decides whether one answer satisfies a field's constraint. Blank answers, and non-numeric
 * answers to numeric fields, are settled before any XPath work. Otherwise the answer and the prior
 * entries become child nodes of a throwaway instance. Each ${name} in the constraint is rewritten
 * to an absolute path into that instance, and the expression is evaluated with the answer's node
 * as context so that "." refers to it. Any parse or evaluation error becomes INVALID_CONSTRAINT
 * rather than an exception.
 */
package com.torlatro.commons.constraints;

import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;
import com.torlatro.commons.forms.client.FormField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.condition.EvaluationContext;
import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.instance.FormInstance;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.xpath.XPathParseTool;
import org.javarosa.xpath.expr.XPathExpression;
import org.javarosa.xpath.expr.XPathFuncExpr;

/**
 * Tests an answer against a constraint the way a form does: a required field must not be empty, a
 * numeric answer must be a number, an empty optional answer passes, and otherwise the constraint
 * is evaluated with JavaRosa XPath on a small instance that holds the answer (as ".") and the
 * prior entries (as ${name}).
 */
public class ConstraintTesterImpl {

	/** Name of the root of the instance the constraint is evaluated on. */
	private static final String INSTANCE_ROOT = "data";

	/**
	 * Captures the text between "${" and the next "}", so "${ age }" yields " age ", which is
	 * trimmed before use.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

	/** An optional sign, digits and an optional fraction. */
	private static final String NUMBER_REGEX = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)";

	public ConstraintTestResponse testConstraint(ConstraintTestRequest request) {
		String answer = (request.getAnswer() == null) ? "" : request.getAnswer();
		// Whitespace-only counts as empty, and the constraint is never evaluated for it, so an
		// empty optional answer passes whatever the constraint says.
		if (answer.trim().length() == 0) {
			return new ConstraintTestResponse(request.isRequired() ? ConstraintTestResponse.REQUIRED_BUT_EMPTY
					: ConstraintTestResponse.PASS, null);
		}

		FormField currentField = request.getCurrentField();
		boolean numeric = currentField.getType() == Constants.DATATYPE_INTEGER || currentField.getType() == Constants.DATATYPE_DECIMAL;
		// Checked on the trimmed answer: "-.5" and "5." pass, while "1e3" or "1,5" give
		// NOT_A_NUMBER.
		if (numeric && !answer.trim().matches(NUMBER_REGEX))
			return new ConstraintTestResponse(ConstraintTestResponse.NOT_A_NUMBER, null);

		try {
			String constraint = (request.getConstraint() == null) ? "" : request.getConstraint();

			// the current field first, then the prior entries, then empty nodes for other references
			Map<String, String> values = new LinkedHashMap<String, String>();
			// Inserted first so that it becomes the first child and the context node below; a
			// prior entry with the same name is skipped.
			values.put(currentField.longName(), answer);
			if (request.getPriorEntries() != null) {
				for (Map.Entry<String, String> entry : request.getPriorEntries().entrySet()) {
					if (!values.containsKey(entry.getKey().trim()))
						values.put(entry.getKey().trim(), entry.getValue());
				}
			}

			StringBuffer xpath = new StringBuffer();
			Matcher matcher = VARIABLE_PATTERN.matcher(constraint);
			while (matcher.find()) {
				String name = matcher.group(1).trim();
				// A name that is referenced but not supplied gets an empty node, so the rewritten
				// path still points at a node.
				if (!values.containsKey(name))
					values.put(name, "");
				// quoteReplacement keeps a "$" or "\" in the name literal; for example ". >
				// ${min}" becomes ". > /data/min".
				matcher.appendReplacement(xpath, Matcher.quoteReplacement("/" + INSTANCE_ROOT + "/" + name));
			}
			matcher.appendTail(xpath);

			TreeElement root = new TreeElement(INSTANCE_ROOT);
			TreeElement current = null;
			for (Map.Entry<String, String> entry : values.entrySet()) {
				TreeElement element = new TreeElement(entry.getKey());
				String value = entry.getValue();
				if (current == null) {
					current = element;
					// Integer and decimal fields both get a decimal value, so XPath compares the
					// answer as a number; the regex check above means this parse does not throw.
					element.setValue(numeric ? new DecimalData(Double.parseDouble(value.trim()))
							: new StringData(value));
				} else if (value != null && value.length() > 0) {
					element.setValue(new StringData(value));
				}
				root.addChild(element);
			}
			FormInstance instance = new FormInstance(root);

			XPathExpression expression = XPathParseTool.parseXPath(xpath.toString());
			// Setting the context to the answer's node is what makes "." resolve to the answer.
			EvaluationContext context = new EvaluationContext(new EvaluationContext(instance), current.getRef());
			boolean passed = XPathFuncExpr.toBoolean(expression.eval(instance, context)).booleanValue();

			return new ConstraintTestResponse(passed ? ConstraintTestResponse.PASS : ConstraintTestResponse.FAIL,
					null);
		} catch (Exception e) {
			return new ConstraintTestResponse(ConstraintTestResponse.INVALID_CONSTRAINT, e.getMessage());
		}
	}
}
