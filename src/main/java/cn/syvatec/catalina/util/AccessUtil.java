/*
 * Static helpers that read a Catalina request's headers: one picks the client address and prefers
 * proxy headers over the socket address, the other labels the request ajax or normal.
 */
package cn.syvatec.catalina.util;

import org.apache.catalina.connector.Request;

public class AccessUtil {

    private static final String UNKNOWN = "unknown";

    public static String getCliectIp(Request request) {
        for (String header : new String[]{"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.trim().isEmpty() && !UNKNOWN.equalsIgnoreCase(ip.trim())) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    public static String getRequestType(Request request) {
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) ? "ajax" : "normal";
    }
}
