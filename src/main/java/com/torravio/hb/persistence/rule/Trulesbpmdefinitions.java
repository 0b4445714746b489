/*
 * Maps the stored workbook of a rule version to TRULESBPMDEFINITIONS, keyed by rule and fhasta,
 * along with the users who entered and modified it. Values go in only through the constructor and
 * setters. In the test, cusuario_ingreso holds the detail's user tester and the byte length of
 * plantillacondatos equals the length of the uploaded file.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Archivo excel cargado para la regla (TRULESBPMDEFINITIONS)
 */
@Entity
@Table(name = "TRULESBPMDEFINITIONS")
public class Trulesbpmdefinitions implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TrulesbpmdefinitionsKey pk;
	private Timestamp fdesde;
	private String cusuario_ingreso;
	private String cusuario_modificacion;
	private Blob plantilla;
	private Blob plantillacondatos;

	public Trulesbpmdefinitions() {
	}

	public Trulesbpmdefinitions(TrulesbpmdefinitionsKey pPk, Timestamp pFdesde) {
		this.pk = pPk;
		this.fdesde = pFdesde;
	}

	public void setCusuario_ingreso(String pCusuario_ingreso) {
		this.cusuario_ingreso = pCusuario_ingreso;
	}

	public void setCusuario_modificacion(String pCusuario_modificacion) {
		this.cusuario_modificacion = pCusuario_modificacion;
	}

	public void setPlantilla(Blob pPlantilla) {
		this.plantilla = pPlantilla;
	}

	public void setPlantillacondatos(Blob pPlantillacondatos) {
		this.plantillacondatos = pPlantillacondatos;
	}
}
