package com.velvatra.core.util;

public class StackTraceUtils {

    /**
     * One frame per line, as a printed stack trace shows them ("at a.b.C.m(C.java:12)"). A null
     * or empty trace gives "".
     */
    public static String format(StackTraceElement[] stackTrace) {
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackTrace.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append("at ").append(stackTrace[i]);
        }
        return sb.toString();
    }
}
