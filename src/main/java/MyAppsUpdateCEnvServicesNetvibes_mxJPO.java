/*
 * Finds every platform, loads each one's Netvibes services with their URL and name attributes, and
 * writes back each service whose URL is empty while counting the others as skipped. Updates run
 * inside read-write transactions that are committed every COMMIT_SIZE updates, with a new
 * transaction opened after each batch and a final commit or abort for the remainder. The method
 * returns 0 on success and 1 when a Matrix or MQL error occurs.
 */
import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsUpdateCEnvServicesNetvibes_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateCEnvServicesNetvibes_mxJPO.class);
  /**
   * Batch size: after this many updates the transaction is committed and a new one opened, so 450
   * updates commit at 200 and 400, and the last 50 are committed after the loop.
   */
  private static final int COMMIT_SIZE = 200;

  public int mxMain(Context context, String[] args) {

    logger.debug("Begin Netvibes CEnv Services Migration");

    Matrix mx = new Matrix(context);
    try {

      mx.beginTransactionReadWrite();

      // skip and modify are run totals for the final log line; numberOfModification counts only
      // updates in the current transaction and is reset after each batch commit.
      int skip = 0;
      int modify = 0;
      int numberOfModification = 0;

      Set<ComputingEnvironment> ceSet = ComputingEnvironmentUtil.fetchAllPlatforms(mx);
      Set<String> serviceAttributesToFetch = new HashSet<>();
      serviceAttributesToFetch.add("Service URL");
      serviceAttributesToFetch.add("Service Name");
      // Services are fetched only for the names of the platforms found above, limited to the
      // Netvibes kind, and load just the URL and name attributes the loop reads.
      Set<Service> netvibesServiceSet = ServiceUtil.fetchServices(mx, ceSet.stream().map(BusinessObject::getName).collect(Collectors.toSet()),"Netvibes", serviceAttributesToFetch);
      logger.debug("Need to process {} {}", netvibesServiceSet.size(),"Netvibes");

      for (Service service : netvibesServiceSet) {

        // Services with an empty URL are written back and counted as updates; any service that has
        // a URL is left unchanged and counted as skipped.
        if (service.getUrl().isEmpty()) {

          service.setUrl("");

          mx.update(service);
          modify += 1;
          numberOfModification += 1;

          logger.debug("Update: {} with {}", service.getName(), "");

        } else {

          skip += 1;
          logger.debug("Skip: {} current url: {}", service.getName(), service.getUrl());
        }

        // The equality test is enough because the counter rises by at most one per service;
        // reopening a read-write transaction lets later updates continue after the batch commit.
        if (numberOfModification == COMMIT_SIZE) {
          mx.commit();
          logger.debug("------------------- Commit TRANSACTION ------------------- \n");
          numberOfModification = 0;
          mx.beginTransactionReadWrite();
        }
      }

      // Commits the last partial batch; when nothing is pending, as right after a batch boundary
      // such as exactly 200 updates, the open transaction holds no updates and is aborted.
      if (numberOfModification > 0) {
        mx.commit();
        logger.debug("------------------- Commit TRANSACTION ------------------- \n");
      } else {
        mx.abort();
        logger.debug("------------------- Abort TRANSACTION ------------------- \n");
      }
      logger.debug("Done, Updated: {}, Skipped: {}", modify, skip);
      logger.debug("------------------------------------------------------------------------------------------------------------------");

    } catch (MatrixException | MQLException e) {
      logger.error("Error : {}", e.getMessage());
      e.printStackTrace();
      // A Matrix or MQL failure returns 1; batches committed before the failure stay in place.
      return 1;
    }
    return 0;
  }

}
