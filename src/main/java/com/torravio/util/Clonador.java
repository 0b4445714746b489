/*
 * Deep copies by serializing and reading back; an argument that is not Serializable fails at the
 * cast.
 */
package com.torravio.util;

import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;

/**
 * Copia profunda de objetos serializables
 */
public final class Clonador {

	private Clonador() {
	}

	public static Object clonar(Object pObject) {
		return SerializationUtils.clone((Serializable) pObject);
	}
}
