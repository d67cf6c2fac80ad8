package ru.org.dalbemex.oauth.selfcare.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScopeProvider {
	
	public static Logger logger = LoggerFactory.getLogger(ScopeProvider.class);

	Map<String,Scope> scopeList;
	
	@Inject
	public ScopeProvider (ObjectMapper mapper) {
		try {
			URL url = ScopeProvider.class.getResource("/oauthselfcare/scopes.json");

			// read from the URL itself, so that a scopes.json packaged in a jar is read as well
			scopeList = mapper.readValue(url, new TypeReference<Map<String,Scope>>() { });
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public Map<String,Scope> getScopeList() {
		return scopeList;
	}

}
