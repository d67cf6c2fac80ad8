/*
 * Builds a temporary web application holding strings.xml files, points AuthD at it and checks the
 * strings per service, their fallback to class-path defaults and their caching.
 */
package ru.org.dalbemex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.identity.authentication.service.AuthD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * A strings.xml of the web application over the class-path /strings.xml defaults, cached.
 */
public class ServicePropertiesTest {

	/**
	 * Wraps the entries in a strings root element and writes them as UTF-8, creating missing
	 * folders first.
	 */
	static void write(File root, String path, String strings) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<strings>" + strings + "</strings>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void overDefaults() throws Exception {
		File root = Files.createTempDirectory("webapp").toFile();
		write(root, "config/auth/default/resources/strings.xml", "<title>Вход в кабинет</title>");
		write(root, "config/auth/default/resources/otp/strings.xml", "<title>Одноразовый пароль</title>");
		// The mock context serves resources from the temporary folder through the file system
		// loader.
		MockServletContext context = new MockServletContext(root.toURI().toString(), new FileSystemResourceLoader());
		AuthD.getAuth().setServletContext(context);
		MockHttpServletRequest request = new MockHttpServletRequest(context);

		// title comes from the web application's file, and button, which that file lacks, from the
		// defaults.
		Map<String, String> strings = ServiceProperties.getProperties(request);
		assertEquals("Вход в кабинет", strings.get("title"));
		assertEquals("Войти", strings.get("button"));
		// A service name selects the file in the matching subfolder.
		assertEquals("Одноразовый пароль", ServiceProperties.getProperties(request, "otp").get("title"));

		// The file changes on disk, but the cached value is still returned.
		write(root, "config/auth/default/resources/strings.xml", "<title>Другой</title>");
		assertEquals("Вход в кабинет", ServiceProperties.getProperties(request).get("title"));
		// A service with no file of its own falls back to the defaults.
		assertEquals("Вход", ServiceProperties.getProperties(request, "none").get("title"));
	}

	/** The cache cleaner ends when the web application stops. */
	@Test
	public void cleanerStops() throws Exception {
		// Loading ServiceProperties starts the cleaner thread kept in CustomProperties;
		// contextDestroyed has to stop it within the 5 s join.
		Class.forName(ServiceProperties.class.getName());
		assertTrue(CustomProperties.cleaner.isAlive());
		new CustomProperties().contextDestroyed(new ServletContextEvent(new MockServletContext()));
		CustomProperties.cleaner.join(5000);
		assertFalse(CustomProperties.cleaner.isAlive());
	}
}
