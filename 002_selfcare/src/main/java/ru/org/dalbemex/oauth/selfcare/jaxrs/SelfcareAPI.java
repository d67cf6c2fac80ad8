/*
 * Serves the JSON counterpart of the HTML pages: list the user's applications, delete one by its
 * client_id query parameter, and create or update one with a PUT body. RequestAPIFilter has
 * already checked SSO authentication before any method here runs. Lookups go through
 * ApplicationProvider with the injected User; a null result means 404 for delete and creation for
 * PUT. Every response body is a string written by the shared ObjectMapper.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.selfcare.data.Application;
import ru.org.dalbemex.oauth.selfcare.data.ApplicationProvider;
import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;

@Path("/oauthselfcare/api")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
@Consumes(MediaType.WILDCARD)
public class SelfcareAPI {
  final static Logger logger = LoggerFactory.getLogger(SelfcareAPI.class);

  @Inject
  ApplicationProvider applicationProvider;
  @Inject
  ScopeProvider scopeProvider;
  @Inject
  ObjectMapper mapper;
  @Inject
  User user;
  @Inject
  Validator validator;
  @Context
  HttpServletRequest request;

  @GET
  public Response appicationList()
      throws JsonProcessingException {
    List<Application> appList = applicationProvider.getUserApplicationList(user);
    return Response.ok().entity(mapper.writeValueAsString(appList)).build();
  }

  @DELETE
  public Response deleteApp(@QueryParam("client_id") String client_id)
      throws JsonParseException, JsonMappingException, IOException {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    applicationProvider.deleteApplication(user, app);
    // Returns the JSON of the application as it was loaded before deletion.
    return Response.ok(mapper.writeValueAsString(app)).build();
  }

  /**
   * { "client_id": "<client_id>", "client_secret": "<client_secret>" }
   */
  @PUT
  public Response createEditApp(String body)
      throws JsonParseException, JsonMappingException, IOException {
    // Parses the body with the shared mapper, so single values are accepted where lists are
    // expected. Malformed JSON throws out of this method, and since it is not a
    // WebApplicationException, JerseyExceptionMapper turns it into a 500.
    Application app = mapper.readValue(body, Application.class);
    try {
      // An unknown client_id means create: the id is cleared and the provider is left to assign
      // one. Otherwise the body is merged onto the stored app. For example,
      // {"client_id":"abc","name":"New"} renames abc and keeps its other fields.
      Application existingApp = applicationProvider.getApplication(user, app.getClient_id());
      if (existingApp == null) {
        app.setClient_id(null); // delete client id to create.
        applicationProvider.createApplication(user, app);
      } else {
        replaceNullFieldsFromExistingApp(app, existingApp);
        applicationProvider.saveApplication(user, app);
      }
    } catch (ValidationException e) {
      // A validation failure becomes a 400 whose body is the validation message.
      throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
    }
    // Reloads by client id after the create or save, so the response shows the stored state rather
    // than the parsed body.
    return Response.ok()
        .entity(mapper.writeValueAsString(applicationProvider.getApplication(user,
            app.getClient_id()))).build();
  }

  /**
   * Makes PUT a partial update: each field that is null in the body takes the stored value. An
   * empty string is not null, so it still overwrites. Fields not copied here, such as enabled,
   * keep whatever was parsed from the body.
   */
  private void replaceNullFieldsFromExistingApp(Application app, Application existingApp) {
    if (app.getClient_secret() == null) app.setClient_secret(existingApp.getClient_secret());
    if (app.getName() == null) app.setName(existingApp.getName());
    if (app.getEmail() == null) app.setEmail(existingApp.getEmail());
    if (app.getCategory() == null) app.setCategory(existingApp.getCategory());
    if (app.getDomains() == null) app.setDomains(existingApp.getDomains());
    if (app.getRedirectURL() == null) app.setRedirectURL(existingApp.getRedirectURL());
    if (app.getPolicyURL() == null) app.setPolicyURL(existingApp.getPolicyURL());
    if (app.getAgreementURL() == null) app.setAgreementURL(existingApp.getAgreementURL());
    if (app.getScope() == null) app.setScope(existingApp.getScope());
    if (app.getOwnerName() == null) app.setOwnerName(existingApp.getOwnerName());
    if (app.getImage() == null) app.setImage(existingApp.getImage());
    if (app.getExtraHeaders() == null) app.setExtraHeaders(existingApp.getExtraHeaders());
  }

}
