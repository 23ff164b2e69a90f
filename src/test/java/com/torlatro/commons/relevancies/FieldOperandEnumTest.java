/*
 * Builds conditions with FieldOperandEnum.operate and evaluates them through the constraint tester
 * with ${a} = "hello" and ${b} = "lo". A result of 0 is read as true and 2 as false, and any other
 * code fails the test. The second operand is either a literal (VALUE) or a field reference
 * (FIELD). The tests also check the exact text built for a multiple selection, and that
 * ValidationUtils rejects a leading plus sign in a number.
 */
package com.torlatro.commons.relevancies;

import static com.torlatro.commons.relevancies.FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE;
import static com.torlatro.commons.relevancies.SecondOperandEnum.FIELD;
import static com.torlatro.commons.relevancies.SecondOperandEnum.VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlatro.commons.constraints.ConstraintTesterImplTest;
import com.torlatro.commons.expressions.UIWrapper;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.expressions.ValidationUtils;

import org.junit.Test;

/**
 * The text operators build expressions that JavaRosa evaluates as their labels say.
 */
public class FieldOperandEnumTest {

	/** Evaluates the condition on ${a} = "hello" and ${b} = "lo". */
	private static boolean holds(FieldOperandEnum operator, String second, SecondOperandEnum kind) {
		String condition = operator.operate(ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE, "${a}", second, kind);
		int result = ConstraintTesterImplTest.test(1, false, condition, "x", "a", "hello", "b", "lo").getResult();
		// Any other code means the built expression was not evaluated as a plain pass or fail, so
		// the condition text is shown with the code.
		if (result != 0 && result != 2) {
			fail(condition + " gave " + result);
		}
		return result == 0;
	}

	@Test
	public void textOperatorsEvaluateAsLabelled() {
		assertEquals(true, holds(FieldOperandEnum.BEGINS, "he", VALUE));
		assertEquals(true, holds(FieldOperandEnum.ENDS, "${b}", FIELD));
		assertEquals(false, holds(FieldOperandEnum.ENDS, "hell", VALUE));
		assertEquals(true, holds(FieldOperandEnum.LONGER, "4", VALUE));
		assertEquals(false, holds(FieldOperandEnum.LONGER, "hello!", VALUE));
		// The value "it's long" holds an apostrophe, and the built expression must still evaluate.
		assertEquals(true, holds(FieldOperandEnum.SHORTER, "it's long", VALUE));
		assertEquals(false, holds(FieldOperandEnum.NOT_EQUAL, "hello", VALUE));
	}

	@Test
	public void aSelectionIsTestedWithSelected() {
		assertEquals("not(selected(${fruits}, 'pear'))",
				FieldOperandEnum.NOT_INCLUDES_SELECTION.operate(FieldGroupEnum.SELECT_MULTIPLE, "${fruits}", "pear", VALUE));
	}

	@Test
	public void aNumberForComparisonHasNoPlusSign() throws Exception {
		ValidationUtils.assertContainsNumberOrNothing(text("-2.5"), "");
		try {
			ValidationUtils.assertContainsNumberOrNothing(text("+5"), "not a number");
			fail();
		} catch (ValidationException e) {
			assertEquals("not a number", e.getMessage());
		}
	}

	private static UIWrapper<Object> text(String text) {
		// Wraps a fixed string; getWidget returns null.
		return new UIWrapper<Object>() {
			public String getText() {
				return text;
			}

			public Object getWidget() {
				return null;
			}
		};
	}
}
