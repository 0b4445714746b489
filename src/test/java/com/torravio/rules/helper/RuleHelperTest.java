/*
 * Tests RuleHelper on rules stored by uploading workbooks once before the class runs, with each
 * database-touching call wrapped in inTransaction. Rule 30 exercises typed results and errors,
 * rule 31 the automatic result, rule 32 reading and writing a Detail through paths and $
 * references, and rule 33 caching. Each workbook gives the rule number, column labels, the column
 * kind (CONDICION, REQUERIDO, RESULTADO), the cast, the operator and the parameter name or path,
 * followed by one row per rule line. All tests share the singleton helper and its cache, and
 * cleanDropsCachedResults rewrites rule 33 in the database.
 */
package com.torravio.rules.helper;

import static com.torravio.RulesTestSupport.inTransaction;
import static com.torravio.RulesTestSupport.row;
import static com.torravio.RulesTestSupport.upload;
import static com.torravio.RulesTestSupport.workbook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Evaluacion de reglas cargadas con UploadRules, como la llaman los comandos de la aplicacion
 */
public class RuleHelperTest {

	/**
	 * A singleton, so rules cached by one test remain cached for the others until they are
	 * cleaned.
	 */
	private static final RuleHelper helper = RuleHelper.getInstance();

	@BeforeClass
	public static void uploadRules() throws Exception {
		// Rule 30 has three rows. The last has empty FECHA and EDAD cells and MONTO >= 0, so it
		// catches any TIPO among A, B, C and Z. The second row's TASA is written as text.
		upload(workbook("R30", row(30.0), row("Monto", "Tipo", "Fecha", "Edad", "Tasa", "Plazo", "Mensaje", "Vence"),
				row("CONDICION", "CONDICION", "CONDICION", "REQUERIDO", "RESULTADO", "RESULTADO", "RESULTADO", "RESULTADO"),
				row("B", "S", "D", "I", "B", "I", "S", "D"), row(">=", "IN", "<=", "<", "=", "=", "=", "="),
				row("MONTO", "TIPO", "FECHA", "EDAD", "TASA", "PLAZO", "MENSAJE", "VENCE"),
				row(1000.0, "A, B", "2025-12-31", 60.0, 1.5, 12.0, "ALTO", "2026-01-31"),
				row(500.0, "C", "2025-12-31", 30.0, "2.5", 24.0, "MEDIO", "2026-02-28"),
				row(0.0, "A, B, C, Z", null, null, 3.75, 36.0, "BAJO", "2026-03-31")), "R30", 30, "N");
		// Rule 31 has only a condition column, and a match returns AUTOMATIC_RESULT "X".
		upload(workbook("R31", row(31.0), row("Codigo"), row("CONDICION"), row("S"), row("="), row("CODIGO"), row("A")),
				"R31", 31, "N");
		// Paths with ".r0." address record 0 of a table, and two-part paths address a criterion.
		// Values starting with "$" copy another result or header value, and BRANCH is compared
		// with the detail's origin branch.
		upload(workbook("R32", row(32.0),
				row("Usuario", "Sucursal", "Edad", "Tipo", "Estado", "Tasa", "Mensaje", "Codigo", "Quien", "Copia"),
				row("CONDICION", "CONDICION", "CONDICION", "CONDICION", "REQUERIDO", "RESULTADO", "RESULTADO",
						"RESULTADO", "RESULTADO", "RESULTADO"),
				row("S", "I", "I", "S", "S", "B", "S", "S", "S", "S"), row("=", "=", ">=", "=", "=", "=", "=", "=", "=", "="),
				row("USER", "BRANCH", "CLIENTE.r0.EDAD", "CLIENTE.TIPO", "ESTADO", "TASA", "SALIDA.r0.MSG",
						"SALIDA.CODIGO", "QUIEN", "COPIA"),
				row("tester", 7.0, 18.0, "VIP", null, 2.0, "aprobado", "$TASA", "$USER", "$CLIENTE.TIPO")), "R32", 32, "N");
		// The second row has an empty condition cell.
		upload(workbook("R33", row(33.0), row("Codigo", "Res"), row("CONDICION", "RESULTADO"), row("S", "S"),
				row("=", "="), row("CODIGO", "RES"), row("A", "uno"), row(null, "dos")), "R33", 33, "N");
	}

	/**
	 * Takes alternating name and value arguments. An odd count overruns the array, and a
	 * non-String name fails the cast.
	 */
	private static Map<String, Object> map(Object... pNameValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pNameValues.length; i += 2) {
			map.put((String) pNameValues[i], pNameValues[i + 1]);
		}
		return map;
	}

	/**
	 * Only a TorravioException with the expected code passes. The AssertionError from fail and any
	 * other exception propagate.
	 */
	private static void assertFails(String pCode, Callable<?> pCall) throws Exception {
		try {
			inTransaction(pCall);
			fail("se esperaba " + pCode);
		} catch (TorravioException e) {
			assertEquals(e.getMessage(), pCode, e.getCode());
		}
	}

	/**
	 * Builds a detail that meets every condition of rule 32 when the branch is 7: EDAD 30 passes
	 * >= 18, and the TIPO criterion is VIP. SALIDA gives record 0 and an empty CODIGO criterion to
	 * receive results.
	 */
	private static Detail clientDetail(Integer pBranch, Object pEstado) {
		Detail detail = new Detail();
		detail.setUser("tester");
		detail.setOriginBranch(pBranch);
		detail.findFieldByNameCreate("ESTADO").setValue(pEstado);
		Table cliente = new Table("CLIENTE", "CLIENTE");
		Record record = new Record(0);
		record.findFieldByNameCreate("EDAD").setValue(30);
		cliente.addRecord(record);
		cliente.addCriterion(new Criterion("CLIENTE", "TIPO", "VIP"));
		detail.addTable(cliente);
		Table salida = new Table("SALIDA", "SALIDA");
		salida.addRecord(new Record(0));
		salida.addCriterion(new Criterion("SALIDA", "CODIGO", null));
		detail.addTable(salida);
		return detail;
	}

	/**
	 * Values are strings and are converted by each column's cast. They match the first row of rule
	 * 30: 1500 >= 1000, B is in "A, B", the date is before the end of 2025 and 40 < 60.
	 */
	private static final Map<String, Object> ALTO = map("MONTO", "1500", "TIPO", "B", "FECHA", "2025-06-01", "EDAD", "40");

	@Test
	public void executeRuleReturnsTypedResultsOfTheFirstPassingRow() throws Exception {
		assertEquals(map("TASA", new BigDecimal("1.5000000000"), "PLAZO", 12, "MENSAJE", "ALTO", "VENCE",
				Date.valueOf("2026-01-31")), inTransaction(() -> helper.executeRule(30, ALTO)));
		// 600 fails the 1000 bound but passes row 2, since 600 >= 500, C is listed and 20 < 30.
		assertEquals("MEDIO", inTransaction(() -> helper.executeUniqueResult(30,
				map("MONTO", "600", "TIPO", "C", "FECHA", "2025-06-01", "EDAD", "20"), "MENSAJE")));
		assertEquals(map("AUTOMATIC_RESULT", "X"), inTransaction(() -> helper.executeRule(31, map("CODIGO", "A"))));
	}

	@Test
	public void executeRuleErrors() throws Exception {
		// TIPO X appears in no row's IN list.
		Map<String, Object> noMatch = map("MONTO", "1500", "TIPO", "X", "FECHA", "2025-06-01", "EDAD", "40");
		assertFails("RUL001", () -> helper.executeRule(30, noMatch));
		// The extra false argument turns the no-match error into an empty map.
		assertEquals(Collections.emptyMap(), inTransaction(() -> helper.executeRule(30, noMatch, false)));
		// With FECHA and EDAD absent, the call raises RUL012.
		assertFails("RUL012", () -> helper.executeRule(30, map("MONTO", "1500", "TIPO", "B")));
		// No rule 39 was uploaded.
		assertFails("RUL002", () -> helper.executeRule(39, ALTO));
	}

	@Test
	public void executeRuleOnDetailReadsAndWritesTheDetail() throws Exception {
		Detail detail = clientDetail(7, "activo");
		inTransaction(() -> {
			helper.executeRule(32, detail);
			return null;
		});
		// The result TASA becomes a header field of the detail.
		assertEquals(new BigDecimal("2.0000000000"), detail.findFieldByNameCreate("TASA").getValue());
		assertEquals("aprobado", helper.obtainTableValue(detail, "SALIDA.r0.MSG", false));
		// SALIDA.CODIGO received "$TASA", resolved to the TASA result.
		assertEquals(new BigDecimal("2.0000000000"), helper.obtainTableValue(detail, "SALIDA.CODIGO", false));
		assertEquals("tester", detail.findFieldByNameCreate("QUIEN").getValue());
		assertEquals("VIP", detail.findFieldByNameCreate("COPIA").getValue());

		// Branch 8 fails BRANCH = 7, so no result is written and no error is raised.
		Detail otherBranch = clientDetail(8, "activo");
		inTransaction(() -> {
			helper.executeRuleToDetail(32, otherBranch, false, false);
			return null;
		});
		assertNull(otherBranch.findFieldByNameCreate("QUIEN").getValue());
	}

	@Test
	public void isAccomplishRuleAnswersAndRethrowsRequired() throws Exception {
		Detail detail = new Detail();
		detail.findFieldByNameCreate("CODIGO").setValue("A");
		// On success the rule's results are also written into the detail.
		assertTrue(inTransaction(() -> helper.isAccomplishRule(31, detail)));
		assertEquals("X", detail.findFieldByNameCreate("AUTOMATIC_RESULT").getValue());
		detail.findFieldByNameCreate("CODIGO").setValue("B");
		assertFalse(inTransaction(() -> helper.isAccomplishRule(31, detail)));
		// The text "null" in ESTADO yields RUL012, thrown instead of a false answer.
		assertFails("RUL012", () -> helper.isAccomplishRule(32, clientDetail(7, "null")));
	}

	@Test
	public void executeRuleToFieldAppendsResults() throws Exception {
		Detail detail = clientDetail(7, "activo");
		detail.findFieldByNameCreate("LOG").setValue("previo");
		inTransaction(() -> {
			helper.executeRuleToField(32, detail, false, true, "LOG");
			return null;
		});
		String log = detail.findFieldByNameCreate("LOG").getStringValue();
		// Results are appended after the field's earlier text, a newline and a header, one
		// name=value per line.
		assertTrue(log, log.startsWith("previo\n--------RESULTADOS----------\n"));
		assertTrue(log, log.contains("\nTASA=2.0000000000\n") && log.contains("\nSALIDA.CODIGO=2.0000000000\n")
				&& log.contains("\nQUIEN=tester\n") && log.contains("\nSALIDA.r0.MSG=aprobado\n"));
		// a field with no value gets the header and the results, nothing before them
		inTransaction(() -> {
			helper.executeRuleToField(32, detail, false, true, "VACIO");
			return null;
		});
		log = detail.findFieldByNameCreate("VACIO").getStringValue();
		assertTrue(log, log.startsWith("\n--------RESULTADOS----------\n") && log.contains("\nQUIEN=tester\n"));
	}

	@Test
	public void executeFilterRuleEvaluatesOnlyMatchingRows() throws Exception {
		// The filter keeps only rows whose MENSAJE is BAJO. ALTO's data would pass row 1, but only
		// row 3 is evaluated.
		assertEquals("BAJO", inTransaction(() -> helper.executeFilterRule(30, map("MENSAJE", "BAJO"), ALTO)).get("MENSAJE"));
		Detail detail = new Detail();
		for (Map.Entry<String, Object> parameter : ALTO.entrySet()) {
			detail.findFieldByNameCreate(parameter.getKey()).setValue(parameter.getValue());
		}
		assertEquals("BAJO", inTransaction(() -> helper.executeFilterRule(30, map("MENSAJE", "BAJO"), detail)).get("MENSAJE"));
		// No row has both TIPO C and MENSAJE ALTO, giving RUL005.
		assertFails("RUL005", () -> helper.executeFilterRule(30, map("TIPO", "C", "MENSAJE", "ALTO"), ALTO));
	}

	private static Object evalR33() throws Exception {
		return inTransaction(() -> helper.executeRule(33, map("CODIGO", "A")).get("RES"));
	}

	private static void update(String pSql, String pValue) throws Exception {
		// Writes the rule tables directly, bypassing the helper and its cache.
		inTransaction(() -> Helper.createSQLQuery(pSql).setParameter("v", pValue).executeUpdate());
	}

	@Test
	public void cleanDropsCachedResults() throws Exception {
		Map<String, Object> copy = inTransaction(() -> helper.executeRule(33, map("CODIGO", "A")));
		// Changing the returned map does not change later results.
		copy.put("RES", "cambiado");
		assertEquals("uno", evalR33());
		// Sequence 1, column 2 is the RES cell of the first row.
		String setValue = "update TREGLAS set valor=:v where numeroregla=33 and secuencia=1 and numerocolumna=2";
		update(setValue, "nuevo");
		// The database change stays hidden while the rule is cached.
		assertEquals("uno", evalR33());
		helper.cleanByRule(33);
		assertEquals("nuevo", evalR33());
		update(setValue, "otro");
		// A null name still clears the cached rule values.
		helper.clean(null);
		assertEquals("otro", evalR33());
		update("update TREGLASDEFINICION set nombrecolumna=:v where numeroregla=33 and numerocolumna=-1", "I");
		// The definition change is not picked up by cleaning the rule values alone.
		assertEquals("otro", evalR33());
		helper.clean("mTrules");
		// Only after clearing "mTrules" does the same input reach the second row's "dos".
		assertEquals("dos", evalR33());
	}

	@Test
	public void detailValuesByName() throws Exception {
		Detail detail = new Detail();
		detail.setUser("tester");
		// With true, the missing table T and its record 2 are created. "_record2" reads the same
		// record as "r2".
		helper.setTableValue(detail, "T.r2.CAMPO", 5, true);
		assertEquals(5, helper.obtainTableValue(detail, "T._record2.CAMPO", false));
		helper.setTableValue(detail, "T.CRIT", "x", true);
		assertEquals("x", helper.obtainTableValue(detail, "T.CRIT", false));
		// With false, the missing table is not created, so reading back gives null.
		helper.setTableValue(detail, "OTRA.r0.C", 1, false);
		assertNull(helper.obtainTableValue(detail, "OTRA.r0.C", false));
		helper.setControlValue(detail, "F", "v");
		assertEquals("v", helper.obtainHeadControlValue(detail, "F", true));
		// With true, "user" resolves to the detail's user, while with false it does not.
		assertEquals("tester", helper.obtainHeadControlValue(detail, "user", true));
		assertNull(helper.obtainHeadControlValue(detail, "user", false));
		// This variant stores "$USER" literally, without resolving it.
		helper.resultToDetailWOutFnc(map("G", "$USER", "T.r2.CAMPO", 7), detail);
		assertEquals("$USER", detail.findFieldByNameCreate("G").getValue());
		assertEquals(7, helper.obtainTableValue(detail, "T.r2.CAMPO", false));
		// A one-part or four-part path is rejected with RUL003 for both reading and writing.
		for (String path : Arrays.asList("T", "T.r0.C.D")) {
			assertFails("RUL003", () -> helper.obtainTableValue(detail, path, false));
			assertFails("RUL003", () -> {
				helper.setTableValue(detail, path, 1, true);
				return null;
			});
		}
	}

	@Test
	public void smallHelpers() throws Exception {
		// IGNORAR is accepted, while REQUERIDO is rejected with the hyphenated code RUL-001.
		helper.validateType("IGNORAR");
		assertFails("RUL-001", () -> {
			helper.validateType("REQUERIDO");
			return null;
		});
		// Each entry is written as name, colon, value, a space and a newline.
		assertEquals("A:1 \n", helper.mapToString(map("A", 1)));
		assertEquals(Arrays.asList("A", 1), helper.addParameter("A", 1, new ArrayList<Object>()));
	}
}
