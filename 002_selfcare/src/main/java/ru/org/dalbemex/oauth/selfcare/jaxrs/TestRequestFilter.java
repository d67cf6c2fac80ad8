/*
 * Runs before resource matching and content negotiation, so a request whose Accept header Jersey
 * cannot parse is still handled with a repaired header instead of failing.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
public class TestRequestFilter implements ContainerRequestFilter {

    @Context
    private HttpServletRequest httpServletRequest;

    @Context
    private UriInfo info;

    @Override
    public void filter(ContainerRequestContext request) {
        // an unparsable Accept header is replaced by a wildcard
        try {
            // Called only to force parsing, which throws on a malformed header; the returned list
            // is discarded.
            request.getAcceptableMediaTypes();
        } catch (Throwable t) {
            request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.WILDCARD);
        }
    }
}
