/*
 * Guards the HTML pages by aborting with a 303 redirect to the login UI in three cases. A request
 * without a valid SSO session goes to login, returning to /oauthselfcare afterwards. A user whose
 * mail attribute is blank is forced to re-authenticate through the email-confirmation service and
 * then returns to the exact page requested. Any other error is logged and goes to the bare login
 * page.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.meltatra.sso.SSOException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;

@Provider
@PreMatching
public class RequestFilter implements ContainerRequestFilter {
  static Logger logger = LoggerFactory.getLogger(RequestFilter.class);

  @Context
  private HttpServletRequest httpServletRequest;

  @Override
  public void filter(ContainerRequestContext request) {
    try {
      User user = new User(httpServletRequest);
      // Rebuilds the requested page including its query, for example
      // "/ctx/oauthselfcare/create/?x=1", so the confirmation login can bring the user back to it.
      String currentPath = httpServletRequest.getRequestURI().concat(
          StringUtils.isNotBlank(httpServletRequest.getQueryString()) ? "?".concat(httpServletRequest.getQueryString())
              : "");
      // Only a blank mail aborts; when mail is set, the request continues to the resource.
      if (StringUtils.isBlank(user.getAttr("mail"))) {
        request.abortWith(Response
            .seeOther(
                new URI(httpServletRequest.getContextPath()
                    .concat("/UI/Login?service=oauth-confirm-email&ForceAuth=true&goto=")
                    .concat(URLEncoder.encode(currentPath, "UTF-8")))).build());
      }
    } catch (SSOException e) {
      // redirect unauthenticated users to login
      try {
        request.abortWith(Response
            .seeOther(
                new URI(httpServletRequest.getContextPath() + "/UI/Login?goto="
                    + URLEncoder.encode(httpServletRequest.getContextPath() + "/oauthselfcare", "UTF-8"))).build());
      } catch (Throwable e1) {
      }
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
      try {
        request.abortWith(Response.seeOther(new URI(httpServletRequest.getContextPath() + "/UI/Login")).build());
      } catch (URISyntaxException e1) {
      }
    }
  }

}
