package com.torravio.dto.management;

/**
 * Criterio de una tabla, identificado por el alias de la tabla y el nombre del campo
 */
public class Criterion {

	final String alias;

	final String name;

	private Object value;

	public Criterion(String pAlias, String pName, Object pValue) {
		this.alias = pAlias;
		this.name = pName;
		this.value = pValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object pValue) {
		this.value = pValue;
	}
}
