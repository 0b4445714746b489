/*
 * Composite id of a column definition: rule number, column number and fhasta, with no sequence, so
 * each rule version holds one definition per column number. Equality and hash use all three parts
 * through Objects, which treats nulls as equal, as an embedded id needs for lookups.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Clave de TREGLASDEFINICION: regla, columna y fecha hasta
 */
@Embeddable
public class TruledefinitionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer numeroregla;
	private Integer numerocolumna;
	private Timestamp fhasta;

	public TruledefinitionKey() {
	}

	public TruledefinitionKey(Integer pNumeroregla, Integer pNumerocolumna, Timestamp pFhasta) {
		this.numeroregla = pNumeroregla;
		this.numerocolumna = pNumerocolumna;
		this.fhasta = pFhasta;
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof TruledefinitionKey))
			return false;
		TruledefinitionKey key = (TruledefinitionKey) pObject;
		return Objects.equals(numeroregla, key.numeroregla) && Objects.equals(numerocolumna, key.numerocolumna)
				&& Objects.equals(fhasta, key.fhasta);
	}

	@Override
	public int hashCode() {
		return Objects.hash(numeroregla, numerocolumna, fhasta);
	}
}
