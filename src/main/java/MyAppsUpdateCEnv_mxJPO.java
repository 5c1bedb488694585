/*
 * Reads an input file line by line, splits each line on semicolons into platform, service name and
 * URL, and applies it to that platform's service inside one read-write transaction. Existing
 * services are fetched and updated; missing ones are created only when a URL is present, and lines
 * for platforms that do not exist are ignored. After the last line the cache is expired, the file
 * closed and the transaction committed. Any Matrix, MQL or I/O error prints the stack trace and
 * exits the JVM with status 1.
 */
import com.dassault_systemes.i3dx.appsmodel.cache.Cache;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.util.EnvPropertyUtil;
import com.dassault_systemes.i3dx.appsservices.AddTenantServices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates or creates platform services from a file of "platform;service;url" lines.
 */
public class MyAppsUpdateCEnv_mxJPO {

  private static final Logger logger = LoggerFactory.getLogger(MyAppsUpdateCEnv_mxJPO.class);

  /**
   * The reader opened below is closed by an explicit call after the loop rather than by
   * try-with-resources.
   */
  @SuppressWarnings("resource")
  public int mxMain(Context context, String[] args) {

    // Exactly one argument, the input file path, is accepted; any other count returns 1 without
    // opening a transaction.
    if(args.length == 1) {
      String input = args[0];

      logger.debug("Begin Migration");

      Matrix matrix = new Matrix(context);

      try {
        // A single read-write transaction covers the whole file and is committed only after every
        // line is handled.
        matrix.beginTransactionReadWrite();

        FileInputStream fstream = new FileInputStream(input);
        InputStreamReader in = new InputStreamReader(fstream);
        BufferedReader file = new BufferedReader(in);

        String line = null;

        logger.debug("reading file path : {}",input);

        while ((line = file.readLine()) != null) {
          // String.split drops trailing empty fields, so a line like P;S; yields two fields and is
          // skipped here, as is any line with more than three fields.
          if(line.split(";").length!=3) {
            logger.debug("skip line : doe not contain 3 elements");
          }else {
            ComputingEnvironment ce = new ComputingEnvironment(line.split(";")[0]);
            String serviceUrl = line.split(";")[2];
            String serviceName = line.split(";")[1];

            // Lines naming a platform that does not exist are passed over without a log entry.
            if(matrix.exists(ce)) {
              // The service is identified by its platform and by a type derived from the service
              // name.
              Service s = new Service(ce,AddTenantServices.serviceType(serviceName));

              logger.debug("check the inputs || ce : {} || service : {} || url : {}",ce.getName(),s.getName(),serviceUrl);
              // When the service exists its stored values are loaded before updateService
              // overwrites them; otherwise it is only created when a URL was given.
              if(matrix.existsAndFetch(s)) {
                logger.debug("service [{}] exists and will be updated with latest configuration",s.getName());

              }else {
                if(!serviceUrl.isEmpty()) {
                  s.setComputingEnvironment(ce);
                }else{
                  logger.warn("{} don't exists and URL is NULL => skip creation", s.getName());
                  continue;
                }
              }
              // The version argument is null here and the VPC flag comes from the environment;
              // create is then called for both fetched and newly built services.
              AddTenantServices.updateService(s, serviceName, serviceUrl, null, EnvPropertyUtil.isVPC(matrix),false); 
              matrix.create(s);
            }
          }
        }
        // The cache is expired before the file is closed and the transaction committed.
        Cache.spread.expire(matrix);
        file.close();
        matrix.commit();

      } catch (MatrixException | IOException | MQLException e) {
        e.printStackTrace();
        // System.exit stops the JVM with status 1, so the return after it is never reached.
        System.exit(1);
        return 1;
      }
      return 0;
    } 
    else return 1;
  }
}
