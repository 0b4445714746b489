package com.torravio.com.torravio.rules.enums;

/**
 * Enum que almacena los valor validos que se puden en los campos de operador, cast
 */
public enum ValidRuleTypes {
	/**
	 * Each value lists the accepted codes separated by '|'; the cast codes match the S, I, B and D
	 * branches in ConditionRuleValue.
	 */
	RULE_COLUMN_TYPE("REQUERIDO|CONDICION|RESULTADO|IGNORAR"), RULE_VALUE_TYPE("S|I|B|D"), RULE_OPERATOR_TYPE("<>|>=|<=|<|=|>|IN");

	private String type;
	
	private ValidRuleTypes(String pType) {
		this.type = pType;
	}
	
	public String getType() {
		return type;
	}

}
