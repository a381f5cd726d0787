package com.zenlezo.appStore.util;

public class AppDownloadUtil {
    public final static int TEN = 10;
    public final static int FIF = 50;
    public final static int H = 100;
    public final static int FH = 500;
    public final static int T = 1000;
    public final static int TT = 10000;
    public final static int FT = 50000;
    public final static int LAKH = 100000;
    public final static int MIL = 1000000;
    public final static int FM = 5000000;
    public final static int TM = 10000000;

    /**
     * Turns a numeric count string into a bucket label. Thresholds are strict: 1000 gives "500+"
     * and 1001 gives "1K+".
     */
    public static String APP_SIZE(String length) {
        int Ilength = 0;
        // Null, non-numeric or out-of-int-range input leaves the value at 0, which returns "1+".
        try {
            Ilength = Integer.parseInt(length);
        } catch (Exception e) {
            e.getMessage();
        }
        if (Ilength > TM) return "10M+";
        if (Ilength > FM) return "5M+";
        if (Ilength > MIL) return "1M+";
        if (Ilength > LAKH) return "1L+";
        if (Ilength > FT) return "50K+";
        if (Ilength > TT) return "10K+";
        if (Ilength > T) return "1K+";
        if (Ilength > FH) return "500+";
        if (Ilength > H) return "100+";
        if (Ilength > FIF) return "50+";
        if (Ilength > TEN) return "10+";
        return "1+";

    }
}
