/*
 * Configures the Jersey application at /oauthselfcare with JSP views and multipart uploads. The
 * "standalone" system property chooses the wiring: when set, TestDependencyBinder and
 * TestRequestFilter are used; when unset, the real binder and the per-resource SSO filters are
 * used. Both resource classes and the exception mapper are registered either way.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

@ApplicationPath("/oauthselfcare")
public class SelfcareApplication extends ResourceConfig {

  public SelfcareApplication() {
    register(JspMvcFeature.class);
    register(MultiPartFeature.class);

    if (System.getProperty("standalone") != null) {
      register(new TestDependencyBinder());
      register(TestRequestFilter.class);
    } else {
      register(new DependencyBinder());
      register(RequestFilterBindingFeature.class);
    }

    register(Selfcare.class);
    register(SelfcareAPI.class);
    register(JerseyExceptionMapper.class);
  }

}
