/*
 * Holds the option enums whose NONE values DevApi uses as field defaults.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi;

public class DevApiEnum {

    public enum TYPE_SIGNTPK {
        NONE, SINGLE, DOUBLE
    }

    public enum TYPE_PREPROCESS_CARDINFO {
        NONE, BBPOS64, BBPOS64MAC
    }

}
