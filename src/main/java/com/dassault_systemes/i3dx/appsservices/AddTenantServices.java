/*
 * Writes a tenant's platform, its apps, services and EMPs as BusinessObjects through a Matrix.
 * Creation methods fill a fresh object's attributes and then call create. setAgreement changes a
 * stored platform through update. updateService and setOTT only change a Service in memory, so the
 * caller must save it afterwards.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Application;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedAppOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.bean.OrderAgreement;
import com.dassault_systemes.i3dx.config.PowerByV5Config;
import com.dassault_systemes.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.util.Properties;

/**
 * Creates and updates a tenant's platform, apps and services.
 */
public class AddTenantServices {

    public static String serviceType(String name) {
        // Service types are upper-case, so drive becomes DRIVE; ServiceUtil matches types ignoring
        // case.
        return name.toUpperCase();
    }

    public static ComputingEnvironment createPlatformBO(Matrix matrix, String name, String wu, String site, String onlineInstance, String title,
            boolean dsTenant, String version, String ott, String geo, String source, String parentId) throws MQLException {
        ComputingEnvironment platform = new ComputingEnvironment(name);
        platform.setAttribute("WU", wu);
        platform.setAttribute("Site", site);
        platform.setOnlineInstance(onlineInstance);
        platform.setAttribute("Title", title);
        platform.setAttribute("DS Tenant", String.valueOf(dsTenant));
        platform.setAttribute("Version", version);
        platform.setAttribute("OTT", ott);
        platform.setGeo(geo);
        platform.setAttribute("Source", source);
        platform.setAttribute("Parent Id", parentId);
        // create writes under ComputingEnvironment|name| without checking whether one already
        // exists.
        matrix.create(platform);
        return platform;
    }

    public static void createPowerByCustomApps(Matrix matrix, ComputingEnvironment platform) throws MQLException {
        for (String name : PowerByV5Config.APPS) {
            Application application = new Application(name);
            // The application is shared by platforms, so it is created only once, while the
            // relation to this platform is created on every call.
            if (!matrix.exists(application)) {
                matrix.create(application);
            }
            matrix.create(new AuthorizedAppOn(application, platform));
        }
    }

    public static void setAgreement(Matrix matrix, ComputingEnvironment platform, OrderAgreement agreement) throws MQLException {
        // The attribute is set on the given object before update, and update throws MQLException
        // if the platform is not stored.
        platform.setAttribute("Agreement", agreement.getId());
        matrix.update(platform);
    }

    public static void createService(Matrix matrix, ComputingEnvironment platform, String type, String url, String synchroPath, String ticketPath,
            String version, String credentials, String authentication, String name, String licenses) throws MQLException {
        Service service = new Service(platform, type);
        // Service CEnv must hold the platform name for ServiceUtil to find the service later.
        service.setComputingEnvironment(platform);
        service.setAttribute("Service Name", name);
        service.setUrl(url);
        service.setAttribute("Service Synchro Path", synchroPath);
        service.setAttribute("Service Ticket Path", ticketPath);
        service.setAttribute("Service Version", version);
        service.setCredentials(credentials);
        service.setAttribute("Service Authentication", authentication);
        service.setAttribute("Service Licenses", licenses);
        matrix.create(service);
    }

    public static void updateService(Service service, String name, String url, String version, boolean vpc, boolean withVersion) {
        service.setAttribute("Service Name", name);
        // An empty url keeps the current one; the version changes only when withVersion is true,
        // while the name and VPC flag are always set.
        if (!url.isEmpty()) {
            service.setUrl(url);
        }
        if (withVersion) {
            service.setAttribute("Service Version", version);
        }
        service.setAttribute("Service VPC", String.valueOf(vpc));
    }

    public static void setOTT(Service service, Properties properties, String name) {
        // The property key is the lower-cased name plus .ott: for name Drive and drive.ott=x the
        // credentials become driveott:drive.ott:x.
        String key = name.toLowerCase() + ".ott";
        String ott = properties.getProperty(key, "");
        // Without a value the credentials are left unchanged.
        if (ott.isEmpty()) {
            return;
        }
        service.setCredentials(name.toLowerCase() + "ott:" + key + ":" + ott);
    }

    public static void createEMP(Matrix matrix, String tenant, MarketPlaceServiceConfig.EMPType type) throws MQLException {
        // EMP names join the tenant and the type value with an underscore; Environment Type EMP
        // makes isPlatform false, so platform queries skip it.
        ComputingEnvironment emp = new ComputingEnvironment(tenant + "_" + type.getValue());
        emp.setAttribute("Environment Type", ComputingEnvironment.EMP);
        emp.setAttribute("Parent Id", tenant);
        matrix.create(emp);
    }
}
