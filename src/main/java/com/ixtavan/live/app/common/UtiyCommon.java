package com.ixtavan.live.app.common;

public class UtiyCommon {

    /**
     * The value, or the fallback when there is none.
     */
    public static int getParseInt(Integer value, int fallback) {
        return value == null ? fallback : value;
    }
}
