package com.torravio.dto.management;

import com.torravio.common.BeanManager;

/**
 * Campo con nombre y valor de un detail o de un registro
 */
public class Field {

	final String name;

	private Object value;

	public Field(String pName) {
		this.name = pName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object pValue) {
		this.value = pValue;
	}

	/**
	 * Valor como texto; un valor nulo se lee como texto vacio
	 */
	public String getStringValue() {
		return value == null ? "" : (String) BeanManager.convertObject(value, String.class);
	}

	public Integer getIntegerValue() {
		return value == null ? null : Integer.valueOf(getStringValue());
	}
}
