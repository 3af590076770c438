package net.obrino.plugins.jiraconnect;

public class Configuration {

    // Debug output and the debug SQL, on when the JVM runs with -Djiraconnect.debug=true
    public static boolean isDebug = Boolean.getBoolean("jiraconnect.debug");

    public static final boolean requireLicense = true;

    // Devices not accessed for this long (in milliseconds, 30 days) are deactivated
    public static long disableThreshold = 30L * 24 * 60 * 60 * 1000;

    // APNs: the PKCS#12 certificate of each app is <apnsCertificateFolder>/<appId>.p12
    public static String apnsCertificateFolder = System.getProperty("jiraconnect.apns.certificates", "apns");
    public static String apnsCertificatePassword = System.getProperty("jiraconnect.apns.password", "");
    public static boolean apnsProduction = Boolean.getBoolean("jiraconnect.apns.production");

    // GCM: the server API key and the retries of each message
    public static String gcmApiKey = System.getProperty("jiraconnect.gcm.key", "");
    public static int gcmRetries = 3;
}
