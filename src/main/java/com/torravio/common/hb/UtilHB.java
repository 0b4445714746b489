package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

/**
 * Ejecuta una sentencia HQL con sus parametros
 */
public class UtilHB {

	private String sentence;

	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public void setSentence(String pSentence) {
		this.sentence = pSentence;
	}

	public void setInteger(String pName, Integer pValue) {
		parameters.put(pName, pValue);
	}

	public void setTimestamp(String pName, java.sql.Timestamp pValue) {
		parameters.put(pName, pValue);
	}

	/**
	 * Ejecuta la sentencia y devuelve sus resultados
	 * 
	 * @param isCacheable si la consulta usa la cache de consultas
	 * @return lista de resultados
	 */
	@SuppressWarnings("rawtypes")
	public List getList(boolean isCacheable) {
		Query query = Helper.getSession().createQuery(sentence);
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			query.setParameter(parameter.getKey(), parameter.getValue());
		}
		query.setCacheable(isCacheable);
		return query.list();
	}
}
