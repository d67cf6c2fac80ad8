/*
 * Password alphabet, overridable by a system property, plus a lowercase-only variant.
 */
package ru.org.dalbemex.web;

import com.meltatra.am.util.SystemProperties;

public interface CommonConstants {

	final static String PASSWORD_SYMBOLS = SystemProperties.get(CommonConstants.class.getName().concat(".password-symbols"), "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ");
	/**
	 * Drops ASCII capitals, leaving only the digits and lowercase letters of the default set.
	 */
	final static String PASSWORD_SYMBOLS_LC = PASSWORD_SYMBOLS.replaceAll("[A-Z]", "");

}
