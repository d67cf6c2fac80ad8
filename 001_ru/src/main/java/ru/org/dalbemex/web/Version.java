package ru.org.dalbemex.web;

import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ревизия сборки веб-приложения: Implementation-Version из его META-INF/MANIFEST.MF, "unknown"
 * без него. Читается один раз.
 */
public class Version {

	final static Logger logger = LoggerFactory.getLogger(Version.class);
	static volatile String revision = null;

	public static String getRevision(ServletContext context) {
		if (revision == null) {
			String res = null;
			try (InputStream is = context.getResourceAsStream("/META-INF/MANIFEST.MF")) {
				if (is != null)
					res = new Manifest(is).getMainAttributes().getValue("Implementation-Version");
			} catch (Throwable e) {
				logger.warn("manifest: {}", e.toString());
			}
			revision = res == null ? "unknown" : res;
			logger.info("revision: {}", revision);
		}
		return revision;
	}

	/**
	 * Also sends the revision in the X-Revision header of the response.
	 */
	public static String getRevision(HttpServletRequest request, HttpServletResponse response) {
		String res = getRevision(request.getServletContext());
		response.setHeader("X-Revision", res);
		return res;
	}
}
