/*
 * Creates the current request's User from the injected servlet request each time HK2 asks for one.
 * When the SSO lookup throws, it logs a dump of the request and returns null, so an injected User
 * can be null.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.meltatra.sso.SSOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.glassfish.hk2.api.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.idm.User;

public class HttpSessionUserFactory implements Factory<User> {
  static Logger logger = LoggerFactory.getLogger(HttpSessionUserFactory.class);

  private final HttpServletRequest request;

  @Inject
  public HttpSessionUserFactory(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public User provide() {
    try {
      return new User(request);
    } catch (SSOException e) {
      logger.error("error gettin user from request {}:{}", Dump.toString(request), e.toString());
      return null;
    }
  }

  /**
   * The User holds nothing this factory opened, so nothing is released.
   */
  @Override
  public void dispose(User instance) {
  }
}
