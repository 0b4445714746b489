package com.torravio.com.torravio.rules.enums;

/**
 * enum que se utiliza para determinar si la columna de la regla es condicion o resultado
 */
public enum RuleColumType {
	/**
	 * RESULTADO and IGNORAR columns are never evaluated; ConditionRuleValue treats them as always
	 * valid.
	 */
	REQUERIDO("REQUERIDO"), CONDICION("CONDICION"), RESULTADO("RESULTADO"), IGNORAR("IGNORAR");
	
	
	String type;
	
	/**
	 * Constructor que permite asignar un valor al enumerador
	 */
	private  RuleColumType(String pType) {
		this.type = pType;
	}
	
	public String getType(){
		return this.type;
	}
}
