/*
 * Stand-in for the host framework: an amount of money held as a BigDecimal. Text may carry "$"
 * and thousands commas; blank text is zero. Prints with two decimals.
 */
package org.openedit.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Money
{
	protected BigDecimal fieldAmount;

	public Money(String inAmount)
	{
		String text = inAmount == null ? "" : inAmount.replace("$", "").replace(",", "").trim();
		fieldAmount = text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	public Money(double inAmount)
	{
		fieldAmount = BigDecimal.valueOf(inAmount);
	}

	protected Money(BigDecimal inAmount)
	{
		fieldAmount = inAmount;
	}

	/**
	 * The sum as a new Money; this one is unchanged.
	 */
	public Money add(Money inOther)
	{
		return new Money(fieldAmount.add(inOther.fieldAmount));
	}

	public double doubleValue()
	{
		return fieldAmount.doubleValue();
	}

	public boolean isZero()
	{
		return fieldAmount.signum() == 0;
	}

	public String toString()
	{
		return fieldAmount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
