package com.torravio.rules.helper;

import com.torravio.dto.management.Detail;

import java.util.Map;

/**
 * Evalua el valor de un resultado de regla antes de escribirlo en el detail. Un texto $NOMBRE se
 * reemplaza por el resultado de ese nombre o, si no existe, por el valor del detail con ese nombre;
 * cualquier otro valor se devuelve sin cambios.
 */
public class FunctionHelper {

	private static FunctionHelper instance = null;

	private static final String VARIABLE = "$";

	public static synchronized FunctionHelper getInstance() {
		if (instance == null) {
			instance = new FunctionHelper();
		}
		return instance;
	}

	/**
	 * Evalua un valor
	 * 
	 * @param pDetail   detail de donde se leen los valores
	 * @param pValue    valor a evaluar
	 * @param pResults  resultados de la regla
	 * @return valor evaluado
	 */
	public Object evalValue(Detail pDetail, Object pValue, Map<String, Object> pResults) {
		if (!(pValue instanceof String) || !((String) pValue).startsWith(VARIABLE)) {
			return pValue;
		}
		String name = ((String) pValue).substring(VARIABLE.length());
		if (pResults.containsKey(name)) {
			return pResults.get(name);
		}
		RuleHelper ruleHelper = RuleHelper.getInstance();
		return name.indexOf('.') > 0 ? ruleHelper.obtainTableValue(pDetail, name, false)
				: ruleHelper.obtainHeadControlValue(pDetail, name, true);
	}
}
