/*
 * Maps the header of a rule version to TRULESBPM, keyed by language, rule and fhasta; the test
 * reads back the description sent in _DESCRIPCIONREGLA, e.g. REGLA 40, and getDescripcion is its
 * only reader here.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Cabecera de la regla con su descripcion (TRULESBPM)
 */
@Entity
@Table(name = "TRULESBPM")
public class Trulesbpm implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TrulesbpmKey pk;
	private Timestamp fdesde;
	private String descripcion;

	public Trulesbpm() {
	}

	public Trulesbpm(TrulesbpmKey pPk, Timestamp pFdesde, String pDescripcion) {
		this.pk = pPk;
		this.fdesde = pFdesde;
		this.descripcion = pDescripcion;
	}

	public String getDescripcion() {
		return descripcion;
	}
}
