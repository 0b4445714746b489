/*
 * Maps one column definition of a rule to TREGLASDEFINICION, keyed by rule, column and fhasta. It
 * has no constructor taking values: the pk, the date and the text attributes are filled through
 * setters, and only the column name can be read back here.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Definicion de una columna de la regla (TREGLASDEFINICION)
 */
@Entity
@Table(name = "TREGLASDEFINICION")
public class Truledefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TruledefinitionKey pk;
	private Timestamp fdesde;
	private String nombrecolumna;
	private String nombrecampocomparador;
	private String operador;
	private String tipodato;
	private String tipocolumna;

	public void setPk(TruledefinitionKey pPk) {
		this.pk = pPk;
	}

	public void setFdesde(Timestamp pFdesde) {
		this.fdesde = pFdesde;
	}

	public String getNombrecolumna() {
		return nombrecolumna;
	}

	public void setNombrecolumna(String pNombrecolumna) {
		this.nombrecolumna = pNombrecolumna;
	}

	public void setNombrecampocomparador(String pNombrecampocomparador) {
		this.nombrecampocomparador = pNombrecampocomparador;
	}

	public void setOperador(String pOperador) {
		this.operador = pOperador;
	}

	public void setTipodato(String pTipodato) {
		this.tipodato = pTipodato;
	}

	public void setTipocolumna(String pTipocolumna) {
		this.tipocolumna = pTipocolumna;
	}
}
