/*
 * Enumeration of three probe modes, with ordinals 0 to 2 in declaration order.
 */
package app.browser;

public enum ProbeMode {
   NONE,
   RECHECK,
   COVER;
}
