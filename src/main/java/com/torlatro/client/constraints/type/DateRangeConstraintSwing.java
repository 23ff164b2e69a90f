/*
 * Turns each of two optional boxes into a date expression and joins them into range conditions on
 * the answer. At least one bound is required, and the error for both empty points at the earliest
 * box.
 */
package com.torlatro.client.constraints.type;

import com.torlatro.client.ui.FieldSuggestBox;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.client.FormField;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.javarosa.core.model.Constants;

/**
 * Date range: the answer must lie between an earliest and a latest date (inclusive), each a date
 * (YYYY-MM-DD), today, or a date field. Builds e.g.
 * <code>. &gt;= date('2020-01-01') and . &lt;= today()</code>.
 */
public class DateRangeConstraintSwing extends AbstractConstraintSwing
{
	private static final String	TODAY	= "today";

	private FieldSuggestBox		earliestBox;

	private FieldSuggestBox		latestBox;

	public DateRangeConstraintSwing(List<FormField> formFields)
	{
		super(formFields);
	}

	@Override
	protected void addFields()
	{
		addHint("Enter a date as YYYY-MM-DD, the word " + TODAY
				+ ", or choose a date field, for either bound or both. The bounds are allowed dates.");
		earliestBox = new FieldSuggestBox(formFields, Constants.DATATYPE_DATE, Constants.DATATYPE_DATE_TIME);
		addRow("Earliest date:", earliestBox);
		latestBox = new FieldSuggestBox(formFields, Constants.DATATYPE_DATE, Constants.DATATYPE_DATE_TIME);
		addRow("Latest date:", latestBox);
	}

	@Override
	public String getConstraintText() throws ValidationException
	{
		String earliest = getBound(earliestBox);
		String latest = getBound(latestBox);
		if (earliest == null && latest == null)
		{
			throw new ValidationException("Please enter an earliest date, a latest date or both.", earliestBox);
		}
		// Each present bound becomes a comparison; for example, earliest 2020-01-01 and latest
		// today give . >= date('2020-01-01') and . <= today().
		return joinBounds(earliest == null ? null : ". >= " + earliest, latest == null ? null : ". <= " + latest);
	}

	private String getBound(FieldSuggestBox box) throws ValidationException
	{
		String text = getText(box);
		if (text.length() == 0)
		{
			return null;
		}
		// The match ignores case, so Today and TODAY work too.
		if (text.equalsIgnoreCase(TODAY))
		{
			return "today()";
		}
		try
		{
			// Parsing only validates the ISO form, and the text goes into the expression as typed.
			// A text that does not parse is tried as a field name instead; for example, 2020-1-1
			// fails to parse and is then looked up as a field.
			LocalDate.parse(text);
			return "date('" + text + "')";
		} catch (DateTimeParseException e)
		{
			String reference = asFieldReference(text);
			if (reference == null)
			{
				throw new ValidationException("Please enter a date as YYYY-MM-DD, " + TODAY + " or the name of a field.", box);
			}
			return reference;
		}
	}
}
