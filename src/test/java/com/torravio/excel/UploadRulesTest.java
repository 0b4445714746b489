/*
 * Loads small in-memory workbooks through UploadRules inside a transaction, then checks the loaded
 * rule twice: by evaluating it with RuleHelper and by counting or reading rows with native SQL.
 * Each test uses its own rule number, from 40 to 45, with a sheet named after it, and the invalid
 * cases rely on a failed upload being rolled back.
 */
package com.torravio.excel;

import static com.torravio.RulesTestSupport.inTransaction;
import static com.torravio.RulesTestSupport.row;
import static com.torravio.RulesTestSupport.upload;
import static com.torravio.RulesTestSupport.uploadDetail;
import static com.torravio.RulesTestSupport.workbook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.rules.helper.RuleHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * Carga de reglas con UploadRules como la llama el procesador de mantenimiento
 */
public class UploadRulesTest {

	/** Hoja valida: A1, nombres, tipos de columna, tipos de dato, operadores, referencias y datos */
	private static Object[][] sheet(double pRule, Object[]... pData) {
		// Rows 0 to 5 of every sheet: the rule number in A1, then column names, column types, data
		// types, operators and reference names; data rows start at index 6, which the messages
		// call row 7.
		Object[][] header = { row(pRule), row("Codigo", "Monto", "Fecha", "Edad", "Res"),
				row("CONDICION", "CONDICION", "CONDICION", "CONDICION", "RESULTADO"), row("S", "B", "D", "I", "S"),
				row("=", ">=", "<=", "<", "="), row("CODIGO", "MONTO", "FECHA", "EDAD", "RES") };
		Object[][] rows = Arrays.copyOf(header, header.length + pData.length);
		System.arraycopy(pData, 0, rows, header.length, pData.length);
		return rows;
	}

	/**
	 * Takes name and value pairs in turn, so an odd count fails on the missing value; RES is the
	 * reference name of the result column, and null comes back when no row matches.
	 */
	private static Object eval(Integer pRule, String... pNameValues) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 0; i < pNameValues.length; i += 2) {
			parameters.put(pNameValues[i], pNameValues[i + 1]);
		}
		return inTransaction(() -> RuleHelper.getInstance().executeRule(pRule, parameters, false).get("RES"));
	}

	/**
	 * Native SQL with the rule bound to :r; uniqueResult gives null when no row matches.
	 */
	private static Object sql(String pSql, Integer pRule) throws Exception {
		return inTransaction(() -> Helper.createSQLQuery(pSql).setParameter("r", pRule).uniqueResult());
	}

	@Test
	public void uploadsSheetAndReplacesCurrentRows() throws Exception {
		byte[] file = workbook("R40", sheet(40, row("A", 10.5, "2025-12-31", 60.0, "uno"),
				row("B", null, null, null, "dos")));
		upload(file, "R40", 40, "N");
		// Each condition compares the parameter with the cell: 11 >= 10.5, 2025-01-01 <=
		// 2025-12-31 and 30 < 60 all hold, so row A answers uno.
		assertEquals("uno", eval(40, "CODIGO", "A", "MONTO", "11", "FECHA", "2025-01-01", "EDAD", "30"));
		// Row B leaves its amount, date and age cells empty, so the code alone is enough to match
		// it.
		assertEquals("dos", eval(40, "CODIGO", "B"));
		// 1 information row plus 2 rows of 5 columns; definitions for columns -1 to 5
		assertEquals(11L, ((Number) sql("select count(*) from TREGLAS where numeroregla=:r", 40)).longValue());
		assertEquals(7L, ((Number) sql("select count(*) from TREGLASDEFINICION where numeroregla=:r", 40)).longValue());
		// Sequence 1 is the first data row and column 2 is Monto; the amount comes back as text
		// with ten decimals.
		assertEquals("10.5000000000", sql("select valor from TREGLAS where numeroregla=:r and secuencia=1 and numerocolumna=2", 40));
		assertEquals("REGLA 40", sql("select descripcion from TRULESBPM where numeroregla=:r", 40));
		assertEquals("tester", sql("select cusuario_ingreso from TRULESBPMDEFINITIONS where numeroregla=:r", 40));
		assertEquals((long) file.length,
				((Number) sql("select octet_length(plantillacondatos) from TRULESBPMDEFINITIONS where numeroregla=:r", 40)).longValue());

		// a reload, with the file as Base64 text, replaces the current rows
		upload(Base64.encodeBase64String(workbook("R40", sheet(40, row("C", null, null, null, "tres")))), "R40", 40, "N");
		// One information row plus one row of five columns; the rows of the earlier load are gone.
		assertEquals(6L, ((Number) sql("select count(*) from TREGLAS where numeroregla=:r", 40)).longValue());
		assertEquals("tres", eval(40, "CODIGO", "C"));
		assertEquals(null, eval(40, "CODIGO", "A"));
	}

	@Test
	public void readingModeAloneChangesWhichRowWins() throws Exception {
		// The second row has no code, so it matches any code, and both rows match code A.
		upload(workbook("R41", sheet(41, row("A", null, null, null, "primera"), row(null, null, null, null, "general"))),
				"R41", 41, "N");
		assertEquals("primera", eval(41, "CODIGO", "A"));
		upload(null, "R41", 41, "I");
		assertEquals("general", eval(41, "CODIGO", "A"));
		assertEquals("I", sql("select nombrecolumna from TREGLASDEFINICION where numeroregla=:r and numerocolumna=-1", 41));
		// a form with no MODOLECTURA loads the sheet, evaluated top down
		upload(workbook("R41", sheet(41, row("A", null, null, null, "primera"), row(null, null, null, null, "general"))),
				"R41", 41, null);
		assertEquals("primera", eval(41, "CODIGO", "A"));
	}

	@Test
	public void reverseHandsTheDetailBack() throws Exception {
		Detail detail = uploadDetail(null, "R43", 43, "N");
		// Reverse returns the same detail and, as the next check shows, stores no definition for
		// rule 43.
		assertSame(detail, new UploadRules().executeReverse(detail));
		assertEquals(null, sql("select nombrecolumna from TREGLASDEFINICION where numeroregla=:r", 43));
	}

	@Test
	public void loadsEveryDataRowPastUnwrittenRows() throws Exception {
		Object[][] rows = sheet(44, row("A", null, null, null, "siete"));
		// Grows the sheet to eleven rows; indices 7 and 8 stay null and are never written.
		rows = Arrays.copyOf(rows, 11);
		rows[9] = row("B", null, null, null, "diez");
		rows[10] = row("C", null, null, null, "once");
		upload(workbook("R44", rows), "R44", 44, "N");
		assertEquals("siete", eval(44, "CODIGO", "A"));
		assertEquals("diez", eval(44, "CODIGO", "B"));
		assertEquals("once", eval(44, "CODIGO", "C"));
		// Data rows sit at indices 6, 9 and 10; the sequence counts index 6 as 1, so the skipped
		// rows still use up numbers and the last row gets 5.
		assertEquals(BigDecimal.valueOf(5), sql("select max(secuencia) from TREGLAS where numeroregla=:r", 44));
	}

	@Test
	public void loadsAnIgnoredColumnWithNoReferenceName() throws Exception {
		Object[][] rows = sheet(45, row("A", null, null, null, "uno", "nota"));
		Object[] notes = { null, "Notas", "IGNORAR", "S", "=" };
		// Adds a sixth column to rows 1 to 4: name Notas, type IGNORAR, data type S and operator
		// =; the reference row keeps five cells, so this column has no reference name.
		for (int i = 1; i < notes.length; i++) {
			rows[i] = Arrays.copyOf(rows[i], 6);
			rows[i][5] = notes[i];
		}
		upload(workbook("R45", rows), "R45", 45, "N");
		assertEquals("uno", eval(45, "CODIGO", "A"));
		assertEquals("nota", sql("select valor from TREGLAS where numeroregla=:r and numerocolumna=6", 45));
	}

	@Test
	public void rejectsInvalidSheetsAndKeepsTheLoadedRule() throws Exception {
		upload(workbook("R42", sheet(42, row("A", 1.0, "2025-01-01", 5.0, "ok"))), "R42", 42, "N");
		// Each case holds a row index, a column index, the value put there and the start of the
		// expected message; row numbers in the messages are the zero-based index plus one.
		Object[][] cases = { { 0, 0, 99.0, "NÚMERO DE REGLA 99 DE LA HOJA NO COINCIDE CON LA REGLA SELECCIONADA 42" },
				{ 0, 0, "ABC", "NÚMERO DE REGLA NO VÁLIDO EN CELDA(A, A)" },
				{ 0, 0, true, "NÚMERO DE REGLA EN HOJA EXCEL NO ENVIADO" },
				{ 2, 1, "OTRO", "TIPO DE COLUMNA OTRO NO VÁLIDO (REQUERIDO|CONDICION|RESULTADO|IGNORAR)" },
				{ 3, 1, "X", "TIPO DE DATO X NO VÁLIDO (S|I|B|D)" },
				{ 4, 1, "!=", "TIPO DE DATO != NO VÁLIDO (<>|>=|<=|<|=|>|IN)" },
				{ 6, 0, 5.0, "CAMPO \"CODIGO\" FILA 7 DEBE SER ENVIADO COMO TEXTO" },
				{ 6, 2, 5.0, "CAMPO \"FECHA\" FILA 7 DEBE SER ENVIADO COMO TEXTO" },
				{ 6, 2, "2025-1-5", "CAMPO \"FECHA\" FILA 7 SIN FORMATO yyyy-MM-dd, FECHA INVÁLIDA 2025-1-5" },
				{ 6, 1, "1.x", "CAMPO \"MONTO\" FILA 7 CON VALOR 1.x NO ES NUMÉRICO" },
				{ 6, 3, "cinco", "CAMPO \"EDAD\" FILA 7 CON VALOR cinco NO ES NUMÉRICO" },
				{ 6, 3, 5.5, "ERROR AL LEER LA FILA 7 COLUMNA 4" },
				{ 5, 1, null, "LA FILA 6 COLUMNA 1 ESTÁ VACÍA" },
				{ 2, 5, "IGNORAR", "LA FILA: 6 COLUMNA: 6, REQUIERE UN NOMBRE DIFERENTE A VACÍO" } };
		for (Object[] invalid : cases) {
			Object[][] rows = sheet(42, row("B", 2.0, "2025-01-01", 5.0, "mal"));
			// Widens the target row to six cells so column index 5 can be set; an unset sixth cell
			// stays null and is not written.
			Object[] changed = rows[(Integer) invalid[0]] = Arrays.copyOf(rows[(Integer) invalid[0]], 6);
			changed[(Integer) invalid[1]] = invalid[2];
			try {
				upload(workbook("R42", rows), "R42", 42, "N");
				fail("se esperaba: " + invalid[3]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith((String) invalid[3]));
			}
		}
		try {
			upload(workbook("R42", sheet(42, row("B"))), "NOHOJA", 42, "N");
			fail();
		} catch (Exception e) {
			assertEquals("NO EXISTE DATOS EN LA HOJA EXCEL, NOMBRE HOJA ENVIADO : NOHOJA", e.getMessage());
		}
		// None of the failed uploads replaced rule 42: A still answers ok, and B from the rejected
		// sheets matches nothing.
		assertEquals("ok", eval(42, "CODIGO", "A", "MONTO", "1", "FECHA", "2025-01-01", "EDAD", "4"));
		assertEquals(null, eval(42, "CODIGO", "B", "MONTO", "2", "FECHA", "2025-01-01", "EDAD", "4"));
	}
}
