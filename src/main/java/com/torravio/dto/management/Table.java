/*
 * Holds the records and criteria of one detail table. Records are matched by their number and
 * criteria by alias plus field name, with the first match returned and null when none exists.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabla de un detail: registros numerados y criterios
 */
public class Table {

	final String name;

	final String alias;

	private final List<Record> records = new ArrayList<Record>();

	private final List<Criterion> criteria = new ArrayList<Criterion>();

	public Table(String pName, String pAlias) {
		this.name = pName;
		this.alias = pAlias;
	}

	public Record findRecordByNumber(Integer pNumber) {
		for (Record record : records) {
			// Compares against the record's number, so a call with null finds nothing instead of
			// failing.
			if (record.number.equals(pNumber)) {
				return record;
			}
		}
		return null;
	}

	public void addRecord(Record pRecord) {
		records.add(pRecord);
	}

	public Criterion findCriterionByAlias(String pAlias, String pName) {
		for (Criterion criterion : criteria) {
			if (criterion.alias.equals(pAlias) && criterion.name.equals(pName)) {
				return criterion;
			}
		}
		return null;
	}

	public void addCriterion(Criterion pCriterion) {
		criteria.add(pCriterion);
	}
}
