/*
 * Deletes one tenant, given as the single argument, within one read-write transaction. It first
 * removes all users from the tenant's licences. For a platform it then deletes each non-PowerBy
 * application with its product, and each service bound to the platform. Finally it deletes the
 * platform ticket, the environment object and its push object, then commits with a check. Failures
 * are reported by throwing, not by return code.
 */
import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.Application;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedAppOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Push;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.Ticket;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;
import com.dassault_systemes.i3dx.appsmodel.util.UserRoleUtil;
import com.dassault_systemes.i3dx.config.PowerByV5Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsDeleteTenant_mxJPO {

    private static final Logger logger = LoggerFactory.getLogger(MyAppsDeleteTenant_mxJPO.class);

    /**
     * mxMain resets this to false, so log writes to standard output only if that reset is changed.
     */
    private boolean verbose = false;

    private void log(String s) {
        if (this.verbose) {
            System.out.println(s);
        }
    }

    public int mxMain(Context context, String args[]) throws Exception {
        this.verbose = false;
        // Exactly one argument is accepted; zero or several throw.
        if (args.length != 1) {
            logger.error("Tenant ID is required");
            System.err.println("Tenant Id is required");
            throw new Exception("Tenant Id is required");
        }
        String tenantId = args[0];
        logger.debug("Delete tenant " + tenantId);
        log("Delete tenant " + tenantId);
        try {

            Matrix data = new Matrix(context);

            data.beginTransactionReadWrite();

            ComputingEnvironment platform = new ComputingEnvironment(tenantId);
            if (!data.exists(platform)) {
                logger.error("Tenant does not exist");
                System.err.println("Tenant does not exist");
                throw new Exception("Tenant does not exist");
            }

            Set<String> tenants = new HashSet<>();
            tenants.add(tenantId);

            // remove all users from the tenant's licenses

            for (License l : UserRoleUtil.getProductsForEnvironment(data, tenants).getLicenses()) {
                // Users are detached from every licence of the tenant before any object is
                // deleted.
                UserRoleUtil.removeAllUsersFromProduct(data, tenantId, l);
            }

            if (platform.isPlatform()) {
                // delete tiles
                List<AuthorizedAppOn> aaos = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(data, platform, null, null);
                // Applications that PowerByV5Config marks as PowerBy are kept; every other
                // application is deleted, along with its product of the same name when one exists.
                for (AuthorizedAppOn aao : aaos) {
                    final Application app = aao.getApplication();
                    if (!PowerByV5Config.isPowerBy(app.getName())) {
                        data.delete(app);
                        Product p = new Product(app.getName());
                        if (p.exists(data)) {
                            p.delete(data);
                        }
                    }
                }

                // delete services
                Set<String> serviceFields = new HashSet<>();
                // Only these service attributes are fetched, which is enough to match each service
                // to its environment and delete it.
                serviceFields.add("Service CEnv");
                serviceFields.add("Service Name");
                serviceFields.add("Service URL");
                serviceFields.add("Service Version");
                serviceFields.add("Service Credentials");
                Set<Service> services = ServiceUtil.fetchServices(data, tenants, serviceFields);
                for (Service service : services) {
                    // Only services whose computing environment equals the platform name are
                    // deleted.
                    if (service.getComputingEnvironment().equals(platform.getName())) {
                        data.delete(service);
                    }
                }
            }

            // delete ticket

            Ticket platformTicket = new Ticket(platform.getName(), Ticket.Type.PLATFORM);
            // Ticket and push objects are deleted only when they exist, so a tenant without them
            // still deletes cleanly.
            if (data.exists(platformTicket)) {

                data.delete(platformTicket);
            }

            // delete PBO
            data.delete(platform);

            // delete push
            Push p = new Push(platform.getName());
            if (data.exists(p)) {
                data.delete(p);
            }

            // commit transaction
            if (!data.commitWithCheck()) {
                logger.error("Impossible to delete the tenant");
                System.err.println("Impossible to delete the tenant");
                throw new Exception("Impossible to delete the tenant");
            }

        } catch (MatrixException | MQLException e) {
            // Only Matrix and MQL exceptions are logged here before being rethrown; the other
            // exceptions thrown above pass up without this extra logging.
            logger.error("ERROR: cannot delete a tenant");
            logger.error(e.getClass().getName() + " in MyAppsDeleteTenant: " + e.getMessage());
            System.err.println("ERROR: cannot delete a tenant");
            System.err.println(e.getClass().getName() + " in MyAppsDeleteTenant: " + e.getMessage());
            throw e;
        }
        logger.debug("Successfully deleted tenant " + tenantId);
        log("Successfully deleted tenant " + tenantId);

        return 0;
    }
}
