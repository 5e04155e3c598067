/*
 * Starts an embedded Tomcat with the valve on its host pipeline and two contexts, /app and /cas,
 * each served by one servlet that answers "served". A consumer pushes records into a shared queue
 * for the tests to check. Each test sends HTTP GETs whose URIs carry a random UUID, so record()
 * can pick out that test's own record from a queue that all the tests share.
 */
package cn.syvatec.catalina.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The broker test runs first, so that it opens the valve's first sending channel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AmqpAccessLogValveTest {

    /**
     * Tests poll this queue and drop records that lack their token, so records left over from
     * earlier tests are thrown away.
     */
    private static final BlockingQueue<String> RECORDS = new LinkedBlockingQueue<>();
    private static final AmqpAccessLogValve VALVE = new AmqpAccessLogValve();
    /**
     * The connector's real port, read after start, because Tomcat was given port 0 to choose a
     * free one.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        VALVE.setHost("localhost");
        VALVE.setPort(0);
        VALVE.setUsername("guest");
        VALVE.setPassword("guest");
        try {
            // With port 0 the test expects receiveAmqp to throw IllegalStateException; reaching
            // fail means it did not throw.
            AmqpAccessLogValve.receiveAmqp(RECORDS::add);
            fail("consuming without a broker");
        } catch (IllegalStateException expected) {
        }
        // Switches to 5672, the standard AMQP port, before subscribing for real.
        VALVE.setPort(5672);
        AmqpAccessLogValve.receiveAmqp(RECORDS::add);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        for (String path : new String[]{"/app", "/cas"}) {
            Context context = tomcat.addContext(path, null);
            Tomcat.addServlet(context, "servlet", new Servlet());
            context.addServletMappingDecoded("/*", "servlet");
        }
        tomcat.getHost().getPipeline().addValve(VALVE);
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @Test
    public void brokerOnAWrongPortLosesTheRecordButServesTheRequest() throws Exception {
        // Binding port 0 and then closing the socket gives a port that is likely unused, so
        // sending to it should fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            VALVE.setPort(socket.getLocalPort());
        }
        String uri = "/app/lost-" + UUID.randomUUID();
        get(uri);
        // Waits three seconds to show that no record with this URI arrives, even though get
        // already asserted the response was served.
        assertNull(record(uri, 3000));
        // After the port is restored, a fresh request must be published within ten seconds.
        VALVE.setPort(5672);
        uri = "/app/found-" + UUID.randomUUID();
        get(uri);
        assertEquals(uri, record(uri, 10000).getString("query"));
    }

    @Test
    public void casLoginCarriesTheRequestAttributes() throws Exception {
        String user = UUID.randomUUID().toString();
        get("/cas/login?as=" + user);
        // The servlet stores "Name <uuid>" as userName, so this token finds the record; loginName
        // must equal the as parameter.
        JSONObject record = record("Name " + user, 10000);
        assertEquals("/cas/login", record.getString("query"));
        assertEquals(user, record.getString("loginName"));
    }

    @Test
    public void publishesOneRecordARequest() throws Exception {
        String uri = "/app/log-" + UUID.randomUUID();
        get(uri + "?a=1&b=x&b=y&password=secret", "User-Agent", "agent", "Referer", "http://referer/",
                "X-Forwarded-For", "203.0.113.7, 10.0.0.1", "X-Requested-With", "XMLHttpRequest");
        // The query field excludes the query string, while paramData holds the parameters with
        // password masked; the first forwarded address becomes clientIp.
        JSONObject record = record(uri, 10000);
        assertEquals(uri, record.getString("query"));
        assertEquals("/app", record.getString("contextPath"));
        assertEquals("GET", record.getString("method"));
        assertEquals(JSON.parse("{a:['1'],b:['x','y'],password:['******']}"), JSON.parse(record.getString("paramData")));
        assertEquals(200, record.getIntValue("status"));
        assertEquals(6, record.getLongValue("bytes"));
        assertEquals("203.0.113.7", record.getString("clientIp"));
        assertEquals("ajax", record.getString("type"));
        assertEquals("agent", record.getString("userAgent"));
        assertEquals("http://referer/", record.getString("referer"));

        uri = "/app/plain-" + UUID.randomUUID();
        get(uri);
        record = record(uri, 10000);
        // With no proxy headers sent, clientIp falls back to the loopback remote address.
        assertEquals("127.0.0.1", record.getString("clientIp"));
        assertEquals("normal", record.getString("type"));
    }

    @Test
    public void remembersTheCasCheckUserForItsSession() throws Exception {
        String user = UUID.randomUUID().toString();
        // The casCheck path makes the servlet open a session; the cookie is cut down to its
        // name=value pair before the first semicolon.
        String cookie = get("/app/casCheck?loginName=" + user + "&userName=Name").getHeaderField("Set-Cookie").split(";")[0];
        JSONObject record = record(user, 10000);
        assertEquals(cookie, "JSESSIONID=" + record.getString("sessionId"));
        assertEquals(user, record.getString("loginName"));

        String uri = "/app/later-" + UUID.randomUUID();
        get(uri, "Cookie", cookie);
        // A later request carrying only the session cookie must still carry both names, recalled
        // through the session.
        record = record(uri, 10000);
        assertEquals(user, record.getString("loginName"));
        assertEquals("Name", record.getString("userName"));
    }

    /** Headers: names and values in turn. */
    private static HttpURLConnection get(String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Steps by two, since headers[i] is a name and headers[i+1] its value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Reading the body completes the request and checks that the servlet answered.
        assertEquals("served", new Scanner(connection.getInputStream(), "UTF-8").next());
        return connection;
    }

    /** The first record holding the token, or null. */
    private static JSONObject record(String token, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each poll waits only for the time left, so the whole search is bounded by millis; a poll
        // that times out returns null and ends the loop.
        for (String json; (json = RECORDS.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (json.contains(token)) {
                return JSON.parseObject(json);
            }
        }
        return null;
    }

    private static class Servlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (request.getRequestURI().contains("casCheck")) {
                // Creating a session makes Tomcat send the JSESSIONID cookie that the session test
                // reads.
                request.getSession(true);
            }
            if (request.getParameter("as") != null) {
                request.setAttribute("loginName", request.getParameter("as"));
                request.setAttribute("userName", "Name " + request.getParameter("as"));
            }
            response.setContentLength(6);
            response.getWriter().write("served");
        }
    }
}
