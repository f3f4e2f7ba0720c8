package com.belvatix.calculator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormulaTest
{
	private static Formula.RollParameters roll(String formula)
	{
		Formula.RollParameters params = new Formula.RollParameters();
		assertTrue(Formula.roll(formula, params));
		return params;
	}

	@Test
	public void insertingMergesDiceAndJoinsTokens()
	{
		assertEquals("4d6", Formula.formulaByInserting(Formula.formulaByInserting("3", "1d6"), "1d6"));
		assertEquals("3+3d6", Formula.formulaByInserting("3+2d6", "1d6"));
		assertEquals("4d6+1d8", Formula.formulaByInserting("4d6", "1d8"));
		assertEquals("1d6+5", Formula.formulaByInserting("1d6", "5"));
		assertEquals("3x", Formula.formulaByInserting("3+", "x"));
		assertEquals("2x(", Formula.formulaByInserting("2", "("));
		assertEquals("(2+3)", Formula.formulaByInserting("2+3", ")"));
		assertEquals("(2+3)", Formula.formulaByInserting("(2+3", ")"));
		assertEquals("(2)x5", Formula.formulaByInserting("(2)", "5"));
		assertEquals("2d8", Formula.formulaByInserting("2n", "1d8"));
		assertEquals("2n8", Formula.formulaByInserting("2n", "8"));
		assertEquals("3n", Formula.formulaByInserting("2n", "1n"));
		assertEquals("5", Formula.formulaByInserting("", "5"));
	}

	@Test
	public void deletingLastAndShowingFormula()
	{
		assertEquals("2+3", Formula.formulaByDeletingLast("2+3d6"));
		assertEquals("3n", Formula.formulaByDeletingLast("3n8"));
		assertEquals("2d6+", Formula.formulaByDeletingLast("2d6+3"));
		assertEquals("", Formula.formulaByDeletingLast(""));
		assertEquals("2d6 \u2013 1", Formula.formulaString("2n6-1"));
		assertEquals("1[W] + 1[Wo] \u00D7 2 \u00F7 4", Formula.formulaString("1w+1ox2/4"));
	}

	@Test
	public void rollSolvesInOrderAndTruncatesHalf()
	{
		assertEquals("14", roll("2+3x4").result);
		assertEquals("2", roll("8/2/2").result);
		assertEquals("20", roll("(2+3)x4").result);
		assertEquals("2", roll("10/4").result);
		Formula.RollParameters negative = roll("2-5");
		assertEquals("-3", negative.result);
		assertEquals(-1, (int) negative.half);
		assertEquals(Integer.valueOf(3), roll("7").half);
		assertFalse(Formula.roll("", new Formula.RollParameters()));
	}

	@Test
	public void rollExpandsDiceWithMaxAndGroups()
	{
		Formula.RollParameters params = roll("2d6+3");
		int result = Integer.parseInt(params.result);
		assertTrue(result >= 5 && result <= 15);
		assertEquals(Integer.valueOf(15), params.max);
		assertTrue(params.details.matches("\\([1-6]\\+[1-6]\\)\\+3\u0000"));
		assertEquals("(7)\u0000", roll("7d1").details);
		assertEquals("(1+1+1+1+1+1)\u0000", roll("6d1").details);
		Formula.RollParameters wounds = roll("2w+1o");
		assertEquals(Integer.valueOf(12), wounds.max);
		assertTrue(wounds.details.matches("\\([1-4]\\+[1-4]\\)\\+\\([1-4]\\)\u0000"));
		assertEquals("2", Formula.reduce("3-1d1"));
		// A die with no count stays text; the plain values before it fold and its operator stays.
		assertEquals("5+d6", Formula.reduce("2+3+d6"));
		assertEquals("5-d6+9", Formula.reduce("2+3-d6+4+5"));
		assertEquals("5xd6", Formula.reduce("2+3xd6"));
		assertTrue(Formula.hasRoll("1n"));
		assertFalse(Formula.hasRoll("23"));
	}
}
