/*
 * Loads a rule definition from an uploaded spreadsheet. executeNormal runs executeCommand, which
 * runs processRuleFile. That method pulls the file bytes from the first record of the EXCELL table
 * and reads the sheet, rule number, description and read mode from detail fields, then hands them
 * all to UploadFitRules.loadFile. executeReverse does nothing and returns the detail as given.
 */
package com.torravio.excel;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class UploadRules extends MaintenanceCommand {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Procesa los registros de excell para carga en la base de datos
	 * @param detail
	 * @throws Exception
	 */
	public Detail processRuleFile(Detail detail) throws Exception {

		Table table = detail.findTableByName("EXCELL");
		
		// If findTableByName yields null for a missing EXCELL table, obtainFileData returns null
		// bytes instead of failing at this point.
		byte[] dataFile = this.obtainFileData(table);
		String sheet = detail.findFieldByNameCreate("__CHOJACALCULO").getStringValue();
		Integer rule = detail.findFieldByNameCreate("_NUMEROREGLA").getIntegerValue();
		String description = detail.findFieldByNameCreate("_DESCRIPCIONREGLA").getStringValue();
		String mode = detail.findFieldByNameCreate("MODOLECTURA").getStringValue();
		
		UploadFitRules upload = new UploadFitRules(rule, description, dataFile, sheet, mode);
		upload.loadFile();

		return detail;
	}

	/**
	 * Obtiene el archivo excell
	 * @param pTable
	 * @throws Exception
	 */
	private byte[] obtainFileData(Table pTable) throws Exception {

		byte[] dataByte = null;
		Record record;
		Field fieldFile;
		Object data;

		if (pTable != null) {
			// Only record 0 is read, so any further records in the table are ignored.
			record = pTable.findRecordByNumber(0);
			fieldFile = record.findFieldByNameCreate("ARCHIVO");
			data = fieldFile.getValue();
			dataByte = UploadFitRules.verifyNull(data);

		}

		return dataByte;

	}

	public Detail executeCommand(Detail detail) throws Exception {
		detail = this.processRuleFile(detail);
		return detail;
	}

	@Override
	public Detail executeNormal(Detail detail) throws Exception {
		detail = executeCommand(detail);
		return detail;
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;

	}

}
