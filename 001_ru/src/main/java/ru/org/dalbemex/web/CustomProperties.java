/*
 * Servlet context listener that on startup logs every system property in key order, then copies
 * settings from a context init parameter into system properties. On shutdown it interrupts the
 * cache-cleaner thread that ServiceProperties starts.
 */
package ru.org.dalbemex.web;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomProperties implements ServletContextListener {

	final static Logger logger = LoggerFactory.getLogger(CustomProperties.class);

	/**
	 * The cache cleaner of ServiceProperties, once that class is loaded; it ends with the web
	 * application.
	 */
	static Thread cleaner;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		final ServletContext context = sce.getServletContext();

		Version.getRevision(context);

		//log
		for(Map.Entry<Object, Object>entry : new TreeMap<Object, Object>(System.getProperties()).entrySet())
			logger.info("settings: {}={}", entry.getKey(), entry.getValue());

		//custom
		if (context != null) {
			String param = context.getInitParameter(CustomProperties.class.getName());
			if (param != null) {
				//remove \n
				HashSet<String> keyvalues = new HashSet<String>(Arrays.asList(param.replace("\n", "").replace("\t", "").trim().split(";")));
				for(String keyvalue : keyvalues) {
					// Limit 2 keeps later '=' in the value: a=b=c gives key a and value b=c.
					// Entries without '=' are skipped.
					String[] pair = keyvalue.split("=", 2);
					if (pair.length < 2)
						continue;
					String key = pair[0].trim();
					// A property already set, for example on the command line, wins over the init
					// parameter value.
					String value = System.getProperty(key, pair[1].trim());
					logger.info("{}={}", key, value);
					System.setProperty(key, value);
				}
			}
		}

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Stays null if ServiceProperties was never loaded.
		if (cleaner != null)
			cleaner.interrupt();
	}

	
}
