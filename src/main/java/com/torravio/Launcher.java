package com.torravio;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.excel.UploadRules;
import com.torravio.rules.helper.RuleHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Transaction;

/**
 * Arranque de ejemplo que hace la parte del procesador de la aplicacion, cada orden en una
 * transaccion:
 * <ul>
 * <li>upload ARCHIVO HOJA REGLA DESCRIPCION MODO: carga la hoja con UploadRules como el formulario
 * de mantenimiento; ARCHIVO "-" no envia archivo y solo cambia el modo de lectura</li>
 * <li>eval REGLA NOMBRE=VALOR ...: evalua la regla con RuleHelper e imprime sus resultados</li>
 * </ul>
 */
public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] pArgs) {
		Transaction transaction = null;
		try {
			transaction = Helper.getSession().beginTransaction();
			if (pArgs.length == 6 && "upload".equals(pArgs[0])) {
				upload(pArgs);
			} else if (pArgs.length >= 2 && "eval".equals(pArgs[0])) {
				Map<String, Object> parameters = new LinkedHashMap<String, Object>();
				for (int i = 2; i < pArgs.length; i++) {
					String[] parameter = pArgs[i].split("=", 2);
					parameters.put(parameter[0], parameter[1]);
				}
				System.out.println(RuleHelper.getInstance().executeRule(Integer.valueOf(pArgs[1]), parameters));
			} else {
				throw new IllegalArgumentException(
						"uso: upload ARCHIVO|- HOJA REGLA DESCRIPCION MODO | eval REGLA NOMBRE=VALOR ...");
			}
			transaction.commit();
		} catch (Exception e) {
			if (transaction != null && transaction.isActive()) {
				transaction.rollback();
			}
			System.err.println(e.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	private static void upload(String[] pArgs) throws Exception {
		Detail detail = new Detail();
		detail.setUser(System.getProperty("user.name"));
		detail.findFieldByNameCreate("__CHOJACALCULO").setValue(pArgs[2]);
		detail.findFieldByNameCreate("_NUMEROREGLA").setValue(pArgs[3]);
		detail.findFieldByNameCreate("_DESCRIPCIONREGLA").setValue(pArgs[4]);
		detail.findFieldByNameCreate("MODOLECTURA").setValue(pArgs[5]);
		if (!"-".equals(pArgs[1])) {
			Table table = new Table("EXCELL", "EXCELL");
			Record record = new Record(0);
			record.findFieldByNameCreate("ARCHIVO").setValue(Files.readAllBytes(Paths.get(pArgs[1])));
			table.addRecord(record);
			detail.addTable(table);
		}
		RequestData.setDetail(detail);
		new UploadRules().executeNormal(detail);
	}
}
