/*
 * Composite id of a stored cell: rule number, column number, row sequence and fhasta. Equality and
 * hash cover all four parts through Objects, so null parts compare equal, and keys differing only
 * in fhasta are different cells.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Clave de TREGLAS: regla, columna, secuencia y fecha hasta
 */
@Embeddable
public class TruleKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer numeroregla;
	private Integer numerocolumna;
	/**
	 * Counts sheet rows from the first data row as 1, so in the test a data row four rows lower
	 * gets 5 even when the rows between were never written.
	 */
	private Integer secuencia;
	private Timestamp fhasta;

	public TruleKey() {
	}

	public TruleKey(Integer pNumeroregla, Integer pNumerocolumna, Integer pSecuencia, Timestamp pFhasta) {
		this.numeroregla = pNumeroregla;
		this.numerocolumna = pNumerocolumna;
		this.secuencia = pSecuencia;
		this.fhasta = pFhasta;
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof TruleKey))
			return false;
		TruleKey key = (TruleKey) pObject;
		return Objects.equals(numeroregla, key.numeroregla) && Objects.equals(numerocolumna, key.numerocolumna)
				&& Objects.equals(secuencia, key.secuencia) && Objects.equals(fhasta, key.fhasta);
	}

	@Override
	public int hashCode() {
		return Objects.hash(numeroregla, numerocolumna, secuencia, fhasta);
	}
}
