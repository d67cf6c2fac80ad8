/*
 * Guards the JSON API by building a User from the servlet request purely as an SSO check, before
 * the resource method runs. An SSO exception aborts the request with 401 and "Not authenticated".
 * Any other throwable is logged and aborts it with 500. RequestFilterBindingFeature attaches this
 * filter to SelfcareAPI only.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.meltatra.sso.SSOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;

public class RequestAPIFilter implements ContainerRequestFilter {
  static Logger logger = LoggerFactory.getLogger(RequestAPIFilter.class);

  @Context
  private HttpServletRequest httpServletRequest;

  @Override
  public void filter(ContainerRequestContext request) {
    try {
      new User(httpServletRequest);
    } catch (SSOException e) {
      // unauthenticated API calls get 401
      try {
        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Not authenticated").build());
      } catch (Throwable e1) {
      }
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
      request.abortWith(Response.serverError().build());
    }
  }

}
