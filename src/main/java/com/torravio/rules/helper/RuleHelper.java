/*
 * Evaluates numbered decision-table rules stored in the treglas and treglasdefinicion tables
 * against a parameter map, or against values read from a Detail, and hands back or writes out the
 * matching result columns. A run picks the rule's sequence numbers (all of them, or only those
 * matching exact filter values), sorts them, fetches their rows in batches and turns each row into
 * a ConditionRuleValue. It then returns the result columns of the first sequence whose every row
 * is valid for the parameters. Detail-based entry points first read the rule's CONDICION and
 * REQUERIDO column names and pull matching values from the Detail's tables, fields or header, then
 * write the results into tables, fields or one text field. The single shared instance holds a
 * cache of result maps keyed by rule and parameters, a cache of raw rows keyed by rule and
 * sequences, and a multimap that indexes both by rule so clean and cleanByRule can drop them.
 */
package com.torravio.rules.helper;

import com.torravio.com.torravio.rules.enums.RuleColumType;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.TruledefinitionKey;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.TrulesbpmKey;
import com.torravio.rules.common.ConditionRuleValue;
import com.torravio.util.Clonador;
import com.torravio.util.Debug;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleHelper {

	private static final Logger log = LoggerFactory.getLogger(RuleHelper.class);

	/**
	 * Single shared instance built lazily by getInstance; the caches below live on it, so every
	 * caller shares them.
	 */
	private static RuleHelper cache = null;

	/** Mapa de reglas **/
	private Map<String, Map<String, Object>> mTrules;
	
	/** Mapa con las condiciones de la regla **/
	private Map<String, List<Object[]>> mTrulesData;

	/**
	 * Compared against the upper-cased string form of each collected parameter, so a value such as
	 * "null" or "Null" becomes a real null before evaluation.
	 */
	private static final String NULL = "NULL";

	/**
	 * Key of the only entry returned when a sequence matches but has no RESULTADO rows; its value
	 * is "X", so a match never yields an empty map.
	 */
	private static final String AUTOMATIC_RESULT = "AUTOMATIC_RESULT";

	/**
	 * Separator written by resultsToField between the field's earlier text and the new name=value
	 * lines.
	 */
	private static final String RESULTADOS = "\n--------RESULTADOS----------\n";

	/**
	 * Index from "MTRULES<rule>" and "MTRULESDATA<rule>" to every key stored for that rule in
	 * mTrules and mTrulesData; it is multi-valued, so one rule collects many keys and cleanByRule
	 * removes them all together.
	 */
	private MultiMap multimaprulekey = MultiValueMap.decorate(new HashMap());

	/**
	 * Used when building the debug prefix in obtainEqualsCondition to strip every space left after
	 * the letters are removed.
	 */
	private static final String REGEX_WHITE_SPACE = "\\s*";

	/**
	 * Distinct sequence numbers of a rule, limited to rows whose fhasta equals the default expiry
	 * timestamp bound as vfncfhasta.
	 */
	private static final String HQL_SEQUENCES_RULE = "SELECT distinct tr.pk.secuencia FROM com.torravio.hb.persistence.gene.Trule tr WHERE tr.pk.fhasta=:vfncfhasta AND tr.pk.numeroregla=:vnumeroregla ";

	/**
	 * Template for one filter: a sequence qualifies when its row for the named column holds
	 * exactly the given value; obtainIntersectSequences turns '{0}' and '{1}' into named
	 * parameters and splices the rule number into {2}.
	 */
	private static final String SQL_FILTER = "select tr.secuencia from treglas tr where tr.fhasta=:vfncfhasta and tr.valor='{1}' and tr.numeroregla={2} and exists "
			+ "(select 1 from treglasdefinicion td where td.fhasta=:vfncfhasta and tr.numeroregla=td.numeroregla and td.numerocolumna=tr.numerocolumna and td.nombrecolumna='{0}') ";

	/**
	 * One row per stored cell of the listed sequences: sequence, column name, operator, column
	 * type, data type and value, in the positions toListConditions reads; {0} receives a
	 * comma-joined sequence list through MessageFormat.
	 */
	private static final String SQL_RULES_BY_SEQUENCE = "select tr.secuencia, "
			+ "(select td.nombrecolumna from treglasdefinicion td  where td.numerocolumna=tr.numerocolumna and td.numeroregla=tr.numeroregla  and td.fhasta=:vfncfhasta) nombrecolumna, "
			+ " (select td.operador from treglasdefinicion td  where td.numerocolumna=tr.numerocolumna and td.numeroregla=tr.numeroregla  and td.fhasta=:vfncfhasta) operador, "
			+ " (select td.tipocolumna from treglasdefinicion td  where td.numerocolumna=tr.numerocolumna and td.numeroregla=tr.numeroregla  and td.fhasta=:vfncfhasta) tipocolumna, "
			+ " (select td.tipodato from treglasdefinicion td  where td.numerocolumna=tr.numerocolumna and td.numeroregla=tr.numeroregla  and td.fhasta=:vfncfhasta) tipodato, tr.valor "
			+ " from treglas tr " + " where tr.fhasta=:vfncfhasta and tr.numeroregla=:vnumeroregla and tr.secuencia in ({0}) ";

	/**
	 * Only input columns are returned, RESULTADO columns excluded, so these names are exactly the
	 * parameters gathered from a Detail.
	 */
	private static final String HQL_NAME_COLUMNS_BY_RULE = "SELECT td.nombrecolumna FROM com.torravio.hb.persistence.gene.Truledefinition td where "
			+ "td.pk.fhasta=:vfncfhasta and td.pk.numeroregla=:vnumeroregla and td.tipocolumna in ('CONDICION', 'REQUERIDO') ";

	public static RuleHelper getInstance() {
		// Creation runs under the class lock, so concurrent first calls still end with one
		// instance.
		synchronized (RuleHelper.class) {
			if (RuleHelper.cache == null) {
				RuleHelper.cache = new RuleHelper();
			}
		}
		return RuleHelper.cache;
	}

	/**
	 * Metodo que Construye un mapa de <key:value> en un String concadenado por
	 * llave:valor
	 * 
	 * @param pFiltersMap
	 * @return String
	 */
	public String mapToString(Map<String, Object> pFiltersMap) {
		// Each entry becomes "key:value \n", e.g. {A=1} gives "A:1 \n"; used only to make error
		// messages readable.
		String skey = "";
		for (String key : pFiltersMap.keySet()) {
			skey += key + ":" + pFiltersMap.get(key) + " \n";
		}
		return skey;
	}

	private String mapToStringKey(Map<String, Object> pFiltersMap) {
		// Builds the cache-key suffix in map iteration order, e.g. {A=1, B=x} gives "^A^1^B^x";
		// maps with the same entries in another iteration order give another key.
		String skey = "";
		for (String key : pFiltersMap.keySet()) {
			skey += "^" + key + "^" + pFiltersMap.get(key);
		}
		return skey;
	}

	/**
	 * Agrega un parametro a un arreglo
	 * 
	 * @param pField
	 * @param pValue
	 * @return
	 */
	public ArrayList<Object> addParameter(String pField, Object pValue, ArrayList<Object> parameters) {
		// Appends name and value as two consecutive items and returns the same list, so calls
		// chain, e.g. [A, 1, B, 2] after two calls.
		parameters.add(pField);
		parameters.add(pValue);
		return parameters;
	}

	private List<Integer> obtainSequencesRule(Integer pRuleNumber) throws Exception {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(HQL_SEQUENCES_RULE);
		utilhb.setInteger("vnumeroregla", pRuleNumber);
		utilhb.setTimestamp("vfncfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		// An empty result raises RUL002, so every later step can assume at least one sequence.
		List<Integer> sequences = utilhb.getList(false);
		if (sequences.isEmpty()) {
			throw new TorravioException("RUL002", "NO EXISTE DATOS EN LA REGLA NUM: {0}", new Object[] { pRuleNumber });
		}
		return sequences;

	}

	private List<Integer> obtainIntersectSequences(Map<String, Object> pFiltersMaps, Integer pRuleNumber)
			throws Exception {
		String sqlquery = "";
		List<String> columns = new ArrayList<String>(pFiltersMaps.keySet());
		// Builds one SQL_FILTER per filter column joined by " intersect ", e.g. two filters give
		// two selects; each pass only finds placeholders in the newly added copy, since earlier
		// copies were already rewritten to :vcolumna0, :vvalor0 and so on.
		for (int i = 0; i < columns.size(); i++) {
			sqlquery += (sqlquery.compareTo("") == 0 ? SQL_FILTER : " intersect " + SQL_FILTER);
			// El nombre de columna y el valor se enlazan como parametros de la consulta
			sqlquery = sqlquery.replaceAll("'\\{0\\}'", ":vcolumna" + i);
			sqlquery = sqlquery.replaceAll("'\\{1\\}'", ":vvalor" + i);
			sqlquery = sqlquery.replaceAll("\\{2\\}", pRuleNumber + "");
		}
		SQLQuery sqlQuery = Helper.createSQLQuery(sqlquery);
		sqlQuery.setTimestamp("vfncfhasta", ApplicationDates.DEFAULT_EXPIRY_DATE);
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			sqlQuery.setString("vcolumna" + i, column);
			// Values are cast to String, so each filter value must already be a string; the column
			// order here matches the index i used when building the SQL.
			sqlQuery.setString("vvalor" + i, (String) pFiltersMaps.get(column));
		}
		// Native SQL returns the sequence numbers as BigDecimal; they are narrowed to Integer
		// below, and no surviving sequence raises RUL005.
		List<BigDecimal> bigsequences = sqlQuery.list();
		if (bigsequences.isEmpty()) {
			throw new TorravioException("RUL005", "NO EXISTE DATOS EN LA REGLA NUM: {0} CON LOS FILTROS: {1}",
					new Object[] { pRuleNumber, mapToString(pFiltersMaps) });
		}
		List<Integer> sequencesList = new ArrayList<Integer>();
		for (BigDecimal sequence : bigsequences) {
			sequencesList.add(sequence.intValue());
		}
		return sequencesList;
	}

	private List<Object[]> obtainRuleBySequences(Integer pRuleNumber, List<Integer> pSequencesList) {

		// The row cache is created on first use under the instance lock so two threads cannot each
		// install their own map.
		synchronized (this) {
			if (mTrulesData == null) {
				mTrulesData = new ConcurrentHashMap<String, List<Object[]>>();
			}
		}
		// Key is the rule plus the sequences in their current order, e.g. rule 5 with [3, 7, 9]
		// gives "5^3^7^9"; processRule sorts before calling, so the same set keys the same way.
		String key = pRuleNumber + "^" + StringUtils.join(pSequencesList, '^');
		List<Object[]> data = mTrulesData.get(key);
		if (data == null) {
			data = new ArrayList<Object[]>();
			int initIndex = 0;
			// Sequences are queried in batches of 1000 to keep each IN list bounded; callers never
			// pass an empty list because both sequence sources throw on empty.
			int finalIndex = 1000;
			int increment = 1000;
			while (initIndex < finalIndex) {

				finalIndex = finalIndex > pSequencesList.size() ? pSequencesList.size() : finalIndex;
				List<Integer> subSequences = pSequencesList.subList(initIndex, finalIndex);

				initIndex += increment;
				finalIndex += increment;

				// Clamping keeps subList in range; for 2500 sequences the batches are 0-1000,
				// 1000-2000 and 2000-2500, then initIndex 3000 is not below 2500 and the loop
				// ends.
				finalIndex = finalIndex > pSequencesList.size() ? pSequencesList.size() : finalIndex;

				String sequenceSQL = MessageFormat.format(SQL_RULES_BY_SEQUENCE, StringUtils.join(subSequences, ','));
				SQLQuery query = Helper.createSQLQuery(sequenceSQL);
				query.setInteger("vnumeroregla", pRuleNumber);
				query.setTimestamp("vfncfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				List<Object[]> subdata = query.list();
				data.addAll(subdata);
			}
			// The full row list is stored and its key registered under MTRULESDATA<rule> so
			// cleanByRule can later find and drop it.
			synchronized (this) {
				mTrulesData.put(key, data);
				multimaprulekey.put("MTRULESDATA" + pRuleNumber, key);
			}
		}
		return data;
	}

	private List<String> obtainColumnsNames(Integer pRuleNumber) {
		// Fresh query on every call: column names are not cached.
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(HQL_NAME_COLUMNS_BY_RULE);
		utilhb.setTimestamp("vfncfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setInteger("vnumeroregla", pRuleNumber);
		return utilhb.getList(false);
	}

	/**
	 * Ejecuta una regla para un detail y setea los resultados en el detail
	 * 
	 * @param pRuleNumber
	 * @param pDetail
	 * @throws Exception
	 */
	public void executeRule(Integer pRuleNumber, Detail pDetail) throws Exception {
		// Missing parameters do not throw here, but an empty result does, because the
		// three-argument form passes true for isThrowEmpty.
		executeRule(pRuleNumber, pDetail, false);
	}

	public void executeRule(Integer pRuleNumber, Detail pDetail, boolean isThrowError) throws Exception {
		// Column names drive which Detail values are collected; the result map then goes through
		// the cached executeRule and back into the Detail.
		List<String> columnsName = obtainColumnsNames(pRuleNumber);
		Map<String, Object> parameters = obtainParametersDetail(pDetail, columnsName, isThrowError);
		Map<String, Object> results = executeRule(pRuleNumber, parameters, true);
		resultsToDetail(results, pDetail);
	}

	private Collection<Integer> obtainSequences(List<ConditionRuleValue> conditionRuleValueList) {
		// A HashSet gives no defined order, so, unlike processRule, the sequences are not sorted
		// before evaluation and the first match found follows set iteration order.
		Collection<Integer> sequencesCollection = new HashSet<Integer>();
		for (ConditionRuleValue crv : conditionRuleValueList) {
			if (!sequencesCollection.contains(crv.getSequence()))
				sequencesCollection.add(crv.getSequence());
		}
		return sequencesCollection;

	}

	/**
	 * Ejecuta una regla y agrega los resultados a un pField(String)
	 * 
	 * @param pRuleNumber
	 * @param pDetail
	 * @param isThrowError
	 * @param pField
	 * @throws Exception
	 */
	public void executeRuleToField(Integer pRuleNumber, Detail pDetail, boolean isThrowError, boolean isThrowEmpty,
			String pField) throws Exception {
		// Header values are used as fallback for missing fields.
		executeRuleToField(pRuleNumber, pDetail, isThrowError, isThrowEmpty, pField, true);
	}

	/**
	 * Ejecuta una regla y agrega los resultados a un pField(String)
	 * 
	 * @param pRuleNumber
	 * @param pDetail
	 * @param isThrowError
	 * @param pField
	 * @throws Exception
	 */
	public void executeRuleToField(Integer pRuleNumber, Detail pDetail, boolean isThrowError, boolean isThrowEmpty,
			String pField, boolean isAddHeadDetail) throws Exception {
		List<String> columnsName = obtainColumnsNames(pRuleNumber);
		// With isAddHeadDetail false, a field that is absent from the Detail stays null instead of
		// falling back to header data such as USER or TERMINAL.
		Map<String, Object> parameters = obtainParametersDetail(pDetail, columnsName, isThrowError, isAddHeadDetail);
		Map<String, Object> results = executeRule(pRuleNumber, parameters, isThrowEmpty);
		resultsToField(results, pDetail, pField);
	}

	private void resultsToDetail(Map<String, Object> pResultsMap, Detail pDetail) throws Exception {
		for (String result : pResultsMap.keySet()) {
			// Each stored value is evaluated by FunctionHelper with the Detail and the whole
			// result map, so a result may refer to other results; a dotted name means a table
			// target, otherwise a plain field.
			Object value = FunctionHelper.getInstance().evalValue(pDetail, pResultsMap.get(result), pResultsMap);
			int index = result.indexOf('.');
			if (index > 0) {
				// Passing false means a missing table, record or criterion is skipped rather than
				// created.
				setTableValue(pDetail, result, value, false);
			} else {
				setControlValue(pDetail, result, value);
			}
		}
	}

	public void resultToDetailWOutFnc(Map<String, Object> pResultsMap, Detail pDetail) throws Exception {
		for (String result : pResultsMap.keySet()) {
			// Same routing as resultsToDetail but the raw stored value is written without any
			// evaluation.
			Object value = pResultsMap.get(result);
			int index = result.indexOf('.');
			if (index > 0) {
				setTableValue(pDetail, result, value, false);
			} else {
				setControlValue(pDetail, result, value);
			}
		}
	}

	public void setTableValue(Detail pDetail, String pColumn, Object pValue, boolean createTable) {
		String[] options = pColumn.split("\\.");
		Table table = null;
		// Accepts "tabla.rX.campo" or "tabla._recordX.campo" (record field) and "tabla.campo"
		// (criterion); any other part count, e.g. "a.b.c.d", raises RUL003.
		if (options.length < 2 || options.length > 3) {
			throw new TorravioException("RUL003",
					"FORMATO TABLA ERRADO RECORD[tabla.rX.campo o tabla._recordX.campo] CRITERION[tabla.campo] actual: [{0}] ",
					new Object[] { pColumn });
		}
		if (options.length == 3 || options.length == 2) {
			table = pDetail.findTableByAlias(options[0]);
			// With createTable false, a missing table leaves nothing written and no error.
			if (table == null && createTable) {
				table = new Table(options[0], options[0]);
				pDetail.addTable(table);
			}
		}
		if (table != null) {
			if (options.length == 3) {
				// Strips the prefix to get the record number, e.g. "r2" or "_record2" both give 2.
				Integer record = Integer.valueOf(options[1].replaceAll("_record|r", ""));
				Record recordFound = table.findRecordByNumber(record);
				if (recordFound == null && createTable) {
					recordFound = new Record(record);
					table.addRecord(recordFound);
				}

				if (recordFound != null) {
					recordFound.findFieldByNameCreate(options[2]).setValue(pValue);
				}
			} else if (options.length == 2) {
				// Two parts address a criterion whose alias and table alias are both the first
				// part, e.g. "tabla.campo".
				Criterion criterion = table.findCriterionByAlias(options[0], options[1]);
				if (criterion == null && createTable) {
					criterion = new Criterion(options[0], options[1], null);
					table.addCriterion(criterion);
				}
				if (criterion != null) {
					criterion.setValue(pValue);
				}
			}
		}

	}

	public void setControlValue(Detail pDetail, String pColumn, Object pValue) {
		pDetail.findFieldByNameCreate(pColumn).setValue(pValue);
	}

	private void resultsToField(Map<String, Object> pResultsMap, Detail pDetail, String pField) throws Exception {
		StringBuffer values = new StringBuffer("");
		// Existing text comes first, so repeated runs append; e.g. "X" becomes "X", the separator,
		// then "TASA=5\n".
		values.append(pDetail.findFieldByNameCreate(pField).getStringValue());
		values.append(RESULTADOS);
		for (String result : pResultsMap.keySet()) {
			Object value = FunctionHelper.getInstance().evalValue(pDetail, pResultsMap.get(result), pResultsMap);
			// Null results are written as empty text so the String conversion below always has a
			// value.
			value = value == null ? "" : value;
			values.append(result.concat("=").concat((String) BeanManager.convertObject(value, String.class))
					.concat("\n"));
		}
		pDetail.findFieldByNameCreate(pField).setValue(values.toString());
	}

	private Map<String, Object> obtainParametersDetail(Detail pDetail, List<String> pColumnsName, boolean isThrowError)
			throws Exception {
		// Header fallback is on by default.
		return obtainParametersDetail(pDetail, pColumnsName, isThrowError, true);
	}

	private Map<String, Object> obtainParametersDetail(Detail pDetail, List<String> pColumnsName, boolean isThrowError,
			boolean isAddHeadDetail) throws Exception {
		Object value = null;
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Builds one entry per column name; every name gets a key, even when its value cannot be
		// found and isThrowError is false.
		for (String columnsValue : pColumnsName) {
			try {
				int index = columnsValue.indexOf('.');
				if (index > 0) {
					// Dotted names read a table record or criterion without creating anything;
					// others read a field, then optionally the header.
					value = obtainTableValue(pDetail, columnsValue, false);
				} else {
					value = obtainHeadControlValue(pDetail, columnsValue, isAddHeadDetail);
				}
				// RUL004 raised here is caught by the outer catch below and rethrown, since the
				// same flag decides there.
				if (isThrowError && value == null) {
					throw new TorravioException("RUL004", "NO SE HA PODIDO DETERMINAR EL VALOR DE {0}",
							new Object[] { columnsValue });
				}
				try {
					// A value whose string form is "NULL" in any case becomes null; if conversion
					// fails the value is kept unchanged.
					value = ((String) BeanManager.convertObject(value, String.class)).toUpperCase().compareTo(NULL) == 0
							? null : value;
				} catch (Exception e) {
					Debug.info("No hacer nada");
				}
				parameters.put(columnsValue, value);
			} catch (Exception e) {
				// Any lookup failure either propagates or, with isThrowError false, records a null
				// parameter and logs the missing name.
				if (isThrowError)
					throw e;
				else {
					parameters.put(columnsValue, null);
					log.info("No existe el valor " + columnsValue + " en el detail");
				}
			}
		}
		return parameters;
	}

	public Object obtainHeadControlValue(Detail pDetail, String pColumn, boolean isAddHeadDetail) {
		// The Detail field is preferred; the header is consulted only when that field's value is
		// null and the flag allows it.
		Object value = pDetail.findFieldByNameCreate(pColumn).getValue();
		if (value == null && isAddHeadDetail)
			value = obtainHeadValue(pDetail, pColumn);
		return value;
	}

	private Map<String, Object> headToMap(Detail pDetail) {
		Map<String, Object> headMap = new HashMap<String, Object>();
		// BRANCH and ORIGINBRANCH both map to the origin branch, and OFFICE and ORIGINOFFICE both
		// map to the origin office.
		headMap.put("SUBSYSTEM", pDetail.getSubsystem());
		headMap.put("TRANSACTION", pDetail.getTransaction());
		headMap.put("USER", pDetail.getUser());
		headMap.put("LANGUAGE", pDetail.getLanguage());
		headMap.put("ROLE", pDetail.getRole());
		headMap.put("BRANCH", pDetail.getOriginBranch());
		headMap.put("OFFICE", pDetail.getOriginOffice());
		headMap.put("ORIGINOFFICE", pDetail.getOriginOffice());
		headMap.put("ORIGINBRANCH", pDetail.getOriginBranch());
		headMap.put("TERMINAL", pDetail.getTerminal());
		headMap.put("EXECUTEDBY", pDetail.getExecutedBy());
		headMap.put("AREA", pDetail.getArea());
		return headMap;
	}

	private Object obtainHeadValue(Detail pDetail, String pColumn) {
		// Upper-casing makes the lookup case-insensitive, e.g. "user" reads getUser(); a name not
		// in the header map gives null.
		pColumn = pColumn.toUpperCase();
		Object value;
		try {
			Map<String, Object> headMap = headToMap(pDetail);
			value = headMap.get(pColumn);
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	/**
	 * Read-side twin of setTableValue with the same name formats and RUL003 check; with
	 * createTable true it also adds the missing table, record or criterion before reading.
	 */
	public Object obtainTableValue(Detail pDetail, String pColumn, boolean createTable) {
		String[] options = pColumn.split("\\.");
		Table table = null;
		Object value = null;
		if (options.length < 2 || options.length > 3) {
			throw new TorravioException("RUL003",
					"FORMATO TABLA ERRADO RECORD[tabla.rX.campo o tabla._recordX.campo] CRITERION[tabla.campo] actual: [{0}] ",
					new Object[] { pColumn });
		}

		if (options.length == 3 || options.length == 2) {
			table = pDetail.findTableByAlias(options[0]);
			if (table == null && createTable) {
				table = new Table(options[0], options[0]);
				pDetail.addTable(table);
			}
		}

		if (table != null) {
			if (options.length == 3) {
				Integer record = Integer.valueOf(options[1].replaceAll("_record|r", ""));
				Record recordFound = table.findRecordByNumber(record);
				if (recordFound == null && createTable) {
					recordFound = new Record(record);
					table.addRecord(recordFound);
				}
				if (recordFound != null) {
					value = recordFound.findFieldByNameCreate(options[2]).getValue();
				}
			} else if (options.length == 2) {
				// Errors while finding the criterion are logged and leave the value null, so a bad
				// criterion reads as missing.
				try {
					Criterion criterion = table.findCriterionByAlias(options[0], options[1]);
					if (criterion == null && createTable) {
						criterion = new Criterion(options[0], options[1], null);
						table.addCriterion(criterion);
					}
					if (criterion != null) {
						value = criterion.getValue();
					}
				} catch (Exception e) {
					log.info("No hacer nada");
				}

			}
		}
		return value;
	}

	public Object executeUniqueResult(Integer pRuleNumber, Map<String, Object> pParametersMap, String pColumn)
			throws Exception {
		// Throws when nothing matches; otherwise returns only the named result column, or null if
		// the matched sequence lacks it.
		Map<String, Object> result = executeRule(pRuleNumber, pParametersMap, true);
		return result.get(pColumn);
	}

	public Map<String, Object> executeRule(Integer pRuleNumber, Map<String, Object> pParametersMap) throws Exception {
		// Empty results throw by default.
		return executeRule(pRuleNumber, pParametersMap, true);
	}

	public Map<String, Object> executeRule(Integer pRuleNumber, Map<String, Object> pParametersMap, boolean isThrowError)
			throws Exception {
		long init = System.currentTimeMillis();
		// Cache key is the rule number plus every parameter, e.g. rule 5 with {A=1} gives "5^A^1".
		String key = pRuleNumber + mapToStringKey(pParametersMap);
		Map<String, Object> results = null;
		synchronized (this) {
			if (mTrules == null) {
				mTrules = new ConcurrentHashMap<String, Map<String, Object>>();
			}
		}
		results = mTrules.get(key);
		// Empty cached maps are treated as misses, and only non-empty results are stored, so a
		// failed lookup is recomputed on every call.
		if (results == null || results.isEmpty()) {
			List<Integer> sequences = obtainSequencesRule(pRuleNumber);
			results = processRule(pRuleNumber, sequences, pParametersMap, isThrowError);
			synchronized (this) {
				if (results != null && !results.isEmpty()) {
					mTrules.put(key, results);
					multimaprulekey.put("MTRULES" + pRuleNumber, key);
				}
			}
		}
		// The caller gets the map produced by Clonador.clonar instead of the cached instance
		// itself, keeping the cache apart from changes callers make to what they receive.
		Map<String, Object> cloneMap = (Map<String, Object>) Clonador.clonar(results);
		log.info("Tiempo tomando en evaluar regla " + ((System.currentTimeMillis() - init) / 1000.0));
		return cloneMap;
	}

	/**
	 * Ejecuta una regla
	 * 
	 * @param pRuleNumber
	 * @param pFiltersMap
	 * @param pDetail
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> executeFilterRule(Integer pRuleNumber, Map<String, Object> pFiltersMap, Detail pDetail)
			throws Exception {
		long init = System.currentTimeMillis();
		// Bypasses the result cache: parameters come from the Detail without throwing on missing
		// values, and only sequences matching every filter are evaluated.
		List<String> columnsName = obtainColumnsNames(pRuleNumber);
		Map<String, Object> parameters = obtainParametersDetail(pDetail, columnsName, false);
		List<Integer> sequences = obtainIntersectSequences(pFiltersMap, pRuleNumber);
		Map<String, Object> results = processRule(pRuleNumber, sequences, parameters, true);
		log.info("Tiempo tomando en evaluar regla " + ((System.currentTimeMillis() - init) / 1000.0));
		return results;
	}

	/**
	 * Ejecuta una regla para parametros especificados
	 * 
	 * @param pRuleNumber
	 * @param pFilterMap
	 * @param pParametersMap
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> executeFilterRule(Integer pRuleNumber, Map<String, Object> pFilterMap,
			Map<String, Object> pParametersMap) throws Exception {
		long inicio = System.currentTimeMillis();
		// Same filtered evaluation with a ready parameter map; empty results throw RUL001 and
		// nothing is cached.
		List<Integer> sequences = obtainIntersectSequences(pFilterMap, pRuleNumber);
		Map<String, Object> resultsMap = processRule(pRuleNumber, sequences, pParametersMap, true);
		log.info("Tiempo tomando en evaluar regla " + ((System.currentTimeMillis() - inicio) / 1000.0));
		return resultsMap;
	}

	/**
	 * Ejecuta una Regla pre cargando las condiciones
	 * 
	 * @param pConditionValuesList
	 * @param pParametersMaps
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> executeRule(List<ConditionRuleValue> pConditionValuesList,
			Map<String, Object> pParametersMaps) throws Exception {
		// Evaluates conditions the caller already loaded, with no database access and no caching;
		// the ConditionRuleValue objects in the list receive the parameter values.
		Collection<Integer> sequencesCollection = obtainSequences(pConditionValuesList);
		return evalConditionBySequences(pParametersMaps, pConditionValuesList, sequencesCollection.iterator());
	}

	/**
	 * Ejecuta una regla para un detail y setea los resultados en el detail
	 * 
	 * @param pRuleNumber
	 * @param pDetail
	 * @throws Exception
	 */
	public void executeRuleToDetail(Integer pRuleNumber, Detail pDetail, boolean isThrowError, boolean isThrowEmpty)
			throws Exception {
		List<String> columnsName = obtainColumnsNames(pRuleNumber);
		// Unlike executeRule with a Detail, both the missing-parameter and empty-result behaviours
		// are chosen by the caller.
		Map<String, Object> parameters = obtainParametersDetail(pDetail, columnsName, isThrowError);
		Map<String, Object> results = executeRule(pRuleNumber, parameters, isThrowEmpty);
		resultsToDetail(results, pDetail);
	}

	private Map<String, Object> processRule(Integer pRuleNumber, List<Integer> pSequencesList,
			Map<String, Object> pParametersMap, boolean isThrowError) throws Exception {
		// Column number -1 addresses the rule's definition header row; its column name "I" selects
		// descending order.
		TruledefinitionKey truledefinitionKey = new TruledefinitionKey(pRuleNumber, -1,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Truledefinition truledefinition = (Truledefinition) Helper.getBean(Truledefinition.class, truledefinitionKey);

		// Order matters because evaluation stops at the first matching sequence: descending makes
		// the highest-numbered match win, ascending the lowest; the list is sorted in place.
		if (truledefinition != null && truledefinition.getNombrecolumna().compareTo("I") == 0) {
			Collections.sort(pSequencesList, Collections.reverseOrder());
		} else {
			Collections.sort(pSequencesList);
		}
		List<Object[]> ruleValuesList = obtainRuleBySequences(pRuleNumber, pSequencesList);

		// The description language comes from the fitrules configuration under this class name
		// plus ".LANGUAGE", defaulting to "ES".
		TrulesbpmKey trulesbpmKey = new TrulesbpmKey(
				PropertiesHandler.getConfig("fitrules").getString(RuleHelper.class.getName() + ".LANGUAGE", "ES"),
				pRuleNumber, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		Trulesbpm trulesbpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, trulesbpmKey);

		String reference;
		// The reference labels each condition for the RUL012 message and debug logs, e.g. "REGLA:
		// 12" or "REGLA: 12-" plus the description.
		if (trulesbpm == null) {
			reference = "REGLA: " + pRuleNumber;
		} else {
			reference = "REGLA: " + pRuleNumber + "-" + trulesbpm.getDescripcion();
		}
		List<ConditionRuleValue> ruleValuesConditionList = toListConditions(reference, ruleValuesList);
		Map<String, Object> results = evalConditions(pParametersMap, ruleValuesConditionList, pSequencesList);
		// An empty map means no sequence matched; AUTOMATIC_RESULT keeps a match without RESULTADO
		// rows from landing here.
		if (results.isEmpty() && isThrowError) {
			throw new TorravioException("RUL001", "NO EXISTE COINCIDENCIAS EN LA REGLA {0} PARÁMETROS: {1}",
					new Object[] { pRuleNumber, mapToString(pParametersMap) });
		}
		return results;
	}

	private List<ConditionRuleValue> toListConditions(String pReference, List<Object[]> pRuleConditionList) {
		List<ConditionRuleValue> resultListValues = new ArrayList<ConditionRuleValue>();
		for (Object[] objValue : pRuleConditionList) {
			// Row positions follow SQL_RULES_BY_SEQUENCE; the sequence arrives as BigDecimal from
			// native SQL.
			ConditionRuleValue conditionRule = new ConditionRuleValue(pReference,
					Integer.valueOf(((BigDecimal) objValue[0]).intValue()), (String) objValue[1], (String) objValue[2],
					(String) objValue[3], (String) objValue[4], (String) objValue[5]);
			resultListValues.add(conditionRule);
		}
		return resultListValues;
	}

	private Map<String, Object> evalConditions(Map<String, Object> pParametersMap,
			List<ConditionRuleValue> conditionRuleValueList, List<Integer> pSequences) throws Exception {
		// Sequences are tried in the list order set by processRule.
		return evalConditionBySequences(pParametersMap, conditionRuleValueList, pSequences.iterator());
	}

	private Map<String, Object> evalConditionBySequences(Map<String, Object> pParametersMap,
			List<ConditionRuleValue> conditionRuleValueList, Iterator<Integer> pIteratorSequences) throws Exception {
		// Stays empty unless some sequence matches.
		Map<String, Object> resultsMap = new HashMap<String, Object>();
		while (pIteratorSequences.hasNext()) {
			Integer sequence = pIteratorSequences.next();
			// The filter is a live view: its predicate runs on each traversal and sets every
			// condition's parameter value as a side effect.
			Collection<ConditionRuleValue> filterCollection = obtainFilter(conditionRuleValueList, pParametersMap, sequence);
			Collection<ConditionRuleValue> equalsConditionsCollection = obtainEqualsCondition(filterCollection, pParametersMap);

			// A sequence matches only if every row in it, whatever its column type, passes
			// isValid; one failing row skips it.
			if (equalsConditionsCollection.size() != filterCollection.size()) {
				continue;
			}
			Collection<ConditionRuleValue> resultList = obtainResults(equalsConditionsCollection, pParametersMap);
			if (resultList.isEmpty()) {
				// A match with no RESULTADO rows is reported as AUTOMATIC_RESULT=X.
				resultsMap.put(AUTOMATIC_RESULT, "X");
			} else {
				resultsMap = conditionsRuleToMap(resultList);
			}
			// First match wins; later sequences are never examined.
			break;
		}
		return resultsMap;
	}

	private Map<String, Object> conditionsRuleToMap(Collection<ConditionRuleValue> resultsCollection) {
		Map<String, Object> resultsMap = new HashMap<String, Object>();
		for (ConditionRuleValue result : resultsCollection) {
			// Keyed by column name, so two result rows with the same name keep the one iterated
			// last.
			resultsMap.put(result.getName(), result.getTemplateValue());
		}
		return resultsMap;
	}

	private Collection<ConditionRuleValue> obtainResults(Collection<ConditionRuleValue> pConditionRuleValueCollection,
			final Map<String, Object> parameters) {
		return Collections2.filter(pConditionRuleValueCollection, new Predicate<ConditionRuleValue>() {
			@Override
			public boolean apply(ConditionRuleValue condition) {
				// Parameter values are set here too, before the result templates are later read
				// and evaluated.
				Object value = parameters.get(condition.getName());
				condition.setParametervalue(value);
				return condition.getType().compareTo("RESULTADO") == 0;
			}
		});
	}

	private Collection<ConditionRuleValue> obtainEqualsCondition(Collection<ConditionRuleValue> pConditionRuleList,
			final Map<String, Object> pParametersMap) throws Exception {
		// Checked before any evaluation: a REQUERIDO column whose parameter is null raises RUL012,
		// which isAccomplishRule also lets through.
		ConditionRuleValue requiredCondition = (ConditionRuleValue) CollectionUtils.find(pConditionRuleList,
				new org.apache.commons.collections.Predicate() {
			public boolean evaluate(Object pConditionValue) {
				ConditionRuleValue condition = (ConditionRuleValue) pConditionValue;
				return RuleColumType.REQUERIDO.getType().equals(condition.getType())
						&& pParametersMap.get(condition.getName()) == null;
			}
		});
		if (requiredCondition != null) {
			throw new TorravioException("RUL012", "EL CAMPO {0} ES REQUERIDO Y NO PUEDE ESTAR VACÍO, REFERENCIA {1} ",
					new Object[] { requiredCondition.getName(), requiredCondition.getReference() });
		}
		Iterator<ConditionRuleValue> iterator = pConditionRuleList.iterator();
		String toPrint = "";
		while (iterator.hasNext()) {
			ConditionRuleValue conditionRuleValue = iterator.next();
			Object value = pParametersMap.get(conditionRuleValue.getName());
			conditionRuleValue.setParametervalue(value);
			// Each condition's validity is computed here and read back below through isValid.
			conditionRuleValue.isValidCondition();
			if (StringUtils.isEmpty(toPrint)) {
				// Debug prefix built from the reference with letters and spaces removed, e.g.
				// "REGLA: 12-TASA" gives ":12-" then "sec_3:[ ".
				toPrint = conditionRuleValue.getReference().toUpperCase().replaceAll("[A-Z]", "")
						.replaceAll(REGEX_WHITE_SPACE, "") + "sec_" + conditionRuleValue.getSequence() + ":" + "[ ";
			}
			toPrint = toPrint + conditionRuleValue.toString() + " ";
		}
		toPrint = toPrint + "]\n";
		log.debug(toPrint);
		// Returned as a live view over conditions already marked valid above.
		return Collections2.filter(pConditionRuleList, new Predicate<ConditionRuleValue>() {
			@Override
			public boolean apply(ConditionRuleValue condition) {
				return condition.isValid();
			}
		});
	}

	private Collection<ConditionRuleValue> obtainFilter(List<ConditionRuleValue> lconditions,
			final Map<String, Object> parameters, final Integer sequence) {
		return Collections2.filter(lconditions, new Predicate<ConditionRuleValue>() {
			@Override
			public boolean apply(ConditionRuleValue condition) {
				// Sets each row's parameter value and keeps only rows of the requested sequence.
				Object value = parameters.get(condition.getName());
				condition.setParametervalue(value);
				return condition.getSequence().compareTo(sequence) == 0;
			}
		});

	}

	public void validateType(String type) {
		// Only the three literal types pass; null or anything else, including REQUERIDO, raises
		// RUL-001.
		boolean isValid = type != null && (type.compareTo("CONDICION") == 0 || type.compareTo("RESULTADO") == 0
				|| type.compareTo("IGNORAR") == 0);
		if (!isValid) {
			throw new TorravioException("RUL-001", "TIPO DE COLUMNA {0} NO VÁLIDO (CONDICION|RESULTADO|IGNORAR) ",
					new Object[] { type });
		}
	}

	public boolean isAccomplishRule(Integer rule, Detail detail) throws Exception {
		List<String> columnsName = obtainColumnsNames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail, columnsName, false);
		Map<String, Object> results = new HashMap<String, Object>();
		// Any failure except RUL012 leaves the result map empty, so a non-matching or failing rule
		// reports false instead of throwing.
		try {
			results = executeRule(rule, parameters, true);
		} catch (TorravioException e) {
			if ("RUL012".equals(e.getCode()))
				throw e;
		} catch (Exception e) {
			log.info("No hacer nada");
		}
		// Results of a match are written into the Detail before returning; an empty map writes
		// nothing.
		resultsToDetail(results, detail);
		return !results.isEmpty();
	}

	public synchronized void clean(String pType) {
		try {
			if (pType == null) {
				// With no name, every declared field holding a Map is cleared, which covers both
				// caches and the key index; fields not yet created are skipped.
				Field[] fields = this.getClass().getDeclaredFields();
				for (Field field : fields) {
					Object obj = field.get(this);
					if (obj instanceof Map) {
						@SuppressWarnings("rawtypes")
						Map map = (Map) obj;
						if (map != null) {
							synchronized (map) {
								map.clear();
							}
						}
					}
				}
			} else {
				// pType is a field name such as "mTrules"; an unknown name ends in the catch below
				// and is only logged.
				Field field = this.getClass().getDeclaredField(pType);
				Object obj = field.get(this);
				if (obj instanceof Map) {
					@SuppressWarnings("rawtypes")
					Map map = (Map) obj;
					if (map != null) {
						synchronized (map) {
							map.clear();
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("No se pudo limpiar el cache de " + pType, e);

		}
	}

	public synchronized void cleanByRule(Integer rule) {
		try {
			@SuppressWarnings("unchecked")
			List<String> keystmrules = (List<String>) multimaprulekey.get("MTRULES" + rule);
			@SuppressWarnings("unchecked")
			List<String> keystmrulesdata = (List<String>) multimaprulekey.get("MTRULESDATA" + rule);
			if (keystmrules != null) {
				for (String key : keystmrules) {
					mTrules.remove(key);
				}
			}
			if (keystmrulesdata != null) {
				for (String key : keystmrulesdata) {
					mTrulesData.remove(key);
				}
			}
			multimaprulekey.remove("MTRULES" + rule);
			multimaprulekey.remove("MTRULESDATA" + rule);
		} catch (Exception e) {
			log.warn("No se pudo limpiar el cache de la regla" + rule);
		}
	}

}
