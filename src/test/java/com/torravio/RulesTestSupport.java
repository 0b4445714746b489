package com.torravio;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.excel.UploadRules;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.Transaction;

/**
 * Apoyo de las pruebas: libros excel armados en memoria, la carga como la hace el procesador y
 * transacciones
 */
public final class RulesTestSupport {

	private RulesTestSupport() {
	}

	/**
	 * Arma un libro con una hoja, un arreglo por fila desde A1; una fila null no se escribe. Double
	 * da celda numerica, Boolean celda booleana, String celda de texto y null ninguna celda.
	 */
	public static byte[] workbook(String pSheet, Object[]... rows) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet(pSheet);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null)
				continue;
			HSSFRow row = sheet.createRow(i);
			for (int column = 0; column < rows[i].length; column++) {
				Object value = rows[i][column];
				if (value instanceof Double)
					row.createCell(column).setCellValue((Double) value);
				else if (value instanceof Boolean)
					row.createCell(column).setCellValue((Boolean) value);
				else if (value != null)
					row.createCell(column).setCellValue((String) value);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}

	/**
	 * Detail del formulario de mantenimiento; un archivo null no agrega la tabla EXCELL
	 */
	public static Detail uploadDetail(Object pFile, String pSheet, Integer pRule, String pMode) {
		Detail detail = new Detail();
		detail.setUser("tester");
		detail.findFieldByNameCreate("__CHOJACALCULO").setValue(pSheet);
		detail.findFieldByNameCreate("_NUMEROREGLA").setValue(pRule);
		detail.findFieldByNameCreate("_DESCRIPCIONREGLA").setValue("REGLA " + pRule);
		detail.findFieldByNameCreate("MODOLECTURA").setValue(pMode);
		if (pFile != null) {
			Table table = new Table("EXCELL", "EXCELL");
			Record record = new Record(0);
			record.findFieldByNameCreate("ARCHIVO").setValue(pFile);
			table.addRecord(record);
			detail.addTable(table);
		}
		return detail;
	}

	/**
	 * Ejecuta UploadRules como el procesador: detail en RequestData y dentro de una transaccion
	 */
	public static Detail upload(final Detail pDetail) throws Exception {
		return inTransaction(() -> {
			RequestData.setDetail(pDetail);
			return new UploadRules().executeNormal(pDetail);
		});
	}

	public static Detail upload(Object pFile, String pSheet, Integer pRule, String pMode) throws Exception {
		return upload(uploadDetail(pFile, pSheet, pRule, pMode));
	}

	/**
	 * Ejecuta la llamada en una transaccion; si falla la revierte
	 */
	public static <T> T inTransaction(Callable<T> pCall) throws Exception {
		Transaction transaction = Helper.getSession().beginTransaction();
		try {
			T result = pCall.call();
			transaction.commit();
			return result;
		} catch (Exception e) {
			transaction.rollback();
			throw e;
		}
	}

	public static Object[] row(Object... pCells) {
		return pCells;
	}
}
