/*
 * Carries one request through the processor: header values, named control fields and a list of
 * tables, built by Launcher and the tests before it is set in RequestData. Fields are found or
 * created by name, while callers add tables and their records and look them up later by name or
 * alias.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Peticion de la aplicacion: cabecera, campos de control y tablas
 */
public class Detail {

	private String subsystem;
	private String transaction;
	private String user;
	private String language;
	private String role;
	private Integer originBranch;
	private Integer originOffice;
	private String terminal;
	private String executedBy;
	private String area;

	/**
	 * Keyed by field name, so one Field exists per name and a second lookup of the same name
	 * returns the instance that already holds a value.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	private final List<Table> tables = new ArrayList<Table>();

	/**
	 * Busca el campo de control por nombre y lo crea vacio si no existe
	 */
	public Field findFieldByNameCreate(String pName) {
		Field field = fields.get(pName);
		if (field == null) {
			field = new Field(pName);
			fields.put(pName, field);
		}
		return field;
	}

	/**
	 * Linear scan that returns the first table with that name, or null when none matches; addTable
	 * does not check for duplicates.
	 */
	public Table findTableByName(String pName) {
		for (Table table : tables) {
			if (table.name.equals(pName)) {
				return table;
			}
		}
		return null;
	}

	public Table findTableByAlias(String pAlias) {
		for (Table table : tables) {
			if (table.alias.equals(pAlias)) {
				return table;
			}
		}
		return null;
	}

	public void addTable(Table pTable) {
		tables.add(pTable);
	}

	public String getSubsystem() {
		return subsystem;
	}

	public String getTransaction() {
		return transaction;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String pUser) {
		this.user = pUser;
	}

	public String getLanguage() {
		return language;
	}

	public String getRole() {
		return role;
	}

	public Integer getOriginBranch() {
		return originBranch;
	}

	public void setOriginBranch(Integer pOriginBranch) {
		this.originBranch = pOriginBranch;
	}

	public Integer getOriginOffice() {
		return originOffice;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public String getArea() {
		return area;
	}
}
