/*
 * Kinds of ad that AdHelper.loadBanner can place; only banners exist.
 */
package app.ads;

public enum AdType {
    BANNER
}
