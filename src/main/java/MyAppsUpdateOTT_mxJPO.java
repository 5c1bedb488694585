/*
 * Refreshes the OTT credentials stored on a tenant's services and fetches a new first-access
 * ticket. The arguments give a properties file (-i) holding the OTT values and the tenant name
 * (-t); the properties are loaded first and the swym OTT must be present. In one read-write
 * transaction, each service credential whose key has a value in the properties is rewritten, then
 * the tenant's URLs are resolved and the 3DCOMPASS public token endpoint is called with a security
 * header. The returned ticket is written to a file under /mnt and only then is the transaction
 * committed; most failures exit with status 1 or abort and return 1.
 */
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsservices.url.URLServices;
import com.dassault_systemes.i3dx.appsservices.util.HashUtil;
import com.dassault_systemes.i3dx.appsservices.util.StringUtil;
import com.dassault_systemes.i3dx.requester.core.HTTPRequester;
import com.dassault_systemes.i3dx.requester.core.HTTPResponseCallback;
import com.dassault_systemes.i3dx.requester.core.HTTPResponseHandlerReader;
import com.dassault_systemes.i3dx.requester.core.HTTPResponseWithBody;
import com.dassault_systemes.i3dx.requester.example.HTTPResponseObserver;

import jakarta.json.Json;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program updates platform OTTs through the 3DCompass/Apps service.
 */

/**
 * MyApps Update OTTs packaged invocation class
 */
public class MyAppsUpdateOTT_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateOTT_mxJPO.class);
  /**
   * Writes the string to the file, replacing any earlier content; try-with-resources closes the
   * writer even when writing fails.
   */
  private static void write(File f, String s) throws IOException {
    try (FileWriter fw = new FileWriter(f)) {
      fw.write(s);
      fw.flush();
    }
  }

  /**
   * Filled from -i (properties file path) and -t (tenant name); each stays null when its flag is
   * not given.
   */
  private String file;
  private String tenant;

  public int mxMain(Context context, String[] args) {

    int i = 0;
    while (i < args.length) {
      // The index moves past the flag before its value is read, so -i and -t each consume two
      // tokens while any other token is skipped on its own.
      switch (args[i++]) {
        case "-i":
          if (i < args.length) {
            file = args[i++].trim();
          } else {
            logger.error("Parameter -i requires one argument");
            return 1;
          }
          break;
          case "-t":
          if (i < args.length) {
            tenant = args[i++].trim();
          } else {
            logger.error("Parameter -t requires one argument");
            return 1;
          }
          break;
        default:
          break;

      }
    }

    logger.info("MyApps Update OTT JPO");
    logger.info("Input file is {}", file);

    Properties properties = new Properties();
    try {
      properties.load(new FileInputStream(file));
    } catch (IOException e) {
      logger.error("Cannot read properties file " + file, e);
      System.exit(1);
      return 1;
    }

    // Each missing key defaults to an empty string, so the checks below only need isEmpty.
    String ottSpace = properties.getProperty("space.ott", "");
    String ottDrive = properties.getProperty("drive.ott", "");
    String ottSwym = properties.getProperty("swym.ott", "");
    String ottEBOM = properties.getProperty("ebom.ott", "");
    if (ottSpace.isEmpty()) {
      logger.warn("Space OTT is empty, could be Academia scenario");
    }
    // The swym OTT is the only one that is required; without it the JVM exits with status 1.
    if (ottSwym.isEmpty()) {
      logger.error("Missing swym OTT");
      System.exit(1);
      return 1;
    }

    if (ottDrive.isEmpty()) {
    }

    if (ottEBOM.isEmpty()) {    
    }

    try {
      Matrix matrix = new Matrix(context);
      ComputingEnvironment platform = new ComputingEnvironment(tenant);
      // Existence is checked before the transaction starts, so this exit leaves no transaction
      // open.
      if (!matrix.exists(platform)) {
        logger.error("Platform {} not found", platform);
        System.exit(1);
        return 1;
      }
      matrix.beginTransactionReadWrite();
      matrix.fetch(platform);

      Set<String> attributes = new HashSet<>();
      // Only the credentials attribute is loaded, since it is the one rewritten below.
      attributes.add("Service Credentials");

      Set<Service> services = ServiceUtil.fetchAllServices(matrix, platform.getName(), attributes);

      for (Service service : services) {
        if (!service.getCredentials().isEmpty()) {
          //Credentials look like this: myapps <OTT_VALUE>:ottSwym:
          //We need the second element which is a key for the credential "ottSwym:" and use this value to find the proper credential from the file
          List<String> credential = StringUtil.stringParser(service.getCredentials(),":");
          String ottKey = credential.get(1);
          logger.debug("ott: {}, ottKey: {}", credential.get(0), ottKey);
          // A credential is rewritten only when its key is non-empty and the properties hold a
          // non-empty value for it; the first two parts are kept and the value appended, so parts
          // myapps and k with property k=V become myapps:k:V.
          if (!ottKey.isEmpty() && !properties.getProperty(ottKey,"").isEmpty()) {
            service.setCredentials(credential.get(0) + ":" + credential.get(1) + ":" + properties.getProperty(ottKey));
            matrix.update(service);
          }

        }
      }

      // The uppercased name picks the URL lookup: a name containing DS3DPRINTING, or a DS tenant,
      // uses getServiceURLOLD (for example ds3dprinting-eu uppercases to a match); every other
      // platform uses getServiceURL.
      Map<String, String> tenantUrls = !platform.getName().toUpperCase().contains("DS3DPRINTING") && !platform.isDSTenant() ?
        URLServices.getServiceURL(matrix, platform.getName(), true) :
        URLServices.getServiceURLOLD(matrix, platform.getName(), true);

      if (tenantUrls == null) {
          logger.error("URLs not found for tenant {}", tenant);
          System.exit(1);
          return 1;
      }

      // The 3DCOMPASS entry supplies the base URL of the token request built below.
      if (tenantUrls.get("3DCOMPASS") == null) {
        logger.error("3DCompass URLs not found for tenant {}", tenant);
        System.exit(1);
        return 1;
      }

      //GET 3DCOMPASS PUBLIC TOKEN/TICKET
      String compassUrl = tenantUrls.get("3DCOMPASS") +"/resources/AppsMngt/api/v1/public/token?platform="+tenant;
      HttpGet getRequest = new HttpGet(compassUrl);

      // If computing the security value fails, the error is logged and the header is sent with an
      // empty string.
      String securityToken = "";
      try {
        securityToken = HashUtil.synchroSecurity(tenant);
      } catch (Exception e) {
        logger.error("Security failed for tenant{} : {}", tenant, e);
      }
      getRequest.addHeader("X-3DCOMPASS", securityToken);
      // The observer is registered on the callback, which the reader handler wraps and which the
      // requester uses for the response.
      HTTPRequester requester = new HTTPRequester();
      HTTPResponseObserver resHandlerMain = new HTTPResponseObserver();
      HTTPResponseCallback callBackMain = new HTTPResponseCallback();
      callBackMain.addObserver(resHandlerMain);
      HTTPResponseHandlerReader resHandler = new HTTPResponseHandlerReader(callBackMain);
      String response = "";
      HTTPResponseWithBody responseWithBody = null;
      try {
        responseWithBody = requester.request(getRequest, resHandler);
      } catch (Exception e) {
        logger.error("request failed {}", e);
      }
      // A null response means the request threw; the transaction is aborted, which discards the
      // credential updates made above.
      if (responseWithBody == null) {
        matrix.abort();
        return 1;
      }

      // Got a non-200 response via the 3DCompass/Apps  
      if (responseWithBody.getStatusline().getStatusCode() != 200) {
        logger.error("Got a code {}", responseWithBody.getStatusline().getStatusCode());
        logger.error("Response is\n{}", responseWithBody.getBody());
        matrix.abort();
        return 1;
      }

      // write the new OTT for first access
      response = Json.createReader(new StringReader(responseWithBody.getBody())).readObject().getString("ticket");

      // The ticket field of the JSON body goes to /mnt/<platform name>_first_access.ott, replacing
      // any earlier file of that name.
      File firstAccessOTT = new File("/mnt/" + platform.getName() + "_first_access.ott");
      try {
        write(firstAccessOTT, response);
      } catch (Exception e) {
        logger.error("Cannot write new_url : {}", e);
        matrix.abort();
        return 1;
      }

      // The commit comes last, so the credential updates persist only when the ticket was both
      // fetched and written.
      matrix.commit();

      logger.info("Platform {} OTTs successfully updated", platform);
      return 0;

    } catch (MQLException | MatrixException e) {
      logger.error("Update OTT error", e);
      // System.exit does not return, so the return 1 after the catch only completes the path the
      // compiler sees.
      System.exit(1);
    }
    return 1;
  }
}
