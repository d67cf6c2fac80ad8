/*
 * Feeds one context parameter to CustomProperties and checks the system properties it sets.
 */
package ru.org.dalbemex.web;

import static org.junit.Assert.assertEquals;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

/**
 * The context parameter becomes system properties; one already set wins.
 */
public class CustomPropertiesTest {

	@Test
	public void applied() {
		System.setProperty("test.custom.two", "keep");
		MockServletContext context = new MockServletContext();
		// Entries split on ';' and on whitespace; spaces around '=' are trimmed, the value splits
		// at the first '=', so three gets a=b, and two keeps its preset value.
		context.addInitParameter(CustomProperties.class.getName(), "test.custom.one = 1;;test.custom.none;\n\ttest.custom.two=2;test.custom.three=a=b");
		new CustomProperties().contextInitialized(new ServletContextEvent(context));
		assertEquals("1", System.getProperty("test.custom.one"));
		assertEquals("keep", System.getProperty("test.custom.two"));
		assertEquals("a=b", System.getProperty("test.custom.three"));
	}
}
