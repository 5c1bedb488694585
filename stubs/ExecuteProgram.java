import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;

/**
 * Stand-in for the ENOVIA kernel's "execute program NAME args...": opens a context, runs NAME_mxJPO.mxMain
 * and exits with what it returns.
 */
public class ExecuteProgram {

    public static void main(String[] args) throws Throwable {
        Context context = new Context();
        Object jpo = Class.forName(args[0] + "_mxJPO").getDeclaredConstructor().newInstance();
        try {
            Object result = jpo.getClass().getMethod("mxMain", Context.class, String[].class)
                    .invoke(jpo, context, Arrays.copyOfRange(args, 1, args.length));
            System.exit((Integer) result);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
