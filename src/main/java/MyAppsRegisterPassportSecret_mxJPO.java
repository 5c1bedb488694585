import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.FeatureRepository;
import com.dassault_systemes.i3dx.appsservices.DSPassportServicesREST;

import matrix.db.Context;

public class MyAppsRegisterPassportSecret_mxJPO {
	
	public int mxMain(Context context, String[] args) throws Exception {
		
		// Parse command line arguments
		String key = "";
		// Both default to empty, so an option that is not given is caught by the isEmpty check
		// below.
		String secret = "";
		int curArg = 0;
		// Only used when -c or -s is missing. With both given, -r has no effect.
		boolean remove_key = false;
		
		// Extract parameters
		while (curArg < args.length) {
			switch (args[curArg++]) {
			case "-c":
				key = args[curArg++].trim();
				break;
			case "-s":
				secret = args[curArg++].trim();
				break;
			case "-r":
				remove_key = true;
				break;
			default:
				// Ignore
				break;
			}
		}
			
		// Check that mandatory parameters are provided
		if (key.isEmpty() || secret.isEmpty()) {
			
			// Check if flag 'r' was given to remove the key on attributes
			if (remove_key) {
				
				// Remove existing key
				Matrix matrix = new Matrix();
					
				// Authenticate as DB Admin
				matrix.authenticateAsDBAdmin();
				
				// Get the feature repository
				FeatureRepository feature_repo = FactoryRepository.getInstance().getFeatureRepository(matrix);
				feature_repo.removePassportSecretKey();
					
				// Shutdown connection to ddb
				matrix.getContext().shutdown();
			}
			// Any run without both -c and -s returns 1, including one that removed the key.
			return 1;
		}
		
		// Encrypt SECRET key with CLIENT ID
        Matrix matrix = new Matrix();
        try {
            matrix.authenticateAsDBAdmin();

            FeatureRepository feature_repo = FactoryRepository
            		.getInstance()
            		.getFeatureRepository(matrix);
            DSPassportServicesREST passportServices = new DSPassportServicesREST(matrix);
            StringBuilder encrypted = passportServices.encryptPassportSecretKey( key, secret);
            // An empty encryption result stores nothing, yet the method still returns 0.
            if( !encrypted.toString().isEmpty()) {
                feature_repo.savePassportSecretKey( encrypted.toString());
            }
            return 0;
        }
        catch( Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs on both the success and failure paths, after the return value is fixed.
            matrix.getContext().shutdown();
        }
		return 1;
	}
}
