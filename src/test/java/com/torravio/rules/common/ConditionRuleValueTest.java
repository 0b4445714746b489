/*
 * Tests ConditionRuleValue evaluation on conditions built in memory, with no database, and then
 * RuleHelper.executeRule on a list of such conditions. Each table case builds a single condition
 * from an operator, a cast and a template, sets the parameter and compares isValidCondition with
 * the expected flag. The second test groups conditions by their sequence number and checks that
 * the results of the group whose conditions pass come back typed by their cast.
 */
package com.torravio.rules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torravio.common.exception.TorravioException;
import com.torravio.rules.helper.RuleHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Condiciones armadas en codigo, sin base de datos
 */
public class ConditionRuleValueTest {

	/**
	 * Builds a CONDICION on parameter X under sequence 1 and evaluates it against the given
	 * parameter value.
	 */
	private static boolean eval(String pOperator, String pCast, String pTemplate, Object pParameter) {
		ConditionRuleValue condition = new ConditionRuleValue("REGLA: 0", 1, "X", pOperator, "CONDICION", pCast,
				pTemplate);
		condition.setParametervalue(pParameter);
		return condition.isValidCondition();
	}

	@Test
	public void everyOperatorWithEachCast() {
		// Each row holds operator, cast, template, parameter and expected result. The parameter
		// sits on the left of the operator: "<" with template "b" and parameter "a" is true. Cast
		// B compares numbers, so "1.50" equals "1.5". An IN template is split on commas and each
		// item trimmed, so "0 3" keeps its inner space and matches. An empty template matches a
		// null parameter, and lowercase "in" gives false.
		Object[][] cases = { { "=", "S", "abc", "abc", true }, { "=", "S", "abc", "abd", false },
				{ "=", "I", "5", 5, true }, { "=", "I", "5", "6", false }, { "=", "B", "1.50", "1.5", true },
				{ "=", "B", "1.5", new BigDecimal("1.6"), false }, { "=", "D", "2025-01-31", "2025-01-31", true },
				{ "=", "D", "2025-01-31", new java.util.Date(Date.valueOf("2025-01-31").getTime()), true },
				{ "=", "D", "2025-01-31", 5, false },
				{ "<>", "S", "abc", "abd", true }, { "<>", "I", "5", 5, false }, { "<>", "B", "2", 3, true },
				{ "<>", "D", "2025-01-31", Date.valueOf("2025-01-31"), false },
				{ "<", "S", "b", "a", true }, { "<", "I", "5", "5", false }, { "<", "B", "2.5", "2.4", true },
				{ "<", "D", "2025-01-31", "2025-01-30", true },
				{ ">", "S", "b", "a", false }, { ">", "I", "5", new BigDecimal("6"), true }, { ">", "B", "2.5", "2.5", false },
				{ ">", "D", "2025-01-31", "2025-02-01", true },
				{ "<=", "S", "b", "b", true }, { "<=", "I", "5", 6, false }, { "<=", "B", "2.5", "2.5", true },
				{ "<=", "D", "2025-01-31", "2025-02-01", false },
				{ ">=", "S", "b", "c", true }, { ">=", "I", "5", "4", false }, { ">=", "B", "2.5", 3, true },
				{ ">=", "D", "2025-01-31", "2025-01-31", true },
				{ "IN", "S", "01, 02 ,0 3", "0 3", true }, { "IN", "I", "1,2", 2, true }, { "IN", "S", "1,2", "4", false },
				{ "=", "S", "", null, true }, { "=", "S", "abc", null, false }, { "in", "S", "a", "a", false } };
		for (Object[] c : cases) {
			assertEquals(Arrays.toString(c), c[4], eval((String) c[0], (String) c[1], (String) c[2], c[3]));
		}
		// A RESULTADO condition passes with no parameter set.
		ConditionRuleValue result = new ConditionRuleValue("REGLA: 0", 1, "R", "=", "RESULTADO", "S", "uno");
		assertEquals(true, result.isValidCondition());
		try {
			// A thousands separator cannot be read under cast B and raises RUL001.
			eval("=", "B", "1000.50", "1,000.50");
			fail();
		} catch (TorravioException e) {
			assertEquals("RUL001", e.getCode());
		}
	}

	@Test
	public void executeRuleOnConditionsBuiltInCode() throws Exception {
		List<ConditionRuleValue> conditions = Arrays.asList(
				new ConditionRuleValue("REGLA: 0", 1, "X", ">", "CONDICION", "I", "5"),
				new ConditionRuleValue("REGLA: 0", 1, "R", "=", "RESULTADO", "S", "uno"),
				new ConditionRuleValue("REGLA: 0", 2, "X", "<=", "CONDICION", "I", "5"),
				new ConditionRuleValue("REGLA: 0", 2, "R", "=", "RESULTADO", "I", "2"));
		RuleHelper helper = RuleHelper.getInstance();
		// X=9 passes 9 > 5 in sequence 1. X=3 passes 3 <= 5 in sequence 2 and yields the Integer 2
		// through cast I.
		assertEquals(Collections.singletonMap("R", "uno"), helper.executeRule(conditions, Collections.singletonMap("X", 9)));
		assertEquals(Collections.singletonMap("R", 2), helper.executeRule(conditions, Collections.singletonMap("X", 3)));
		// With X absent, no group passes and the result is an empty map, not an error.
		assertEquals(Collections.emptyMap(), helper.executeRule(conditions, Collections.<String, Object>emptyMap()));
	}
}
