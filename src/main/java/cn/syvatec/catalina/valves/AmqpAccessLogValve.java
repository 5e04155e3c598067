/*
 * Records each request Tomcat serves as a JSON access entry and publishes it to a RabbitMQ queue,
 * from which receiveAmqp passes the entries on to an AccessService. The container calls log after
 * a request finishes. Log builds an Access from the request and response, adds login details,
 * serializes it with fastjson and hands it to sendAmqp. Login details come from CAS requests: on a
 * casCheck request, the session id from the response is mapped to its user in a static cache,
 * which later requests on that session read. Connection settings, both channels and the user cache
 * are static, so every instance of the valve shares them.
 */
package cn.syvatec.catalina.valves;

import cn.syvatec.catalina.model.Access;
import cn.syvatec.catalina.model.User;
import cn.syvatec.catalina.service.AccessService;
import cn.syvatec.catalina.util.AccessUtil;
import cn.syvatec.catalina.util.CacheMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.catalina.AccessLog;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class AmqpAccessLogValve extends ValveBase implements AccessLog {

    /**
     * The setters change these shared values, but initAmqp reads them only when it opens a
     * channel, so a change reaches an open channel only after that channel is reset.
     */
    private static String host = "localhost";
    private static String username = "guest";
    private static String password = "guest";
    private static int port = 5672;
    /**
     * Passed to the broker as x-message-ttl, so a message left unconsumed for 30000 ms (30
     * seconds) is dropped.
     */
    private static final long MESSAGE_TTL = 30 * 1000;
    private static final String QUEUE_NAME = "tomcat.access.log.queue";
    /**
     * Each channel is created lazily on first use. sendChannel is set back to null after a failed
     * publish or on stop, so the next send reconnects.
     */
    private static Channel sendChannel;
    private static Channel receiveChannel;

    /**
     * Maps a session id to the user who logged in on it. It is filled on casCheck requests and
     * read by later requests of the same session.
     */
    private static final CacheMap<String, User> USER_CACHE_MAP = new CacheMap<>();

    private static final String CAS_LOGIN = "/cas/login";
    private static final String CAS_CHECK = "casCheck";
    private static final String JSESSIONID = "JSESSIONID";

    /**
     * Each call opens a new connection, and the recovery flags make the client reconnect and
     * redeclare the queue after a network failure. The queue is non-durable, non-exclusive and not
     * auto-deleted, and declaring it again with the same arguments succeeds.
     */
    private static Channel initAmqp() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();

        factory.setAutomaticRecoveryEnabled(true);
        factory.setTopologyRecoveryEnabled(true);
        factory.setHost(host);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setPort(port);
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();

        Map<String, Object> arguments = new HashMap<>(2);
        arguments.put("x-message-ttl", MESSAGE_TTL);
        channel.queueDeclare(QUEUE_NAME, false, false, false, arguments);
        return channel;
    }

    /**
     * Synchronized on the class, like the cleanup in stopInternal, so only one thread at a time
     * opens or uses the channel. A failure is printed and the channel dropped, so the next message
     * opens a fresh connection, while the failed message is not resent.
     */
    private static synchronized void sendAmqp(String message) {
        try {
            if (null == sendChannel) {
                sendChannel = initAmqp();
            }
            sendChannel.basicPublish("", QUEUE_NAME, null, message.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            sendChannel = null;
        }
    }

    /**
     * Consumes with automatic acknowledgement, so each message counts as delivered once it is
     * handed over, even if saveAccess throws or accessService is null. Setup failures surface as
     * IllegalStateException.
     */
    public static void receiveAmqp(final AccessService accessService) {
        try {
            if (null == receiveChannel) {
                receiveChannel = initAmqp();
            }
            Consumer consumer = new DefaultConsumer(receiveChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                                           AMQP.BasicProperties properties, byte[] body) throws IOException {
                    if (accessService != null) {
                        accessService.saveAccess(new String(body, "UTF-8"));
                    }
                }
            };
            receiveChannel.basicConsume(QUEUE_NAME, true, consumer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected boolean requestAttributesEnabled = false;

    @Override
    public void log(Request request, Response response, long time) {
        // Skips logging while the valve is not available and for requests whose URI is null or
        // empty.
        if (!getState().isAvailable() || request.getRequestURI() == null
                || "".equals(request.getRequestURI())) {
            return;
        }
        try {
            Access access = new Access();
            access.setClientIp(AccessUtil.getCliectIp(request));
            // The start time is rebuilt by subtracting the elapsed time passed in by the container
            // from the current clock.
            access.setStartTime(System.currentTimeMillis() - time);
            access.setTimeConsuming(time);
            access.setQuery(request.getRequestURI());
            access.setContextPath(request.getContextPath());
            access.setType(AccessUtil.getRequestType(request));
            access.setMethod(request.getMethod());
            // Parameter values stay String arrays, and any parameter whose name contains
            // "password" in any case, such as userPassword, gets a single masked value instead.
            // WriteMapNullValue keeps parameters with null values in the output.
            String paramData = JSON.toJSONString(request.getParameterMap(),
                    (ValueFilter) (map, name, value) -> name.toLowerCase().contains("password") ? new String[]{"******"} : value,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
            access.setParamData(paramData);
            access.setUserAgent(request.getHeader("user-agent"));
            access.setReferer(request.getHeader("referer"));
            access.setSessionId(request.getRequestedSessionId());
            access.setStatus(response.getStatus());
            access.setBytes(response.getBytesWritten(true));
            if (access.getQuery() != null) {
                // The CAS login page supplies the user through request attributes, while a
                // casCheck request supplies it as parameters.
                if (access.getQuery().equals(CAS_LOGIN)) {
                    Object loginName = request.getAttribute("loginName");
                    if (loginName != null) {
                        access.setLoginName(loginName.toString());
                    }
                    Object userName = request.getAttribute("userName");
                    if (userName != null) {
                        access.setUserName(userName.toString());
                    }
                } else if (access.getQuery().contains(CAS_CHECK)) {
                    // take the new session id from the Set-Cookie header and remember the user for it
                    String setCookie = response.getHeader("Set-Cookie");
                    if (setCookie != null && setCookie.contains(JSESSIONID)) {
                        // Splits the header on semicolons and takes the JSESSIONID part, skipping
                        // the name and its equals sign, so "JSESSIONID=AB12; Path=/" gives "AB12".
                        for (String cookie : setCookie.split(";")) {
                            if (cookie.startsWith(JSESSIONID)) {
                                access.setSessionId(cookie.substring(JSESSIONID.length() + 1));
                                break;
                            }
                        }
                    }
                    access.setLoginName(request.getParameter("loginName"));
                    access.setUserName(request.getParameter("userName"));
                    // The user is stored only when both a session id and a login name are known,
                    // and a null userName is stored as it is.
                    if (access.getSessionId() != null && access.getLoginName() != null) {
                        USER_CACHE_MAP.put(access.getSessionId(), new User(access.getLoginName(), access.getUserName()));
                    }
                }
            }
            // Any other request, or a login request without the attributes, falls back to the user
            // cached for its session id.
            if (access.getSessionId() != null && access.getLoginName() == null) {
                User user = USER_CACHE_MAP.get(access.getSessionId());
                if (user != null) {
                    access.setLoginName(user.getLoginName());
                    access.setUserName(user.getUserName());
                }
            }
            // Failures while building the record are caught below and printed, so the request
            // itself is unaffected.
            sendAmqp(JSON.toJSONString(access));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
        this.requestAttributesEnabled = requestAttributesEnabled;
    }

    @Override
    public boolean getRequestAttributesEnabled() {
        return requestAttributesEnabled;
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Only passes the request on, because the container reports the finished request through
        // log separately.
        getNext().invoke(request, response);
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        super.stopInternal();
        // Takes the same class lock as sendAmqp so the connection is not aborted in the middle of
        // a publish, and abort closes the connection together with its channels.
        synchronized (AmqpAccessLogValve.class) {
            if (sendChannel != null) {
                sendChannel.getConnection().abort();
                sendChannel = null;
            }
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * These instance setters, used when the valve is configured, write the shared static fields,
     * so the last valve configured decides the settings for all of them.
     */
    public void setHost(String host) {
        AmqpAccessLogValve.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        AmqpAccessLogValve.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        AmqpAccessLogValve.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        AmqpAccessLogValve.port = port;
    }
}
