/*
 * Page security levels, plus one shared SiteSecurity instance as classifier.
 */
package app.browser;

public enum SecurityLevel {
    NONE,
    OUR_VERIFIED,
    OUR_REFUSED,
    OUR_UNKNOWN,
    LOCAL,
    WEB_SECURE,
    WEB_INSECURE;

    public static final SiteSecurity classifier = new SiteSecurity();
}
