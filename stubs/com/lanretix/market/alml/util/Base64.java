// Stand-in for au Market's library Base64: hands on to Android's own.
package com.lanretix.market.alml.util;

public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
