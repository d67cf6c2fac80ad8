/*
 * Registers TestDependencyBinder with the JAX-RS runtime when this feature is configured;
 * returning true keeps it enabled.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class TestDependencyBinderFeature implements Feature {

    @Override
    public boolean configure(FeatureContext context) {
        context.register(new TestDependencyBinder());
        return true;
    }

}
