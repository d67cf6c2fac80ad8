/*
 * Picks the filter per resource class. SelfcareAPI methods get RequestAPIFilter's 401/500 answers.
 * Every other resource gets RequestFilter's login redirects.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

public class RequestFilterBindingFeature implements DynamicFeature {

  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext context) {
    if (resourceInfo.getResourceClass().equals(SelfcareAPI.class)) {
      context.register(RequestAPIFilter.class);
    } else {
      context.register(RequestFilter.class);
    }
  }

}
