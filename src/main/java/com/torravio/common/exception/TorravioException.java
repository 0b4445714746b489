package com.torravio.common.exception;

import java.text.MessageFormat;

/**
 * Excepcion de la aplicacion con un codigo de error y un mensaje formateado con MessageFormat
 */
public class TorravioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Codigo del error **/
	private final String code;

	/**
	 * Constructor que arma el mensaje con el patron y sus argumentos
	 * 
	 * @param pCode    codigo del error
	 * @param pPattern patron del mensaje
	 * @param pArgs    argumentos del patron
	 */
	public TorravioException(String pCode, String pPattern, Object... pArgs) {
		super(MessageFormat.format(pPattern, pArgs));
		this.code = pCode;
	}

	public String getCode() {
		return this.code;
	}
}
