/* Stand-in for the OpenAM server's API: the JAAS login context and its stack of modules. */
package com.sun.identity.authentication.jaas;

import com.sun.identity.authentication.spi.AMLoginModule;

import javax.security.auth.login.AppConfigurationEntry;

public class LoginContext {
	private Object[] moduleStack;

	public LoginContext(AppConfigurationEntry entry, AMLoginModule module) {
		moduleStack = new Object[] { new ModuleInfo(entry, module) };
	}

	static class ModuleInfo {
		private final AppConfigurationEntry entry;
		private final AMLoginModule module;

		ModuleInfo(AppConfigurationEntry entry, AMLoginModule module) {
			this.entry = entry;
			this.module = module;
		}
	}
}
