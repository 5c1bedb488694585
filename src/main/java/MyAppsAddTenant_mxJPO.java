/*
 * Registers a tenant from a properties file, an order file and an OTT passed on the command line,
 * all inside one read-write transaction on a Matrix. mxMain fills the fields from the arguments
 * and parses the order into orderServices, which later steps read for source, site, licences and
 * agreement. If the platform environment already exists, it is updated. If it does not, it is
 * created together with its custom apps, two fixed services and a platform ticket. EMP
 * environments and tickets are then added for EMP licences. createOrUpdateServices runs last, and
 * its return code decides between commit and abort.
 */
import com.dassault_systemes.i3dx.appsmodel.AppsMngtConstants;
import com.dassault_systemes.i3dx.appsmodel.cache.Cache;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.Ticket;
import com.dassault_systemes.i3dx.appsmodel.model.bean.OrderAgreement;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.TicketUtil;
import com.dassault_systemes.i3dx.appsmodel.util.EnvPropertyUtil;
import com.dassault_systemes.i3dx.appsmodel.util.Util;
import com.dassault_systemes.i3dx.appsservices.AddTenantServices;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;
import com.dassault_systemes.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsAddTenant_mxJPO {
    /**
     * Property whose value Util.csvToSet splits into the service names handled by
     * createOrUpdateServices.
     */
    public static final String SERVICES_KEY = "services";

    private static final Logger logger = LoggerFactory.getLogger(MyAppsAddTenant_mxJPO.class);

    /**
     * Set while the order file is read and read by every later step of mxMain; it holds no parsed
     * orders when the order file starts with "empty".
     */
    private IOrderService orderServices;
    private String file;
    private String myappsOTT;
    private String env;
    private String myappsOrder;

    /**
     * Replaces any existing content of the file with the OTT text; the writer is closed by
     * try-with-resources even when write fails.
     */
    private void write(File file, String OTT) throws IOException {
        try (FileWriter ottWriter = new FileWriter(file)) {
            ottWriter.write(OTT);
            ottWriter.flush();
        }
    }

    public int mxMain(Context context, String[] args) throws Exception {
        int k = 0;
        boolean ordersEmpty = false;
        // Each recognised flag consumes the next argument as its value, and a repeated flag keeps
        // the last value. Unknown arguments are skipped. A flag given as the last argument, with
        // no value after it, ends the run with 1.
        while (k < args.length) {
            switch (args[k++]) {
                case "-i":
                    if (k >= args.length) {
                        logger.error("Parameter -i requires one argument");
                        return 1;
                    }
                    this.file = args[k++].trim();
                    break;
                case "-t":
                    if (k >= args.length) {
                        logger.error("Parameter -t requires one argument");
                        return 1;
                    }
                    this.myappsOTT = args[k++].trim();
                    break;
                case "-o":
                    if (k >= args.length) {
                        logger.error("Parameter -o requires one argument");
                        return 1;
                    }
                    this.myappsOrder = args[k++].trim();
                    break;
                case "-e":
                    if (k >= args.length) {
                        logger.error("Parameter -e requires one argument");
                        return 1;
                    }
                    this.env = args[k++].trim();
                    break;
                default:
                    break;
            }

        }
        logger.info("MyApps add tenant JPO");
        logger.info("Input file is {}", this.file);
        // Only whether an OTT was given is logged, never its value.
        logger.info("MyApps OTT is {}", this.myappsOTT == null ? null : "******");
        logger.info("MyApps Order is {}", this.myappsOrder);
        logger.info("MyApps input env is {}", this.env);
        Properties props = new Properties();

        // ********** LOAD PROPERTIES ********** //

        try {
            // Loads tenant settings such as tenant.type, tenant.id.wa, tenant.version, geo and the
            // service URLs.
            props.load(new FileInputStream(this.file));

        } catch (IOException e) {
            // The exception is rethrown, so a missing properties file fails the call rather than
            // returning a code.
            logger.error("Cannot read properties file " + this.file, e);
            throw e;
        }

        String type = props.getProperty("tenant.type", "");
        String tenant = props.getProperty("tenant.id.wa", "");
        // Admin tenants are rejected with status 0 before the order file is even opened.
        if ("admintenant".equalsIgnoreCase(type)) {
            logger.warn("tenant type [{}] is not supported by this operation for tenant [{}] ", type, tenant);
            return 0;
        }

        // ********** PARSE ORDER ********** //
        try(BufferedReader br=new BufferedReader(new FileReader(this.myappsOrder))) {
            orderServices = new OrderServices();
            // An order file whose first line is "empty" stands for no order. Parsing is skipped
            // and ordersEmpty lets the platform ticket be created later without an IFW licence.
            // Any exception in this block, including a missing or empty file, is logged and
            // returns 1.
            if ( ! "empty".equals(br.readLine().trim())){
                br.close();
                if (!orderServices.domParse(new File(this.myappsOrder))) {
                    logger.error("Error: parsing error");
                    throw new Exception("Error: parsing error");
                }
            }
            else {
                ordersEmpty = true;
            }
        } catch (Exception e) {
            logger.error("Error: parsing error");
            return 1;
        }
        // A missing OTT throws after the order has been read, instead of returning 1.
        if (this.myappsOTT == null || this.myappsOTT.isEmpty()) {
            logger.error("MyApps OTT is missing");
            throw new Exception("MyApps OTT is missing");
        }
        if ("admintenant".equalsIgnoreCase(type)) {
            logger.warn("tenant type [{}] is not supported by this operation for tenant [{}] ", type, tenant);
            return 0;
        }
        logger.info("tenant type is {}", type);

        String wu = props.getProperty("tenant.id.wu", "");
        String version = props.getProperty("tenant.version", "");
        String geo = props.getProperty("geo", "");
        String source = "";
        // Source defaults to an empty string unless the first parsed order carries a non-empty
        // source.
        if (orderServices != null && orderServices.getOrders()!=null && !orderServices.getOrders().isEmpty() && orderServices.getOrders().get(0).getSource() !=null && !orderServices.getOrders().get(0).getSource().isEmpty())
                source = orderServices.getOrders().get(0).getSource();
        String tenantParentId = props.getProperty("tenant.parent.id", "");
        String iaaSTenancy = props.getProperty("deployedIn.iaaSTenancy", "");
        logger.debug("deployedIn.iaaSTenancy = {}", iaaSTenancy);
        logger.info("Add tenant {}", tenant);
        // An empty tenant.id.wa throws here, before any database access.
        if (tenant.isEmpty()) {
            logger.error("Tenant id cannot be empty");
            throw new Exception("Tenant id cannot be empty");
        }
        Matrix data;
        try {
            data = new Matrix(context);
            // The site defaults to "DS" and is replaced by the first order's customer site when
            // that is non-empty.
            String site = "DS";

            if ((this.orderServices != null && this.orderServices.getOrders()!=null && !this.orderServices.getOrders().isEmpty() && this.orderServices.getOrders().get(0).getCustomerSite() !=null && !this.orderServices.getOrders().get(0).getCustomerSite().isEmpty()))
                site = this.orderServices.getOrders().get(0).getCustomerSite();
            String onlineInstance = "";
            if (this.orderServices != null && this.orderServices.getOrders() !=null && !this.orderServices.getOrders().isEmpty() && !this.orderServices.getOrders().get(0).getLicenses().isEmpty()) {
                // Only the first key in the licence map's iteration order of the first order is
                // used as the online instance.
                for(Map.Entry<String,String> entry : this.orderServices.getOrders().get(0).getLicenses().entrySet()) {
                    onlineInstance = entry.getKey();
                    logger.debug("onlineInstance found in Order : {} ", onlineInstance);
                    break;
                }
            }

            ComputingEnvironment platform = new ComputingEnvironment(tenant);
            // With no licence key in the order, or in dsx mode, the tenant id itself is the online
            // instance; for example, tenant "T1" with no order licences gives onlineInstance "T1".
            if (onlineInstance.isEmpty() || orderServices.isDsxmode()) {
                onlineInstance = tenant;
            }

            String solidworks_url =  props.getProperty("solidworks.url","");
            String solidworks_api_url = props.getProperty("solidworks_api.url","");

            String firstManagerAdmin = ProductUtil.getPlatformLicenseFirstManager();
            // Everything from here until commit or abort belongs to one transaction; the catch at
            // the end aborts it on the context for any exception.
            data.beginTransactionReadWrite();
            // Ticket sequences continue after the tickets already on the tenant. For example, with
            // two existing tickets the IFWE ticket gets 3 and the next EMP ticket gets 4, because
            // index is incremented after each use.
            int index = TicketUtil.countOnTenant(context, tenant) + 1;
            Set<String> orderLicense = orderServices.getLicenses();
            logger.debug("Orders debug");
            if(orderServices!=null && ! orderServices.getOrders().isEmpty())
				logger.debug("Orders {}", orderServices.getOrders());
            // ******** check/update/create PBO ******** //
            if (data.exists(platform)) {
                logger.debug("Platform {} already exists", platform);
                data.fetch(platform);
                // For a wu tenant only the online instance is touched. It is committed, after
                // expiring the spread cache, when it differs from the tenant id, and the run then
                // returns 0, skipping EMP and service handling.
                if ("wu".equalsIgnoreCase(type)) {
                    if (! onlineInstance.equals(tenant)) {
                        platform.setOnlineInstance(onlineInstance);
                        logger.debug("WU {} have been updated with onlineInstance", platform);
                        data.update(platform);
                        Cache.spread.expire(data);
                        data.commit();
                    }
                    return 0;
                }
                // The existing platform's OTT is written to /mnt/<env>.ott, so for -e prod the
                // file is /mnt/prod.ott. A write failure aborts the transaction and returns 1.
                File myOtt = new File("/mnt/" + this.env + ".ott");
                try {
                    write(myOtt, platform.getOTT());
                } catch (Exception e) {
                    logger.error("Could not retrieve ott", e);
                    data.abort();
                    return 1;
                }
                // An existing platform has its geo overwritten and receives the first order's
                // agreement if one is present, and is then saved with update.
                platform.setGeo(geo);
                if(orderServices!=null && ! orderServices.getOrders().isEmpty()){
                    OrderAgreement agreement =orderServices.getOrders().get(0).getAgreement();
                    if(agreement!=null)
                        AddTenantServices.setAgreement(data, platform, agreement);
                }
                data.update(platform);

            } else {
                logger.debug("Platform {} don't exists", platform);
                // A wu tenant that does not exist yet is not created here; the run ends with 0.
                if ("wu".equalsIgnoreCase(type)) {
                    logger.warn("wu tenant can't be created this way");
                    return 0;
                }
				boolean isDsTenant=false;
				// Any non-empty DSTenant property, whatever its text, marks the tenant as a DS
				// tenant.
				if(! props.getProperty("DSTenant","").isEmpty()){
					isDsTenant=true;
				}
                logger.debug("Platform {} createPlatformBO", platform);
                // The returned object replaces platform, so later steps use the created business
                // object.
                platform = AddTenantServices.createPlatformBO(data, tenant, wu, site, onlineInstance, wu, isDsTenant, version, this.myappsOTT, geo, source, tenantParentId);

                logger.debug("Platform {} createPowerByCustomApps", platform);
                AddTenantServices.createPowerByCustomApps(data, platform);

                if(orderServices!=null && ! orderServices.getOrders().isEmpty()){
                    OrderAgreement agreement =orderServices.getOrders().get(0).getAgreement();
                    if(agreement!=null) {
                        logger.debug("Platform {} setAgreement", platform);
                        AddTenantServices.setAgreement(data, platform, agreement);
                    }
                }

                // ******** CREATE MYSOLIDWORKS & MYSOLIDWORKS_API services ******** //
                AddTenantServices.createService(data, platform, AppsMngtConstants.ServiceName.MYSOLIDWORKS.name(), solidworks_url, "", "", version, "myswkott:myswk.ott:", "3", "MYSOLIDWORKS", "");
                // Two fixed services are always added to a new platform, with URLs read from
                // solidworks.url and solidworks_api.url; an empty default is used when those
                // properties are absent.
                AddTenantServices.createService(data, platform, AppsMngtConstants.ServiceName.MYSOLIDWORKSAPI.name(), solidworks_api_url, "3dx/v1/synchro", "3dx/v1/ticket", version, "myswkott:myswk.ott:", "1", "MYSOLIDWORKS_API", "WXX,WXO");

                // ******** CREATE IFWE TICKET ******** //
                if (orderLicense.contains("IFW") || ordersEmpty) {
                    // The platform ticket is created only if the order licences include IFW or the
                    // order file was "empty", and only if it does not already exist.
                    Ticket ifweTicket = new Ticket(platform.getName(), Ticket.Type.PLATFORM);
                    ifweTicket.setStatus(Ticket.Status.NEW);
                    ifweTicket.setSequence(index++);
                    // CREATE
                    if (!data.exists(ifweTicket)) {
                        data.create(ifweTicket);
                    }
                }

            }
            logger.debug("orderLicence : {}", orderLicense);

            // ******** CHECK/CREATE EMP ******** //
            if (orderLicense != null && MarketPlaceServiceConfig.hasEMPRoles(orderLicense)) {
                // Each licence that MarketPlaceServiceConfig marks as EMP gets an environment
                // named tenant_<EMP value>. Its ticket, typed by that licence's role, is created
                // only when that environment is new, so a rerun does not add tickets for EMPs that
                // already exist.
                logger.debug("EMP Roles has been found");
                for (String l : orderLicense) {

                    if (MarketPlaceServiceConfig.isEMP(l)) {

                        MarketPlaceServiceConfig.EMPType e = MarketPlaceServiceConfig.getEMPType(l);
                        if (!data.exists(new ComputingEnvironment(tenant + "_" + e.getValue()))) {
                            logger.debug("Create {} EMP", e.getValue());
                            AddTenantServices.createEMP(data, tenant, e);
                            Ticket empTicket = new Ticket(platform.getName(), Ticket.Type.byRole(l));
                            empTicket.setStatus(Ticket.Status.NEW);
                            empTicket.setSequence(index++);
                            data.create(empTicket);
                        }
                    }
                }
            }
            // Services are handled for both new and existing platforms; a non-zero code aborts the
            // whole transaction, including the platform changes above.
            int updateCode = createOrUpdateServices(data, props, platform, firstManagerAdmin);
            if (updateCode == 0) {
                data.commit();
                logger.info("Platform {} successfully created",platform);
            } else {
                data.abort();
                logger.error("Platform {} creation failed",platform);
                return 1;
            }
        } catch (Exception e) {
            // Exceptions from any step above, including database calls, end up here, abort through
            // the context and return 1.
            logger.error("Add Tenant error {}", e);
            context.abort();
            return 1;
        }
        return 0;

    }

    /**
     * Stores the VPC flag and cluster id, then creates or refreshes each listed service. It
     * returns 1 only when the environment properties cannot be stored and 0 otherwise; database
     * errors inside the loop propagate as exceptions.
     */
    private int createOrUpdateServices(Matrix data, Properties props, ComputingEnvironment platform, String firstManagerAdmin) throws MQLException {
        String version = props.getProperty("tenant.version", "");
        String iaaSTenancy = props.getProperty("deployedIn.iaaSTenancy", "");
        String clusterId = props.getProperty("clusterId", "");
        // VPC is true for any non-empty tenancy other than publicCloud. For example, "publicCloud"
        // gives false, "" gives false and "private1" gives true.
        boolean vpc = !iaaSTenancy.isEmpty() && !iaaSTenancy.equals("publicCloud");
        try {
            EnvPropertyUtil.setVPC(data, vpc);
            EnvPropertyUtil.setClusterId(data, clusterId);
        } catch (Exception e) {
            logger.error("Property can't be set in database : {}", e.getMessage());
            e.printStackTrace();
            return 1;
        }
        Set<String> services = Util.csvToSet(props.getProperty(SERVICES_KEY, ""));
        // 3DPASSPORT is always handled, even when the services property does not list it.
        services.add("3DPASSPORT");
        logger.debug("Update tenant {}", platform);
        for (String ser : services) {
            String serviceName = ser.trim();
            Service service = new Service(platform, AddTenantServices.serviceType(serviceName));
            // Each service's URL is read from the property named after the trimmed service name;
            // with services "SPACE, SWYM", the URL of SWYM comes from property SWYM.
            String url = props.getProperty(serviceName, "");
            // An existing service is fetched so its stored values are updated. A missing one is
            // created only when a URL is configured; otherwise it is skipped with a warning.
            if (data.existsAndFetch(service)) {
                logger.debug("service [{}] exists and will be updated with latest configuration", service.getName());
            } else {
                if (url.isEmpty()) {
                    logger.warn("{} don't exists and URL is NULL => skip creation", service.getName());
                    continue;
                }
                service.setComputingEnvironment(platform);
            }
            AddTenantServices.updateService(service, serviceName, url, version, vpc, true);
            AddTenantServices.setOTT(service, props, serviceName);
            // create is called for new and existing services alike, after the latest configuration
            // and OTT have been applied.
            data.create(service);
        }
        return 0;
    }
}
