/*
 * Builds one Hibernate SessionFactory per JVM over a freshly recreated MariaDB database. The first
 * call to sessionFactory drops the database named NAME, creates it again, runs all of
 * mpi/sql/mpi.sql in one execute, and then points a LocalSessionFactoryBean with the hbm mappings
 * at that database. The factory is cached in a static field under the class lock, so every later
 * caller shares it and the schema is not reset again.
 */
package com.dallavan.mpi;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;
import org.springframework.util.StreamUtils;

/**
 * The test database: mpi_test (or the system property test.db) on the local MariaDB (root, empty password), made afresh from
 * mpi/sql/mpi.sql, with a SessionFactory built from the mpi/hbm mappings as spring-mpi.xml builds it.
 */
public final class TestDb {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
	/**
	 * SecondNode passes test.db with the suffix _2, so the two JVMs each drop and build their own
	 * database.
	 */
	static final String NAME = System.getProperty("test.db", "mpi_test");

	private static SessionFactory factory;

	private TestDb() {
	}

	public static synchronized SessionFactory sessionFactory() throws Exception {
		if (factory == null) {
			String ddl = StreamUtils.copyToString(new ClassPathResource("mpi/sql/mpi.sql").getInputStream(),
					StandardCharsets.UTF_8);
			Class.forName("org.mariadb.jdbc.Driver");
			// The URL names no database, so this connection can drop and create one;
			// allowMultiQueries lets the whole script run as a single statement.
			Connection c = DriverManager.getConnection(URL + "?allowMultiQueries=true", "root", "");
			try {
				Statement st = c.createStatement();
				st.execute("DROP DATABASE IF EXISTS " + NAME);
				st.execute("CREATE DATABASE " + NAME + " CHARACTER SET utf8mb4");
				st.execute("USE " + NAME);
				st.execute(ddl);
			} finally {
				c.close();
			}
			LocalSessionFactoryBean b = new LocalSessionFactoryBean();
			// The factory connects straight to the new database by appending NAME to the server
			// URL.
			b.setDataSource(new DriverManagerDataSource(URL + NAME, "root", ""));
			b.setMappingLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mpi/hbm/*.hbm.xml"));
			Properties p = new Properties();
			p.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
			b.setHibernateProperties(p);
			b.afterPropertiesSet();
			factory = b.getObject();
		}
		return factory;
	}
}
