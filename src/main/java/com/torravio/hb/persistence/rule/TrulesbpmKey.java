/*
 * Composite id of a rule header: language code, rule number and fhasta. With the language in the
 * key, one rule version can hold one description per language. Equality and hash cover all three
 * parts through Objects, so nulls compare equal and equal keys hash alike.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Clave de TRULESBPM: idioma, regla y fecha hasta
 */
@Embeddable
public class TrulesbpmKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cidioma;
	private Integer numeroregla;
	private Timestamp fhasta;

	public TrulesbpmKey() {
	}

	public TrulesbpmKey(String pCidioma, Integer pNumeroregla, Timestamp pFhasta) {
		this.cidioma = pCidioma;
		this.numeroregla = pNumeroregla;
		this.fhasta = pFhasta;
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof TrulesbpmKey))
			return false;
		TrulesbpmKey key = (TrulesbpmKey) pObject;
		return Objects.equals(cidioma, key.cidioma) && Objects.equals(numeroregla, key.numeroregla)
				&& Objects.equals(fhasta, key.fhasta);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cidioma, numeroregla, fhasta);
	}
}
