/*
 * Registers a new DependencyBinder on whatever it is enabled for, and always reports itself as
 * enabled.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class DependencyBinderFeature implements Feature {

  @Override
  public boolean configure(FeatureContext context) {
    context.register(new DependencyBinder());
    return true;
  }
}
