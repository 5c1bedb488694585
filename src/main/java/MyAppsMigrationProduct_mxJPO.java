/*
 * Moves casual-hour product entries held on persons into granted products. It streams an MQL
 * listing of every person with the selected onlineinstance casualhour product values and reads it
 * line by line. For each entry whose tenant exists and whose person is found there, it grants the
 * product unless that user role already exists. It then removes every entry with all three fields
 * non-empty, granted or not. The work runs in one read-write transaction, committed at the end,
 * and the JVM exits with 0, or with 1 on any exception.
 */
import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Person;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.UserRole;
import com.dassault_systemes.i3dx.appsservices.PersonServices;
import com.dassault_systemes.i3dx.appsservices.ProductServices;
import com.dassault_systemes.i3dx.appsservices.dsls.PackagingServices;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsMigrationProduct_mxJPO {
	
	
	private static final Logger logger = LoggerFactory.getLogger(MyAppsMigrationProduct_mxJPO.class);
	
	public int mxMain(Context context, String[] args) {
		logger.debug("Begin Migration");
		final Matrix matrix = new Matrix( context);
		try {
			matrix.beginTransactionReadWrite();
			final PackagingServices packageServices = new PackagingServices();
			// The prerequisite map is read once and reused to hydrate every license below.
			final Map<Product, Product> prerequisite = packageServices.prerequisite();
			
			
			final MQLFactory factory = new MQLFactory();
			final MQLStatement statement = factory.list().person().pattern("*")
					.select( factory.select().add("onlineinstance.casualhour.product")).build();
			try (final Reader reader = MQLCommand.executeStreamed( matrix.getContext(), statement)){
				BufferedReader buffer = new BufferedReader( reader);
				String line = buffer.readLine();
				while( line != null) {
					// A line containing person starts a block, and the lines up to the next such
					// line belong to that user.
					if( line.contains("person")) {
						// Strips the person keyword and surrounding blanks, so a line "  person
						// jdoe  " yields jdoe.
						final String user = line.replaceAll("^\\s*person\\s*(.+[^\\s])\\s*$","$1");
						line = buffer.readLine();

							while( line != null &&  !line.contains("person") ) {
								// Joins tenant, casual-hour value and product with colons, e.g.
								// onlineinstance[T1].casualhour[8].product = ABC becomes T1:8:ABC,
								// giving tenant T1, casualhour 8 and product ABC.
								final String[] result = line.replaceAll("^\\s*onlineinstance\\[([^\\]]+)\\]\\.casualhour\\[([^\\]]+)\\].*=\\s*(.+[^\\s])\\s*$","$1:$2:$3").split(":");
								final String tenant = result[0];
								final String casualhour = result[1];
								final String product = result[2];
								logger.debug( "tenant : {}, product : {}, casualhour : {}", tenant, product, casualhour);
								if (  !tenant.isEmpty() && !casualhour.isEmpty() && !product.isEmpty()) {
									ComputingEnvironment computingEnvironment = new ComputingEnvironment(tenant);
									// The casual-hour value must parse as an integer, otherwise
									// parseInt throws and the catch below exits with 1.
									final License license = new License(product, Integer.parseInt(casualhour));
									if( matrix.exists(computingEnvironment)) {


										final Person person = PersonServices.fetchByLoginAndByPlatform(matrix, user, computingEnvironment);
										if( person != null) {
											UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository( matrix).getUserRole(product, person.getName(), tenant);
											// The product is granted only when the user role is
											// absent, so an existing grant is not made again.
											if ( !FactoryRepository.getInstance().getUserRoleRepository( matrix).exists(userRole)) {
												license.hydrate(prerequisite);
												ProductServices.grantProduct(matrix, person, tenant, license);
											}
											
										}


									}else {
										logger.debug("Tenant {} does not exist -> Remove product {}", tenant, license.getTrigram());
									}
									// Runs for both existing and missing tenants, so every
									// processed casual-hour entry is cleared from the person.
									ProductUtil.removeProduct(matrix, user, tenant, license);
								}
								line = buffer.readLine();
							}
						} else {
							line = buffer.readLine();
						}
				}
				
				buffer.close();
				matrix.commit();
				// Exits the JVM after the commit, so this path never reaches the return below.
				System.exit( 0);
			}
		} catch (Exception e) { 
			e.printStackTrace();
			System.exit( 1);
			return 1;
		} finally {
			logger.debug("end Migration");
		}
		return 0;
		
	}
}
