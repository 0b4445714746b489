package com.torravio.dto.management;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registro numerado de una tabla con sus campos
 */
public class Record {

	final Integer number;

	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	public Record(Integer pNumber) {
		this.number = pNumber;
	}

	/**
	 * Busca el campo por nombre y lo crea vacio si no existe
	 */
	public Field findFieldByNameCreate(String pName) {
		Field field = fields.get(pName);
		if (field == null) {
			field = new Field(pName);
			fields.put(pName, field);
		}
		return field;
	}
}
