/*
 * Holds the application's fixed identity values, the runtime operating-system flags and the
 * location of the local info file. That location depends on isDevEvn, which compares APP_NAME with
 * placeholder text.
 */
package br.com.ixvarix.printerproxy;

import java.nio.file.Path;
import java.nio.file.Paths;

public class GppConstants {
    public static final int[] AGENT_PORT_RANGE = { 64300, 64399 };

    public static final String APP_NAME = "GTI Printer Proxy";
    public static final String APP_COPYRIGHT = "Copyright (c) 2023 Example Vendor";
    public static final String APP_SITE = "http://printer-vendor.example";
    public static final String APP_BUILD_DATE = "2023-07-04 13:20:54+0000";
    public static final String APP_KEY = "APP_KEY_PLACEHOLDER";
    public static final String APP_CODIGO = "GTI_PRINTER_PROXY";
    public static final String APP_VERSION = "3.3.0";

    public static final String OS = System.getProperty("os.name");
    /**
     * A substring match on os.name; the XP flag needs both "Windows" and "XP" in that name.
     */
    public static final boolean IS_WINDOWS = OS.indexOf("Windows") != -1;
    public static final boolean IS_WINDOWS_XP = IS_WINDOWS && OS.indexOf("XP") != -1;

    /**
     * APP_NAME is a compile-time constant, so isDevEvn can be called here during static
     * initialization. With the current name it returns false, which gives
     * C:\WINDOWS\vb360-gpp\whoami.dat and /opt/vb360-gpp/whoami.dat.
     */
    public static final Path INFO_PATH_WIN = Paths.get(!isDevEvn() ? "C:\\WINDOWS" : "C:\\", "vb360-gpp", "whoami.dat");
    public static final Path INFO_PATH_LINUX = Paths.get(!isDevEvn() ? "/opt" : System.getProperty("user.home"), "vb360-gpp", "whoami.dat");

    public static boolean isDevEvn() {
        return APP_NAME.equals("@app" + "_name@");
    }

    public static boolean isProdEvn() {
        // With version "3.3.0" and a real name, all three tests pass and this returns true.
        return !APP_NAME.equals("@app_name@") && !APP_VERSION.equals("@app_version@") && !APP_VERSION.endsWith("SNAPSHOT");
    }
}
