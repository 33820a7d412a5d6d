/*
 * Appends the parameters, comma-joined, directly after the message text.
 */
package nl.veltetra.utls;

public class logUtil {
    public static String formatMsg(String msg, Object... params) {
        String lParams = "";
        for (Object p : params) {
            if (!lParams.isEmpty()) {
                lParams += ",";
            }

            lParams += (String.format("%1$s", p));
        }

        // Example: formatMsg("x=", 1, null) returns "x=1,null"; with no parameters, msg is
        // returned unchanged.
        return msg + lParams;
    }

}
