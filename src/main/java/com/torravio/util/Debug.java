/*
 * Logs each message at info level through one SLF4J logger named after Debug.
 */
package com.torravio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mensajes de depuracion
 */
public final class Debug {

	private static final Logger log = LoggerFactory.getLogger(Debug.class);

	private Debug() {
	}

	public static void info(String pMessage) {
		log.info(pMessage);
	}
}
