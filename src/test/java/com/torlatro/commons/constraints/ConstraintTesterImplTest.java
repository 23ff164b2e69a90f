/*
 * Checks ConstraintTesterImpl's result codes through the static test helper, which
 * FieldOperandEnumTest also uses. The helper builds a request for one field named q with the given
 * type, required flag, constraint, answer and prior entries. The codes seen here are: 0 when the
 * answer passes, 2 when the constraint fails, 1 for an empty required answer, -100 for text in a
 * numeric answer, and -200 for a constraint the tester cannot evaluate.
 */
package com.torlatro.commons.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ConstraintTesterImplTest {

	public static ConstraintTestResponse test(int type, boolean required, String constraint, String answer, String... prior) {
		ConstraintTestRequest request = new ConstraintTestRequest();
		request.setCurrentField(new FormField("q", type, 1));
		request.setRequired(required);
		request.setConstraint(constraint);
		request.setAnswer(answer);
		Map<String, String> entries = new LinkedHashMap<String, String>();
		// prior is read as name, value pairs, so ("a","2","b","2") gives the entries a=2 and b=2
		// in that order.
		for (int i = 0; i < prior.length; i += 2) {
			entries.put(prior[i], prior[i + 1]);
		}
		request.setPriorEntries(entries);
		return new ConstraintTesterImpl().testConstraint(request);
	}

	@Test
	public void anEmptyAnswerPassesUnlessRequiredAndIsNeverEvaluated() {
		// An answer of one space counts as empty, so the constraint is not evaluated and the
		// result is 0.
		assertEquals(0, test(3, false, ". > 5", " ").getResult());
		assertEquals(1, test(3, true, ". > 5", "").getResult());
	}

	@Test
	public void textInANumberAndABrokenConstraintAreReportedNotFailed() {
		assertEquals(-100, test(3, false, ". > 5", "5 kg").getResult());
		ConstraintTestResponse broken = test(1, false, "frobnicate(.)", "a");
		assertEquals(-200, broken.getResult());
		assertTrue(broken.getMessage(), broken.getMessage().contains("frobnicate"));
	}

	@Test
	public void priorEntriesAreComparedAsNumbersAndMissingOnesAreEmpty() {
		// 5 > 2 + 2 holds, giving 0; 4 > 2 + 2 fails, giving 2. The entries are therefore added as
		// numbers rather than joined as text.
		assertEquals(0, test(3, false, ". > ${a} + ${b}", "5", "a", "2", "b", "2").getResult());
		assertEquals(2, test(3, false, ". > ${a} + ${b}", "4", "a", "2", "b", "2").getResult());
		// spouse has no prior entry, so ${spouse} is empty and the first branch passes.
		assertEquals(0, test(1, false, "${spouse} = '' or . != ${spouse}", "ann").getResult());
	}

	@Test
	public void aFormConstraintIsTranslatedToNamesTheTesterResolves() {
		FormField field = new FormField("age", 2, 1);
		field.setConstraint(". >= ../min and . != /data/grp/max and regex(., '/data/x')");
		// Relative and absolute field paths become ${name}, while a path inside a string literal
		// is left unchanged.
		FormUtils.translateXMLConstraintsToXLSConstraints("data", Arrays.asList(field));

		assertEquals(". >= ${min} and . != ${max} and regex(., '/data/x')", field.getConstraint());
		// With min 8, 7 >= 8 is false, so the translated constraint fails with 2.
		assertEquals(2, test(1, false, field.getConstraint(), "7", "min", "8", "max", "9").getResult());
	}
}
