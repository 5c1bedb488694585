/**
 * Runs MyAppsRegisterPassportSecret_mxJPO.mxMain with the command-line arguments and a null
 * Context, discarding its result.
 */
public class RegisterPassportSecret {

  public static void main(String[] args) throws Exception {
    MyAppsRegisterPassportSecret_mxJPO jpo = new MyAppsRegisterPassportSecret_mxJPO();
    jpo.mxMain(null, args);
  }

}
