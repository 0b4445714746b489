package com.torravio.common;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Conversion de valores entre tipos
 */
public final class BeanManager {

	private BeanManager() {
	}

	/**
	 * Convierte un valor al tipo indicado, por ejemplo un texto yyyy-MM-dd a java.sql.Date
	 * 
	 * @param pValue valor a convertir
	 * @param pType  tipo destino
	 * @return valor convertido
	 */
	public static Object convertObject(Object pValue, Class<?> pType) {
		return ConvertUtils.convert(pValue, pType);
	}
}
