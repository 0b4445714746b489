package com.torravio.common;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Fechas de la aplicacion
 */
public final class ApplicationDates {

	/** Fecha hasta que marca la version vigente de un registro **/
	public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

	/** La misma fecha hasta como java.util.Date **/
	public static final Date DEFAULT_EXPIRY_DATE = new Date(DEFAULT_EXPIRY_TIMESTAMP.getTime());

	private ApplicationDates() {
	}
}
