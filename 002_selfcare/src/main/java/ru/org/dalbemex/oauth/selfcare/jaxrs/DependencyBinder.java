/*
 * Registers the services the JAX-RS resources inject through HK2. The application mapper,
 * application provider and scope provider are singletons. One JSON mapper and one bean validator
 * are shared. Each request gets its own User, built from the servlet request. Resources receive
 * all of these by field injection, so any new injected type must also be bound here.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Singleton;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.selfcare.data.ApplicationProvider;
import ru.org.dalbemex.oauth.selfcare.data.IdentityApplicationMapper;
import ru.org.dalbemex.oauth.selfcare.data.OpenAMApplicationProvider;
import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;

public class DependencyBinder extends AbstractBinder {

  @Override
  protected void configure() {
    bind(IdentityApplicationMapper.class)
    .to(IdentityApplicationMapper.class)
    .in(Singleton.class);

    bind(OpenAMApplicationProvider.class)
    .to(ApplicationProvider.class)
    .in(Singleton.class);

    ObjectMapper mapper = new ObjectMapper();
    // A property typed as a collection also accepts a lone JSON value, so "scope":"read" is read
    // as a one-element list.
    mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    bind(mapper).to(ObjectMapper.class);

    ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    Validator validator = factory.getValidator();
    bind(validator).to(Validator.class);

    bind(ScopeProvider.class)
    .to(ScopeProvider.class)
    .in(Singleton.class);

    // User lives per request but is injected into other components. The proxy resolves each call
    // to the current request's User. proxyForSameScope(false) skips the proxy when the injection
    // point is itself request scoped.
    bindFactory(HttpSessionUserFactory.class)
    .to(User.class)
    .proxy(true)
    .proxyForSameScope(false)
    .in(RequestScoped.class);
  }

}
