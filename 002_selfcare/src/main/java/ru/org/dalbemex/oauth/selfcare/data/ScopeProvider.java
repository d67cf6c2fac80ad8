package ru.org.dalbemex.oauth.selfcare.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
			
			Path file = Paths.get(url.toURI());
			String content = new String(Files.readAllBytes(file), "UTF-8");

			scopeList = mapper.readValue(content, new TypeReference<Map<String,Scope>>() { });
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public Map<String,Scope> getScopeList() {
		return scopeList;
	}

}
