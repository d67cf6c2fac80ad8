/*
 * Converts any exception that escapes a resource into a plain-text response. A
 * WebApplicationException keeps its status, shows its message and is logged as a warning. Every
 * other exception becomes a 500 whose body is only the reason phrase, with the stack trace going
 * to the error log.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;

@Provider
public class JerseyExceptionMapper implements ExceptionMapper<Exception> {

  final static Logger logger = LoggerFactory.getLogger(JerseyExceptionMapper.class);

  @Context
  HttpServletRequest request;

  @Override
  public Response toResponse(Exception ex) {
    if (ex instanceof WebApplicationException) {
      logger.warn("error for request: {} error: {}", User.debugRequest(request),
          ExceptionUtils.getMessage(ex));
      WebApplicationException wes = (WebApplicationException) ex;
      // For example, the NOT_FOUND thrown by Selfcare.editApp gives a 404 whose body is that
      // exception's message.
      return Response.status(wes.getResponse().getStatus()).entity(getErrorMessage(ex))
          .type("text/plain").build();
    } else {
      logger.error("error occurred for request: {}", User.debugRequest(request), ex);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Response.Status.INTERNAL_SERVER_ERROR.getReasonPhrase())
          .type("text/plain").build();
    }
  }

  /**
   * When the message is null the simple class name is used instead, for example
   * "ValidationException", so the response body is never null.
   */
  public String getErrorMessage(Exception ex) {
    return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
  }
}
