/*
 * Shared constants: a log tag, the API base URL from a system property, and a camera request code.
 */
package id.go.garledor.simas;

public class Const {

    public static final String TAG = "SIMAS_APP";
    public static final String HOST = System.getProperty("simas.host", "https://203.0.113.10/simas/api/");

    public static final int CAMERA_PERMISSION_REQUEST = 100;
}
