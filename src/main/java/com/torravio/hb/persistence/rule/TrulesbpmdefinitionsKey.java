/*
 * Composite id of a stored workbook: rule number and fhasta, so each rule version keeps one
 * workbook row. Equality and hash cover both parts through Objects, which treats nulls as equal,
 * so keys built from the same values find the same row.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Clave de TRULESBPMDEFINITIONS: regla y fecha hasta
 */
@Embeddable
public class TrulesbpmdefinitionsKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer numeroregla;
	private Timestamp fhasta;

	public TrulesbpmdefinitionsKey() {
	}

	public TrulesbpmdefinitionsKey(Integer pNumeroregla, Timestamp pFhasta) {
		this.numeroregla = pNumeroregla;
		this.fhasta = pFhasta;
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof TrulesbpmdefinitionsKey))
			return false;
		TrulesbpmdefinitionsKey key = (TrulesbpmdefinitionsKey) pObject;
		return Objects.equals(numeroregla, key.numeroregla) && Objects.equals(fhasta, key.fhasta);
	}

	@Override
	public int hashCode() {
		return Objects.hash(numeroregla, fhasta);
	}
}
