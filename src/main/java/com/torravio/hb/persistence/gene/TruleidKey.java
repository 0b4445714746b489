/*
 * Composite id of TREGLASID with only rule and column number and, unlike the other keys, no
 * fhasta. Equality and hash compare both parts through Objects, so nulls compare equal and equal
 * keys hash alike, as an embedded id requires.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Clave de TREGLASID: regla y columna
 */
@Embeddable
public class TruleidKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer numeroregla;
	private Integer numerocolumna;

	public TruleidKey() {
	}

	public TruleidKey(Integer pNumeroregla, Integer pNumerocolumna) {
		this.numeroregla = pNumeroregla;
		this.numerocolumna = pNumerocolumna;
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof TruleidKey))
			return false;
		TruleidKey key = (TruleidKey) pObject;
		return Objects.equals(numeroregla, key.numeroregla) && Objects.equals(numerocolumna, key.numerocolumna);
	}

	@Override
	public int hashCode() {
		return Objects.hash(numeroregla, numerocolumna);
	}
}
