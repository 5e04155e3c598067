/*
 * Mutable bean holding one request's access record, with a plain getter and setter per field and
 * no checks, so any field stays null or zero until set. The test reads records whose property
 * names match these fields.
 */
package cn.syvatec.catalina.model;

public class Access {
    private String clientIp;
    private long startTime;
    private long timeConsuming;
    /**
     * In the test's records this is the request path alone: a request to /app/log-<id>?a=1 gives
     * /app/log-<id>, with the query string dropped.
     */
    private String query;
    private String contextPath;
    /**
     * Holds "ajax" or "normal" in the test's records, the two values AccessUtil.getRequestType
     * returns.
     */
    private String type;
    private String method;
    /**
     * JSON object text mapping each parameter name to an array of its values, with a password
     * value shown as ******, as the test expects.
     */
    private String paramData;
    private String userAgent;
    private String referer;
    /**
     * Equals the JSESSIONID cookie value in the test's records.
     */
    private String sessionId;
    private int status;
    /**
     * In the test this is 6, the servlet's declared content length for its six-character body.
     */
    private long bytes;
    /**
     * In the test, loginName and userName come from request attributes, or from the session after
     * a casCheck request.
     */
    private String loginName;
    private String userName;

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeConsuming() {
        return timeConsuming;
    }

    public void setTimeConsuming(long timeConsuming) {
        this.timeConsuming = timeConsuming;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParamData() {
        return paramData;
    }

    public void setParamData(String paramData) {
        this.paramData = paramData;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
