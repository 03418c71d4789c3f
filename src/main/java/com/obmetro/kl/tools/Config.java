package com.obmetro.kl.tools;

/**
 * App-wide settings. Every field is a mutable static: the start screens replace url, fill in the
 * device ids, and MainActivity swaps Node for its decrypted text.
 */
public class Config {

    /**
     * API base address; the system property kl.url overrides the built-in one.
     */
    public static String url = System.getProperty("kl.url", "https://api.service.example");
    /**
     * Address-discovery endpoint, used when the API base cannot be reached.
     */
    public static String searchUrl = System.getProperty("kl.searchUrl", "https://search.service.example");

    public static String version = "1.0";
    public static int version_int = 1;

    public static String device_num = "";
    public static String UID = "";
    public static String SSID = "";
    public static String mac = "";
    public static String OAID = "";

    public static boolean Needmac = true;
    public static boolean isVivo = false;
    public static boolean googlePlay = false;

    /**
     * "1" only after a tourist login reports a new account; never null.
     */
    public static String is_new = "0";
    public static long ts = 0;

    /**
     * Built-in node data (timestamp, countrys, nodes), AES encrypted with key and Base64 encoded.
     * The seed is an empty catalogue with timestamp 0, so the server sends the full list.
     */
    public static String Node = "Mh6cFMM7v76s/XL7dQliimJKVFA+uFwk33cCDE4osDLpdScphmTug3hK0yVFXZ9b";
    public static String key = "kLnOdE2seedK3y16";

    public static String AppList = "";
}
