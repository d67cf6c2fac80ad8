/*
 * Supplies the request-scoped User bound in TestDependencyBinder: each provide call returns a new
 * User built from fixed constructor arguments, and dispose releases nothing.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.glassfish.hk2.api.Factory;

import ru.org.dalbemex.idm.User;

public class TestHttpSessionUserFactory implements Factory<User> {

    private final HttpServletRequest request;

    @Inject
    public TestHttpSessionUserFactory(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public User provide() {
        request.getAttribute("test");
        return new User("", "", "");
    }

    @Override
    public void dispose(User instance) {
        // do nothing
    }

}
