package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * Datos de la peticion que se procesa en el hilo actual, asignados por el procesador
 */
public final class RequestData {

	private static final ThreadLocal<Detail> DETAIL = new ThreadLocal<Detail>();

	private RequestData() {
	}

	public static Detail getDetail() {
		return DETAIL.get();
	}

	public static void setDetail(Detail pDetail) {
		DETAIL.set(pDetail);
	}
}
