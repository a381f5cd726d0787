/*
 * Turns a raw download count string into a coarse label by checking thresholds from largest to
 * smallest and returning the first one that is exceeded.
 */
package com.zenlezo.appStore.util;

public class AppDownloadUtil {
    public final static int TEN = 10;
    public final static int FIFTY = 50;
    public final static int HUNDRED = 100;
    public final static int FIVE_HUNDRED = 500;
    public final static int THOUSAND = 1000;
    public final static int TEN_THOUSAND = 10000;
    public final static int FIFTY_THOUSAND = 50000;
    public final static int LAKH = 100000;
    public final static int MILLION = 1000000;
    public final static int FIVE_MILLION = 5000000;
    public final static int TEN_MILLION = 10000000;

    /**
     * Comparisons are strict, so a count equal to a threshold falls to the band below: 75000 gives
     * 50K+, 100000 also gives 50K+, and 10 gives 1+.
     */
    public static String countLabel(String count) {
        int downloads = 0;
        try {
            downloads = Integer.parseInt(count);
        } catch (Exception e) {
            // Null, unparseable or out-of-range input leaves downloads at 0, which yields 1+.
            e.getMessage();
        }
        if (downloads > TEN_MILLION) return "10M+";
        if (downloads > FIVE_MILLION) return "5M+";
        if (downloads > MILLION) return "1M+";
        if (downloads > LAKH) return "1L+";
        if (downloads > FIFTY_THOUSAND) return "50K+";
        if (downloads > TEN_THOUSAND) return "10K+";
        if (downloads > THOUSAND) return "1K+";
        if (downloads > FIVE_HUNDRED) return "500+";
        if (downloads > HUNDRED) return "100+";
        if (downloads > FIFTY) return "50+";
        if (downloads > TEN) return "10+";
        return "1+";

    }
}
