/*
 * Serves the HTML self-service pages for the current user's OAuth applications, rendered through
 * JSP views. Each method that takes a client_id first loads the application through
 * ApplicationProvider for the injected User, and answers 404 when that returns null. Changes are
 * written back through createApplication or saveApplication. View data reaches the JSP either as
 * the Viewable model or as request attributes set just before rendering.
 */
package ru.org.dalbemex.oauth.selfcare.jaxrs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.oauth.selfcare.data.Application;
import ru.org.dalbemex.oauth.selfcare.data.ApplicationProvider;
import ru.org.dalbemex.oauth.selfcare.data.ScopeProvider;

@Produces(MediaType.TEXT_HTML)
@Path("/oauthselfcare")
public class Selfcare {
  final static Logger logger = LoggerFactory.getLogger(Selfcare.class);

  @Inject
  ApplicationProvider applicationProvider;
  @Inject
  ScopeProvider scopeProvider;
  @Inject
  ObjectMapper mapper;
  /**
   * Request-scoped User from DependencyBinder; it is null when HttpSessionUserFactory's SSO lookup
   * failed.
   */
  @Inject
  User user;
  @Context
  HttpServletRequest request;

  @GET
  @Consumes(MediaType.WILDCARD)
  public Response appicationList() {
    List<Application> appList = applicationProvider.getUserApplicationList(user);
    return Response.ok().entity(new Viewable("/application-list", appList)).build();
  }

  @GET
  @Path("/create/")
  public Response createApp() {
    try {
      // Pre-fills the form's email from the user's mail attribute, defaulting to "". Any failure
      // here is swallowed, so the form still renders with the field empty.
      request.setAttribute("user_email", user.getAttr("mail", ""));
    } catch (Exception e) {
    }
    return Response.ok().entity(new Viewable("/application-create")).build();
  }

  @POST
  @Path("/create/")
  public Response createApp(@FormParam("name") String name, @FormParam("email") String email,
      @FormParam("category") String category) {
    Application app = new Application();
    app.setName(name);
    app.setCategory(category);
    app.setEmail(email);
    try {
      // A ValidationException re-renders the create form with the model "error". The redirect
      // below reads app.getClient_id(), so createApplication must leave a client id set on app.
      applicationProvider.createApplication(user, app);
    } catch (ValidationException e) {
      return Response.ok().entity(new Viewable("/application-create", "error")).build();
    }
    try {
      // Redirects after the POST, for example to "/ctx/oauthselfcare/edit/abc/", so a browser
      // refresh does not create a second application.
      return Response.seeOther(
          new URI(request.getContextPath() + "/oauthselfcare/edit/".concat(app.getClient_id())
              .concat("/"))).build();
    } catch (URISyntaxException e) {
      throw new WebApplicationException(e);
    }
  }

  @GET
  @Path("/edit/{client_id}/")
  public Response editApp(@PathParam("client_id") String client_id) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    return Response.ok().entity(new Viewable("/application-edit", app)).build();
  }

  @POST
  @Path("/edit/{client_id}/")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.TEXT_HTML)
  public Response editAppUpdate(@PathParam("client_id") String client_id,
      @FormParam("client_secret") String client_secret, @FormParam("name") String name,
      @FormParam("email") String email, @FormParam("category") String category,
      @FormParam("domains") String domains, @FormParam("redirectURL") String redirectURL,
      @FormParam("policyURL") String policyURL, @FormParam("agreementURL") String agreementURL)
      throws Throwable {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);

    // Every form field overwrites the stored value, and a field missing from the form sets null.
    // This differs from SelfcareAPI's PUT, which keeps stored values for nulls.
    app.setClient_secret(client_secret);
    app.setName(name);
    app.setEmail(email);
    app.setCategory(category);
    app.setDomains(domains);
    app.setRedirectURL(redirectURL);
    app.setPolicyURL(policyURL);
    app.setAgreementURL(agreementURL);

    applicationProvider.saveApplication(user, app);
    // Re-renders the edit view directly from the saved object, with no redirect.
    return Response.ok().entity(new Viewable("/application-edit", app)).build();
  }

  /**
   * Allowed lowercase extensions. The extension is also passed to ImageIO as the format name when
   * the image is written.
   */
  static final Set<String> supportedExtensions = new HashSet<>(Arrays.asList("jpg,jpeg,gif,png,bmp".split(",")));

  @POST
  @Path("/edit/{client_id}/imapgeupload")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.TEXT_HTML)
  public Response imageUpload(@PathParam("client_id") String client_id,
      @FormDataParam("file") InputStream fileInputStream,
      @FormDataParam("file") FormDataContentDisposition fileMetaData) throws Throwable {

    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);

    // Lowercases the client's file name extension with the ROOT locale, so "Logo.PNG" becomes
    // "png".
    String extension = StringUtils.lowerCase(FilenameUtils.getExtension(fileMetaData.getFileName()), Locale.ROOT);
    BufferedImage image = ImageIO.read(fileInputStream);
    // ImageIO.read returns null when no reader recognises the stream. Both the decoding and the
    // extension must pass; otherwise the user is sent back to the edit page with nothing saved.
    if (image == null || !supportedExtensions.contains(extension)) {
      logger.warn("wrong input file format for request: {}", Dump.toString(request));
      return Response
          .seeOther(
              new URI(request.getContextPath() + "/oauthselfcare/edit/".concat(app.getClient_id())
                  .concat("/"))).build();
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Re-encodes the decoded image in the format named by the extension. The stored bytes are what
    // ImageIO writes, not the uploaded bytes.
    ImageIO.write(image, extension, bos);
    String base64 = Base64.getEncoder().encodeToString(bos.toByteArray());
    // Builds a data URI such as "data:image/png;base64," followed by the encoded bytes, which a
    // page can use directly as an image source.
    String imageData = "data:image/".concat(extension).concat(";base64,").concat(base64);
    app.setImage(imageData);
    applicationProvider.saveApplication(user, app);

    return Response.seeOther(
        new URI(request.getContextPath() + "/oauthselfcare/edit/".concat(app.getClient_id())
            .concat("/"))).build();
  }


  @GET
  @Path("/check/{client_id}/")
  public Response checkApp(@PathParam("client_id") String client_id) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    try {
      // Sets three attributes: the scope map, the same map as JSON, and the scope keys not yet
      // granted to the app. For example, keys {a,b,c} with app scope [a] give [b,c]. Any exception
      // is swallowed, and the view renders with whatever attributes were set before the failure.
      request.setAttribute("scopeList", scopeProvider.getScopeList());
      request.setAttribute("scopeListJson", mapper.writeValueAsString(scopeProvider.getScopeList()));
      request.setAttribute("scopeToRequestList", CollectionUtils.subtract(scopeProvider.getScopeList().keySet(), app.getScope()));
    } catch (Exception e) {
    }
    return Response.ok().entity(new Viewable("/application-check", app)).build();
  }

  @POST
  @Path("/check/{client_id}/")
  public Response checkCheckEnableApp(@PathParam("client_id") String client_id,
                                      @FormParam("action") String action, @FormParam("enabled") Boolean enabled,
                                      @FormParam("requestscopes") String requestscopes) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    // "enableapp" stores the submitted enabled flag. "requestscopes" appends each comma-separated
    // name, so "x,y" adds x and y to the app's scope. Any other action saves nothing and just
    // re-renders.
    switch (action) {
      case "enableapp":
        app.setEnabled(enabled);
        applicationProvider.saveApplication(user, app);
        break;
      case "requestscopes":
        app.getScope().addAll(Arrays.asList(requestscopes.split(",")));
        applicationProvider.saveApplication(user, app);
        break;
    }
    // Re-renders through checkApp, which reloads the application, so the page shows the saved
    // state.
    return checkApp(client_id);
  }

  @GET
  @Path("/api-description/{client_id}/")
  public Response apiDescription(@PathParam("client_id") String client_id) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    try {
      request.setAttribute("app_redirect_uri", URLEncoder.encode(StringUtils.defaultString(app.getRedirectURL()), "UTF-8"));
      request.setAttribute("app_client_id", URLEncoder.encode(app.getClient_id(), "UTF-8"));
      request.setAttribute("app_client_secret", URLEncoder.encode(app.getClient_secret(), "UTF-8"));
    } catch (Exception e) {
    }
    return Response.ok().entity(new Viewable("/application-api-description", app)).build();
  }

  @GET
  @Path("/statistics/{client_id}/")
  public Response appStatistics(@PathParam("client_id") String client_id) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    return Response.ok().entity(new Viewable("/application-statistics", app)).build();
  }

  @GET
  @Path("/statistics/{client_id}/reports")
  @Produces(MediaType.APPLICATION_JSON)
  public Response appStatisticsReport(@PathParam("client_id") String client_id) {
    Application app = applicationProvider.getApplication(user, client_id);
    if (app == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
    // Builds a JSON object with "auth" and "api" keys, each holding the provider's report rows;
    // null is passed for both trailing report arguments.
    Map<String, List<?>> result = new HashMap<>();
    List<Map<String, Object>> reportAuth =
        applicationProvider.getReportAuth(user, client_id, null, null);
    List<Map<String, Object>> reportApi =
        applicationProvider.getReportApi(user, client_id, null, null);
    try {
      result.put("auth", reportAuth);
      result.put("api", reportApi);
      String entity = mapper.writeValueAsString(result);
      return Response.ok().entity(entity).build();
    } catch (Exception e) {
      // With no status given, the WebApplicationException carries 500, which JerseyExceptionMapper
      // returns with the cause's message.
      throw new WebApplicationException(e);
    }
  }
}
