/*
 * Hands the service OTTs given on the command line to the platform's first manager. It parses an
 * order file and builds a map from service name to prefixed OTT strings. When the first order has
 * no user id, the map goes to the admin account stored under IFWELOOP_ADMIN, and only if the order
 * licences include IWA. When a user id is present, that user is auto-consumed as first manager
 * with packages chosen by getPackages. pcs records timing laps for parse, consumeOTT and done.
 */
import com.dassault_systemes.i3dx.appsmodel.AppsMngtConstants;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.CacheManager;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.util.PCS;
import com.dassault_systemes.i3dx.appsservices.FirstManagerServices;
import com.dassault_systemes.i3dx.appsservices.order.IOrderService;
import com.dassault_systemes.i3dx.appsservices.order.OrderServices;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsConsumeOTT_mxJPO {
    private IOrderService orderServices;
    private final Logger logger = LoggerFactory.getLogger(MyAppsConsumeOTT_mxJPO.class);
    private static final String IFWELOOP_ADMIN_ROLE = "IWA";

    /**
     * Timer for this run; its laps are logged together only at the end of a successful run.
     */
    private final PCS pcs = new PCS("jpo-consumeOTT");


    public int mxMain(Context context, String[] args) {
        int result = 0;
        pcs.lap("mxMain");
        String file = null;
        String spaceOtt = "";
        String swymOtt = "";
        String driveOtt = "";
        String commentOtt = "";
        String ebomOtt = "";
        int k = 0;
        // -f takes the order file path. Each OTT flag prefixes its value with a fixed tag, so -d
        // abc stores "driveott:driveott:abc". Unknown arguments are skipped.
        while (k < args.length) {
            switch (args[k++]) {
                case "-f":
                    if (k >= args.length) {
                        System.err.println("Parameter -f requires one argument");
                        return 1;
                    }
                    file = args[k++].trim();
                    break;
                case "-s":
                    spaceOtt = "ev6ott:spaceott:" + args[k++].trim();
                    break;
                case "-s2":
                    swymOtt = "swymott:swymott:" + args[k++].trim();
                    break;
                case "-d":
                    driveOtt = "driveott:driveott:" + args[k++].trim();
                    break;
                case "-c":
                    commentOtt = "commentott:commentott:" + args[k++].trim();
                    break;
                case "-e":
                    ebomOtt = "ebomott:ebomott:" + args[k++].trim();
                    break;
                default:
                    break;

            }
        }
        // The tenant id is the second underscore-separated part of the file path; for example,
        // "order_T42_x.xml" gives "T42".
        String tenant = file.split("_")[1];
        logger.debug("Consume OTT on tenant [{}]", tenant);
        try {
            this.orderServices = new OrderServices();
            if (!this.orderServices.domParse(new File(file))) {
                logger.error("Error: parsing error");
                // A parse failure exits the process with status 1.
                System.exit(1);
                return 1;
            }
            pcs.lap("parse");
            Map<String, String> ottMap = new HashMap<>();
            // An OTT flag whose value is the literal text null (in any case) is left out of the
            // map. A flag that was not passed keeps its empty string, which is still added.
            if (!"ev6ott:spaceott:null".equalsIgnoreCase(spaceOtt)) {
                ottMap.put(AppsMngtConstants.ServiceName.SPACE.name(), spaceOtt);
            }

            if (!"driveott:driveott:null".equalsIgnoreCase(driveOtt)) {
                ottMap.put(AppsMngtConstants.ServiceName.DRIVE.name(), driveOtt);
            }

            if (!"ebomott:ebomott:null".equalsIgnoreCase(ebomOtt)) {
                ottMap.put(AppsMngtConstants.ServiceName.EBOM.name(), ebomOtt);
            }

            if (!"commentott:commentott:null".equalsIgnoreCase(commentOtt)) {
                ottMap.put(AppsMngtConstants.ServiceName.COMMENT.name(), commentOtt);
            }

            if (!"swymott:swymott:null".equalsIgnoreCase(swymOtt)) {
                ottMap.put(AppsMngtConstants.ServiceName.SWYM.name(), swymOtt);
            }

            // This branch runs when there is no order or the first order lacks a user id; without
            // the IWA licence it does nothing and result stays 0.
            if (orderServices.getOrders().isEmpty() || (orderServices.getOrders().get(0).getUserid() == null || orderServices.getOrders().get(0).getUserid().isEmpty())) {

                if (orderServices.getLicenses().contains(IFWELOOP_ADMIN_ROLE)) {

                    Matrix data = new Matrix(context);
                    // The admin account comes from the cache manager entry IFWELOOP_ADMIN; if it
                    // is missing in the database, the run returns 1.
                    CacheManager ifweloopAdmin =  FactoryRepository.getInstance().getCacheManagerRepository(data).getCacheManager("IFWELOOP_ADMIN");
                    if (!data.existsAndFetch(ifweloopAdmin)) {
                        logger.error("ERROR: Ifweloop Admin not found in DB");
                        return 1;
                    }

                    result = FirstManagerServices.grantPlatform(ifweloopAdmin.getValue(), tenant, new HashSet<>(Arrays.asList(IFWELOOP_ADMIN_ROLE)), ottMap, 3, 3000);

                }

            } else {
                logger.debug("Consume OTT with adminID [{}]", orderServices.getOrders().get(0).getUserid());
                // Success maps to 0 and any other status to 1. The packages are derived from all
                // order licences by getPackages.
                result = FirstManagerServices.FIRST_MANAGER_STATUS.SUCCESS.equals(FirstManagerServices.autoConsumeFirstManager(orderServices.getOrders().get(0).getUserid(), tenant, ottMap, getPackages(orderServices.getLicenses()))) ? 0 : 1;
                Thread.sleep(5000);

            }
            pcs.lap("consumeOTT");
        } catch (Exception e) {
            logger.error("ERROR: parsing error {}", e.getMessage());
            return 1;
        }
        pcs.lap("done").log();
        // Only a result of exactly 1 is reported as failure; any other value returned by
        // grantPlatform counts as success.
        return result == 1 ? 1 : 0;
    }

    /**
     * Chooses the packages to grant, checking the cases in order. If the licences include WXD or
     * XFO, only the licences among IFW, CSV, XFO and WXD are kept; for example, {WXD, ABC, IFW}
     * gives {WXD, IFW}. Otherwise IWA alone is granted if present, then the full set if isEDU
     * matches, and otherwise just IFW.
     */
    private Set<String> getPackages(Set<String> licenses) {

        if (licenses.contains("WXD") || licenses.contains("XFO"))
            return licenses.stream().filter(this::autoGrantLicences).collect(Collectors.toSet());

        if (orderServices.getLicenses().contains(IFWELOOP_ADMIN_ROLE)) {
            return new HashSet<>(Arrays.asList(IFWELOOP_ADMIN_ROLE));
        }
        if (isEDU(licenses))
            return licenses;
        return new HashSet<>(Arrays.asList("IFW"));
    }

    private boolean autoGrantLicences(String l) {
        return new HashSet<>(Arrays.asList("IFW", "CSV", "XFO", "WXD")).contains(l);
    }

    private boolean isEDU(Set<String> licenses) {
        // True as soon as any licence is one of the listed codes; an empty set gives false.
        return licenses.stream().filter(l -> Arrays.asList("XFO", "IYW", "IXW", "IXI", "IYI", "IYR", "IWR").contains(l)).findFirst().isPresent();
    }
}
