package com.torravio.hb.persistence.gene;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Identificador de una columna de la regla sin fecha de vigencia (TREGLASID)
 */
@Entity
@Table(name = "TREGLASID")
public class Truleid implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TruleidKey pk;

	public Truleid() {
	}

	public Truleid(TruleidKey pPk) {
		this.pk = pPk;
	}
}
