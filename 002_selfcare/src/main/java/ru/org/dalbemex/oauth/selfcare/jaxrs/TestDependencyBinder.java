/*
 * Sets up the test injection bindings: a singleton TestApplicationProvider serving
 * ApplicationProvider, one shared ObjectMapper and Validator, a singleton ScopeProvider, and a
 * per-request User from TestHttpSessionUserFactory.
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
import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;
import ru.org.dalbemex.oauth.selfcare.data.TestApplicationProvider;

public class TestDependencyBinder extends AbstractBinder {
    @Override
    protected void configure() {
        bind(TestApplicationProvider.class).to(ApplicationProvider.class).in(Singleton.class);
        ObjectMapper mapper = new ObjectMapper();
        // Lets a lone JSON value be read where a collection is expected, giving a one-element
        // list.
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        bind(mapper).to(ObjectMapper.class);

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        bind(validator).to(Validator.class);
        bind(ScopeProvider.class).to(ScopeProvider.class).in(Singleton.class);
        // Singletons get a proxy that resolves to the current request's User, while request-scoped
        // objects get the real instance because proxyForSameScope is false.
        bindFactory(TestHttpSessionUserFactory.class).to(User.class).proxy(true).proxyForSameScope(false).in(RequestScoped.class);
    }
}
