/*
 * Maps one stored cell of a rule sheet to TREGLAS, keyed by TruleKey; valor keeps the cell as
 * text, so the test reads the amount 10.5 back as 10.5000000000.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Valor de una celda de la regla (TREGLAS)
 */
@Entity
@Table(name = "TREGLAS")
public class Trule implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TruleKey pk;
	private Timestamp fdesde;
	private String valor;

	public Trule() {
	}

	public Trule(TruleKey pPk, Timestamp pFdesde) {
		this.pk = pPk;
		this.fdesde = pFdesde;
	}

	public void setValor(String pValor) {
		this.valor = pValor;
	}
}
