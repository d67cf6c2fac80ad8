/*
 * Supplies string maps read from strings.xml files. The classpath /strings.xml gives the defaults
 * once at class load. Per-request files under the web application are merged over those defaults
 * and cached in an Ehcache named after this class. Class loading also starts a daemon thread that
 * evicts expired entries; it is kept in CustomProperties.cleaner so the context listener can
 * interrupt it on shutdown.
 */
package ru.org.dalbemex.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ObjectExistsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.org.dalbemex.httpdump.Dump;

public class ServiceProperties {

	final static Logger logger = LoggerFactory.getLogger(ServiceProperties.class);
	final static protected HashMap<String, String> defaultMap = new HashMap<String, String>();
	static Ehcache cache;

	static {
		// Falls back to the singleton manager when the lookup returns null.
		CacheManager cacheManager = CacheManager.getCacheManager(null);
		if (cacheManager == null) {
			cacheManager = CacheManager.getInstance();
		}		
		cache = cacheManager.getEhcache(ServiceProperties.class.getName());
		if (cache == null) {
			try {
				// If a cache of that name already exists, the exception is ignored and the lookup
				// below returns it.
				cacheManager.addCache(ServiceProperties.class.getName());
			} catch (ObjectExistsException e) {}
			cache = cacheManager.getEhcache(ServiceProperties.class.getName());
			logger.warn("not found ({})", cache);
			// A cache created here gets 5 minutes idle time, 1 hour lifetime and at most 1000 heap
			// entries.
			cache.getCacheConfiguration().setTimeToIdleSeconds(5 * 60);
			cache.getCacheConfiguration().setTimeToLiveSeconds(60 * 60);
			cache.getCacheConfiguration().setMaxEntriesLocalHeap(1000l);
		} else
			logger.info("found ({})", cache);

		//clean cache, until the web application stops (CustomProperties.contextDestroyed)
		CustomProperties.cleaner = new Thread("clean-" + cache.getName()) {
			public void run() {
				super.run();
				try {
					while(true) {
						// Sleeps one cache lifetime per round, 3,600,000 ms for a cache created
						// above, and ends on interrupt.
						sleep(cache.getCacheConfiguration().getTimeToLiveSeconds() * 1000);
						cache.evictExpiredElements();
					}
				} catch (InterruptedException e) {
					return;
				}
			};
		};
		CustomProperties.cleaner.setDaemon(true);
		CustomProperties.cleaner.start();
		// A missing resource leaves the defaults empty.
		InputStream is = ServiceProperties.class.getResourceAsStream("/strings.xml");//$NON-NLS-1$
		if (is != null) {
			defaultMap.putAll(getProperties(new InputSource(is)));
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static HashMap<String, String> getProperties(HttpServletRequest request) {
		String path = UIRequestWrapper.getDefaultFileName(request, "resources", "strings.xml");

		return getPropertiesFromCache(request, path);
	}

	public static HashMap<String, String> getProperties(HttpServletRequest request, String service) {
		String path = UIRequestWrapper.getDefaultFileName(request, "resources", service, "strings.xml");

		return getPropertiesFromCache(request, path);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> getPropertiesFromCache(HttpServletRequest request, String path) {
		Element incache = cache.get(path);
		// With debug logging on, the cache is skipped so file edits show at once, though the fresh
		// map is still cached. A hit returns the same shared map instance.
		if (incache != null && !incache.isExpired() && !logger.isDebugEnabled())
			return (HashMap<String, String>) incache.getObjectValue();

		HashMap<String, String> res = new HashMap<String, String>(defaultMap);
		try {
			// File entries override the defaults, and getSession() creates a session if none
			// exists. Any failure leaves only the defaults, which are still cached under this
			// path.
			res.putAll(getProperties(new InputSource(request.getSession().getServletContext().getRealPath(path))));
		} catch(Throwable e) {
			if (logger.isDebugEnabled())
				logger.warn("request {}: exception: {}", Dump.toString(request), e.getMessage());
		}
		
		cache.put(new Element(path, res));
		return res;
	}

	public static HashMap<String, String> getProperties(InputSource source) {
		// Starts from the defaults, so a parse failure returns them unchanged.
		HashMap<String, String> res = new HashMap<String, String>(defaultMap);
		try {
			//parse without resolving external entities
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// Each child element of a strings element becomes an entry keyed by local name with
			// its text as value; <strings><title>Hi</title></strings> gives title=Hi. Repeated
			// names keep the last.
			final NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate("//strings/*", factory.newDocumentBuilder().parse(source), XPathConstants.NODESET);
			for(int i = 0; i < nodes.getLength(); i++)
				res.put(nodes.item(i).getLocalName(), nodes.item(i).getTextContent());
		} catch(Throwable e) {
			if (logger.isDebugEnabled())
				logger.warn("{}: {}", source.getPublicId(), e.getMessage());
		}
		return res;
	}
}
