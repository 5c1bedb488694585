/*
 * Refreshes an existing tenant's geo, order agreement and services from a properties file and a
 * MyApps order file. checkArgs fills the tenant, order and properties fields from -t, -f and -i
 * pairs; mxMain then loads the properties, parses the order unless its first line reads empty, and
 * leaves wu and admintenant types untouched. Inside one read-write transaction it syncs geo,
 * applies the first order's agreement and calls createOrUpdateServices, then expires the cache and
 * commits. A missing platform is never created and returns 0; exceptions inside the transaction
 * abort it and return 1.
 */
import com.dassault_systemes.i3dx.appsmodel.cache.Cache;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.bean.OrderAgreement;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.util.Util;
import com.dassault_systemes.i3dx.appsservices.AddTenantServices;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsUpdateTenantURL_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateTenantURL_mxJPO.class);

  /**
   * Property key whose value lists the service names to create or update, parsed with
   * Util.csvToSet.
   */
  public static final String SERVICES_KEY = "services";

  /**
   * Set by checkArgs from -i, -t and -f; a flag that is not given leaves its field null.
   */
  private String urlConfig;
  private String tenant;
  private String myappsOrder;

  /**
   * Created in mxMain while reading the order file; its parsed orders supply the agreement applied
   * to the platform.
   */
  private IOrderService orderServices;

  /**
   * if platform exists, updates its services with the latest configuration
   * if platform don't exists it will not be created
   */
  public int mxMain(Context context, String[] args) {
    if (!checkArgs(args)) {
      return 1;
    }
    Properties urlproperties = new Properties();
    try {
      urlproperties.load(new FileInputStream(urlConfig));
    } catch (Exception e) {
      logger.error("Cannot read properties file {} : {}", urlConfig, e.getMessage());
      return 1;
    }

    logger.debug("myappsOrder: {}",myappsOrder);
    // A first line that trims to exactly empty means there is no order to parse; an empty file
    // makes readLine return null, so trim throws and the catch reports a parsing error.
    try (BufferedReader br = new BufferedReader(new FileReader(myappsOrder))) {
      orderServices = new OrderServices();
      // Input file is a MyApps order
      if (!"empty".equals(br.readLine().trim())) {
        // The reader is closed before domParse opens the file again by path; the later automatic
        // close of the already closed reader has no effect.
        br.close();
        if (!orderServices.domParse(new File(myappsOrder))) {
          logger.error("Error: parsing error");
          return 1;
        }
      }
    } catch (Exception e) {
      logger.error("Error: parsing error", e);
      return 1;
    }

    Matrix mx = new Matrix(context);

    String type = urlproperties.getProperty("tenant.type", "");
    String geo = urlproperties.getProperty("geo", "");

    // Won't handle WU and adminwu
    if ("wu".equalsIgnoreCase(type) || "admintenant".equalsIgnoreCase(type)) {
      logger.warn("tenant type [{}] is not supported by this operation for tenant [{}] ", type, tenant);
      // Unsupported tenant types return 0, so the run counts as successful with nothing changed.
      return 0;
    }

    try {
      mx.beginTransactionReadWrite();
    } catch (Exception e1) {
      logger.error("Matrix transaction cannot be started : {}", e1.getMessage());
      return 1;
    }

    ComputingEnvironment newPlatform = new ComputingEnvironment(this.tenant);
    String licence = ProductUtil.getPlatformLicenseFirstManager(); 
    logger.debug("[{}] Update tenant", newPlatform);

    try {
      // A missing platform is reported and 0 is returned; it is never created here.
      if (!mx.exists(newPlatform)) {
        logger.warn("[{}] Platform don't exist and cannot be updated", newPlatform.getName());
        return 0;
      } else {
        mx.fetch(newPlatform);
        // Geo is compared ignoring case, so EU against eu causes no update; an absent geo property
        // defaults to empty and replaces any stored value.
        if (!newPlatform.getGeo().equalsIgnoreCase(geo)) {
          newPlatform.setGeo(geo);
          mx.update(newPlatform);
        }
        if (!orderServices.getOrders().isEmpty()) {
          logger.debug("[{}] Order is not empty", newPlatform);
          // Only the agreement of the first order is applied, and only when it is present.
          OrderAgreement agreement = orderServices.getOrders().get(0).getAgreement();
          if (agreement != null) {
            logger.debug("[{}] Order agreement is not empty", newPlatform);
            AddTenantServices.setAgreement(mx, newPlatform, agreement);
          }
        }
      }
      // this creation will update, either the creation from original file or with 0 in the original file
      if (createOrUpdateServices(mx, urlproperties, newPlatform, licence) != 0) {
        mx.abort();
        logger.error("Platform {} creation failed", newPlatform);
        return 1;
      }
      // The cache is expired before the commit, after all service changes are made.
      Cache.spread.expire(mx);
      mx.commit();
      logger.info("Platform {} successfully created", newPlatform);
      return 0;
    } catch (Exception e) {
      logger.error("An error occured during the update : {}", e.getMessage());
      // Aborting can itself fail; that failure is only logged and 1 is still returned.
      try {
        mx.abort();
      } catch (MatrixException e1) {
        logger.error("Matrix transaction cannot be aborted : {}", e1.getMessage());
      }
      return 1;
    }

  }

  /**
   * Reads commands line arguments.
   */
  private boolean checkArgs(String[] args) {
    boolean isOk = true;
    // An odd count is rejected at once, for example -t a -f gives three tokens; with an even count
    // every flag is followed by a value.
    if (args.length % 2 != 0){
      logger.error("Parameters is unbalanced check parity!");
      return false;
    }
    int i = 0;
    while (i < args.length) {
      String arg = args[i++];
      switch (arg) {
      case "-t":
        if (i >= args.length) {
          logger.error("Parameter -t is mandatory");
          isOk = false;
        }
        tenant = args[i++];
        tenant = tenant.trim();
        break;
      case "-f":
        if (i >= args.length) {
          System.err.println("Parameter -f requires one argument");
          isOk = false;
        }
        myappsOrder = args[i++];
        myappsOrder = myappsOrder.trim();
        break;
      case "-i":
        if (i >= args.length) {
          logger.error("Parameter -i is mandatory");
          isOk = false;
        }
        urlConfig = args[i++];
        urlConfig = urlConfig.trim();
        break;
      // Unknown flags still consume their value, so the later flag and value pairs stay aligned.
      default:
        String notSuppValue = args[i++];
        logger.warn("Parameter [{}] with value [{}] is not supported", arg, notSuppValue);
        break;
      }
    }
    return isOk;

  }

  /**
   * Builds each listed service, plus 3DPASSPORT, from the properties; existing services are
   * refreshed and missing ones are created only when their URL property is non-empty.
   */
  private int createOrUpdateServices(Matrix mx, Properties properties, ComputingEnvironment newPlatform, String licence) throws MQLException {
    String version = properties.getProperty("tenant.version", "");
    String deployedIn = properties.getProperty("deployedIn.iaaSTenancy", "");
    // VPC applies when deployedIn.iaaSTenancy holds anything other than publicCloud: empty or
    // publicCloud gives false, any other value gives true.
    boolean isVPC = !deployedIn.isEmpty() && !deployedIn.equals("publicCloud");
    Set<String> services = Util.csvToSet(properties.getProperty(SERVICES_KEY, ""));
    // 3DPassport is always added to this list
    services.add("3DPASSPORT");
    logger.debug("Update tenant {}", newPlatform);
    for (String serviceName : services) {
      // The trimmed name is used both to derive the service type and as the property key that
      // holds its URL.
      serviceName = serviceName.trim();
      Service s = new Service(newPlatform, AddTenantServices.serviceType(serviceName));
      String url = properties.getProperty(serviceName, "");
      if (mx.existsAndFetch(s)) {
        logger.debug("service [{}] exists and will be updated with latest configuration", s.getName());
      } else {
        if (!url.isEmpty()) {
          s.setComputingEnvironment(newPlatform);
        } else {
          logger.warn("{} don't exists and URL is NULL => skip creation", s.getName());
          continue;
        }
      }
      // The tenant version and VPC flag are applied with the URL, setOTT then reads the service's
      // OTT from the same properties, and create stores the service whether it was fetched or new.
      AddTenantServices.updateService(s, serviceName, url, version, isVPC, true);
      AddTenantServices.setOTT(s, properties, serviceName);
      mx.create(s);
    }
    return 0;

  }
}
