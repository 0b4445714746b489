package com.torravio.rules.common;

import com.torravio.com.torravio.rules.enums.RuleColumType;
import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConditionRuleValue {

	Integer sequence = 0;
	/**
	 * Also used as the column label in the RUL001 message and in toString.
	 */
	String name = "";
	String type = "";
	String operator = "";
	String cast = "";

	/**
	 * Raw text from the rule cell; null or empty means the column accepts any parameter value.
	 */
	String templateValue = null;

	/**
	 * Value under test, set before evaluation; which runtime types are accepted depends on the
	 * operator and the cast code.
	 */
	Object parametervalue = null;
	
	/**
	 * Only stored and returned by getReference; no evaluation in this class reads it.
	 */
	String reference = null;

	/**
	 * Result of the last isValidCondition call; false until the first evaluation unless setValid
	 * changes it.
	 */
	boolean isValid = false;

	/**
	 * Matches any whitespace run, including an empty one, so replaceAll with an empty string
	 * strips every space from IN lists and parameters.
	 */
	final static String REGEX_WHITE_SPACE = "\\s*";

	final static String COMMA = ",";

	public ConditionRuleValue() {

	}

	/**
	 * Constructor que inicializa todos los valores de la condicion
	 * 
	 * @param pSequence      secuencia de la columna
	 * @param pName          nombre de la columna
	 * @param pType          tipo de columna puede ser condicion o resultado
	 * @param pTemplatevalue indica el valor con el cual se debe comprar el campo que
	 *                       esta dentro de los parametros
	 */
	public ConditionRuleValue(String pReference, Integer pSequence, String pName, String pOperator, String pType, String pCast,
			String pTemplatevalue) {
		// Arguments arrive as reference, sequence, name, operator, type, cast, template, so
		// operator comes before type, unlike the field order.
		this.reference = pReference;
		this.sequence = pSequence;
		this.name = pName;
		this.type = pType;
		this.operator = pOperator;
		this.cast = pCast;
		this.templateValue = pTemplatevalue;
	}

	/**
	 * Se encarga de la validacion de la condicion, varia segun el operndo.
	 */
	public boolean isValidCondition() {

		// Result and ignored columns are never compared; they count as matched, just like an empty
		// template.
		boolean isIgnore = RuleColumType.RESULTADO.getType().equals(this.type)
				|| RuleColumType.IGNORAR.getType().equals(this.type);

		boolean isEmptyTemplate = isIgnore || StringUtils.isEmpty(this.templateValue);
		boolean isEmptyParameterValue = this.parametervalue == null;

		// Trace: an empty template gives true; template "5" with a null parameter gives false;
		// with both present it stays false until the operator branch below sets it.
		isValid = isEmptyTemplate ? true : isEmptyParameterValue ? isEmptyTemplate : false;

		if (!isEmptyTemplate && !isEmptyParameterValue) {

			// Operators match exactly and case-sensitively against the set listed in
			// ValidRuleTypes; any other text leaves isValid false.
			if (this.operator.compareTo("=") == 0)
				isValid = isEqualsCondition();
			else if (this.operator.compareTo(">") == 0)
				isValid = isGreaterThanCondition();
			else if (this.operator.compareTo("<") == 0)
				isValid = isLessThanCondition();
			else if (this.operator.compareTo("<=") == 0)
				isValid = isLessEqualsThanCondition();
			else if (this.operator.compareTo(">=") == 0)
				isValid = isGreaterEqualsThanCondition();
			else if (this.operator.compareTo("<>") == 0)
				isValid = isNotEqualsCondition();
			else if (this.operator.compareTo("IN") == 0)
				isValid = isContainsValue();

		}

		return isValid;

	}

	/**
	 * Genera true si es que el valor del parametro es diferente al valor del
	 * template
	 */
	private boolean isNotEqualsCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		// As in every comparison helper, cast must be non-empty because charAt(0) throws on an
		// empty string; only its first character counts, and one outside S, I, B, D leaves the
		// result false.
		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			// This S branch casts the parameter to String, so a non-String parameter throws
			// ClassCastException, whereas isEqualsCondition converts it with String.valueOf.
			isEquals = templateValue.compareTo((String) parametervalue) != 0;
			break;
		case 'I':
			// The template is parsed with the Integer constructor, so a non-numeric template such
			// as "abc" throws NumberFormatException.
			isEquals = (new Integer(templateValue)).compareTo(this.castToInteger(parametervalue)) != 0;
			break;
		case 'B':
			isEquals = (new BigDecimal(templateValue)).compareTo(this.castToBigDecimal(parametervalue)) != 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			// A parameter that cannot become a date yields null, and the comparison then returns
			// false even for <>.
			isEquals = parameterDate != null ? (templateDate.compareTo(parameterDate) != 0) : false;
			break;
		}

		return isEquals;
	}

	/**
	 * Genera true si en el template se encuentra el valor que biene en el parametro
	 */
	private boolean isContainsValue() {

		String templateValueString, parameterValueString;

		templateValueString = templateValue;

		// Integer, BigDecimal and Long parameters become their decimal text; any other type is
		// cast to String and must already be one.
		if (parametervalue instanceof Integer)
			parameterValueString = String.valueOf(parametervalue);
		else if (parametervalue instanceof BigDecimal)
			parameterValueString = String.valueOf(parametervalue);
		else if (parametervalue instanceof Long)
			parameterValueString = String.valueOf(parametervalue);
		else
			parameterValueString = (String) parametervalue;

		// Example: template " 1, 2 ,3" becomes "1,2,3" and the list [1, 2, 3]; an Integer
		// parameter 2 becomes "2" and matches, while a BigDecimal 2.00 becomes "2.00" and does
		// not.
		List<String> templateValues = Arrays.asList(templateValueString.replaceAll(REGEX_WHITE_SPACE, "").split(COMMA));

		return templateValues.contains(parameterValueString.replaceAll(REGEX_WHITE_SPACE, ""));
	}

	/**
	 * Genera true si el parametro es mayor o igual al valor del template
	 */
	private boolean isGreaterEqualsThanCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			// String ordering is lexicographic, so "10" >= "9" is false because '1' sorts before
			// '9'.
			isEquals = ((String) parametervalue).compareTo(templateValue) >= 0;
			break;
		case 'I':
			// The template is parsed on every call and the parameter goes through castToInteger,
			// so a Long parameter compares as 0.
			isEquals = this.castToInteger(parametervalue).compareTo(new Integer(templateValue)) >= 0;
			break;
		case 'B':
			isEquals = this.castToBigDecimal(parametervalue).compareTo(new BigDecimal(templateValue)) >= 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			isEquals = parameterDate != null ? (parameterDate.compareTo(templateDate) >= 0) : false;
			break;
		}

		return isEquals;

	}

	/**
	 * Genera true si el parametro es menor o igual al valor del template
	 */
	private boolean isLessEqualsThanCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			isEquals = ((String) parametervalue).compareTo(templateValue) <= 0;
			break;
		case 'I':
			isEquals = this.castToInteger(parametervalue).compareTo(new Integer(templateValue)) <= 0;
			break;
		case 'B':
			isEquals = this.castToBigDecimal(parametervalue).compareTo(new BigDecimal(templateValue)) <= 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			isEquals = parameterDate != null ? (parameterDate.compareTo(templateDate) <= 0) : false;
			break;
		}

		return isEquals;

	}

	/**
	 * Genera true si el parametro es menor al valor del template
	 */
	private boolean isLessThanCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			isEquals = ((String) parametervalue).compareTo(templateValue) < 0;
			break;
		case 'I':
			isEquals = this.castToInteger(parametervalue).compareTo(new Integer(templateValue)) < 0;
			break;
		case 'B':
			isEquals = this.castToBigDecimal(parametervalue).compareTo(new BigDecimal(templateValue)) < 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			isEquals = parameterDate != null ? (parameterDate.compareTo(templateDate) < 0) : false;
			break;
		}

		return isEquals;

	}

	/**
	 * Genera true si el parametro es mayor al valor del template
	 */
	private boolean isGreaterThanCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			isEquals = ((String) parametervalue).compareTo(templateValue) > 0;
			break;
		case 'I':
			isEquals = this.castToInteger(parametervalue).compareTo(new Integer(templateValue)) > 0;
			break;
		case 'B':
			isEquals = this.castToBigDecimal(parametervalue).compareTo(new BigDecimal(templateValue)) > 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			isEquals = parameterDate != null ? (parameterDate.compareTo(templateDate) > 0) : false;
			break;

		}

		return isEquals;
	}

	/**
	 * Genera true si el template tiene el mismo valor que el parametro
	 */
	private boolean isEqualsCondition() {

		boolean isEquals = false;
		Date templateDate;
		Date parameterDate;

		char castPivot = this.cast.charAt(0);

		switch (castPivot) {
		case 'S':
			// String.valueOf lets any parameter type be compared as text, e.g. Integer 7 against
			// template "7" is true.
			isEquals = templateValue.compareTo(String.valueOf(parametervalue)) == 0;
			break;
		case 'I':
			isEquals = (new Integer(templateValue)).compareTo(this.castToInteger(parametervalue)) == 0;
			break;
		case 'B':
			isEquals = (new BigDecimal(templateValue)).compareTo(this.castToBigDecimal(parametervalue)) == 0;
			break;
		case 'D':
			templateDate = (Date) BeanManager.convertObject(this.templateValue, Date.class);
			parameterDate = this.obtainParameterCastDate();

			isEquals = parameterDate != null ? (templateDate.compareTo(parameterDate) == 0) : false;
			break;
		}

		return isEquals;
	}

	/**
	 * Obtiene la fecha para comprar
	 */
	private Date obtainParameterCastDate() {

		Date parameterDate = null;

		// A java.sql.Date is used as is, a String goes through BeanManager.convertObject, any
		// other java.util.Date is copied by its millisecond time, and every other type gives null.
		if (this.parametervalue instanceof Date) {
			parameterDate = (Date) this.parametervalue;
		} else if (this.parametervalue instanceof String) {
			parameterDate = (Date) BeanManager.convertObject(this.parametervalue, Date.class);
		} else if (this.parametervalue instanceof java.util.Date) {
			parameterDate = new Date(((java.util.Date) this.parametervalue).getTime());
		}

		return parameterDate;

	}

	/**
	 * Genera el cast del parametro a Integer
	 * 
	 * @param pValue nuevo valor para cast a integer
	 */
	private Integer castToInteger(Object pValue) {

		// Types other than String, Integer and BigDecimal, such as Long, fall back to 0;
		// BigDecimal.intValue drops the fraction, so 7.9 becomes 7.
		Integer integerValue = 0;

		if (pValue instanceof String)
			integerValue = new Integer((String) pValue);
		else if (pValue instanceof Integer)
			integerValue = (Integer) pValue;
		else if (pValue instanceof BigDecimal)
			integerValue = ((BigDecimal) pValue).intValue();

		return integerValue;
	}

	/**
	 * Genera el cast del parametro a BigDecimal
	 * 
	 * @param pValue nuevo valor para cast a bigdecimal
	 */
	private BigDecimal castToBigDecimal(Object pValue) {

		// Types other than String, BigDecimal and Integer, such as Long, come back as zero.
		BigDecimal decimalValue = BigDecimal.ZERO;

		if (pValue instanceof String) {
			try {
				// A grouped number such as "1,000" fails parsing and is rethrown as
				// TorravioException RUL001 carrying the column name.
				decimalValue = new BigDecimal((String) pValue);
			} catch (NumberFormatException e) {
				throw new TorravioException("RUL001", "POR FAVOR REVISAR EL FORMATO DEL CAMPO {0} NO REQUIERE SEPARADOR DE MILES",
						new Object[] { this.name });
			}

		} else if (pValue instanceof BigDecimal)
			decimalValue = (BigDecimal) pValue;
		else if (pValue instanceof Integer)
			decimalValue = new BigDecimal((Integer) pValue);

		return decimalValue;
	}

	public Integer getSequence() {
		return this.sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperator() {
		return this.operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getTemplateValue() {
		
		
		// Converts the template by the same cast rules as the comparisons; an empty template or an
		// unrecognised cast code returns the raw text, possibly null.
		if(StringUtils.isNotEmpty(templateValue)) {
			char castPivot = this.cast.charAt(0);
			switch (castPivot) {
			case 'S':
				return templateValue;
			case 'I':
				return new Integer(templateValue);
			case 'B':
				return new BigDecimal(templateValue);
			case 'D':
				return BeanManager.convertObject(this.templateValue, Date.class);
			}
		}

		return this.templateValue;
	}

	public void setTemplateValue(String templateValue) {
		this.templateValue = templateValue;
	}

	public Object getParametervalue() {
		return this.parametervalue;
	}

	public void setParametervalue(Object parametervalue) {
		this.parametervalue = parametervalue;
	}

	public String getReference() {
		return reference;
	}


	/**
	 * Returns the cached outcome; it does not re-run isValidCondition after the parameter changes.
	 */
	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean valid) {
		this.isValid = valid;
	}

	@Override
	public String toString() {

		// Example: name EDAD, parameter 30, operator >=, template 18 after a passing evaluation
		// gives {EDAD evaluar(30 >= 18):true}; a RESULTADO column prints tipo_resultado( with no
		// result suffix.
		String template = StringUtils.isEmpty(templateValue) ? " NO_IMPORTA " : templateValue;
		String value = parametervalue != null ? parametervalue.toString() : "NULL";

		boolean isNotEval = RuleColumType.RESULTADO.getType().equals(type)
				|| RuleColumType.IGNORAR.getType().equals(type);

		String evaluator = isNotEval ? " tipo_" + type.toLowerCase() + "(" : " evaluar(";
		String resultEval = isNotEval ? "" : ":" + isValid;

		return "{" + name + evaluator + value + " " + operator + " " + template + ")" + resultEval + "}";
	}

}
