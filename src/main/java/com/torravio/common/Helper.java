/*
 * Builds one SessionFactory for the rule entities and hands out the context's current session.
 * Every other helper goes through getSession, so gets, saves and native queries all share that
 * session and need the transaction the caller opened first, as Launcher and the test support do.
 */
package com.torravio.common;

import com.torravio.hb.persistence.gene.Trule;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.Truleid;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;

import java.io.Serializable;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Acceso a la base de datos: una SessionFactory configurada con hibernate.properties, y la sesion
 * ligada a la transaccion del hilo actual
 */
public final class Helper {

	/**
	 * Created during class initialisation, so a failure to build it surfaces on the first use of
	 * Helper and leaves the class unusable afterwards.
	 */
	private static final SessionFactory sessionFactory = new Configuration().addAnnotatedClass(Trule.class)
			.addAnnotatedClass(Truledefinition.class).addAnnotatedClass(Truleid.class)
			.addAnnotatedClass(Trulesbpm.class).addAnnotatedClass(Trulesbpmdefinitions.class).buildSessionFactory();

	private Helper() {
	}

	public static Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public static Object getBean(Class<?> pClass, Serializable pKey) {
		return getSession().get(pClass, pKey);
	}

	public static void save(Object pBean) {
		getSession().save(pBean);
	}

	public static void saveOrUpdate(Object pBean) {
		getSession().saveOrUpdate(pBean);
	}

	@SuppressWarnings("deprecation")
	public static SQLQuery createSQLQuery(String pSql) {
		return getSession().createSQLQuery(pSql);
	}
}
