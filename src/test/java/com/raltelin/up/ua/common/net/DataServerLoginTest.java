package com.raltelin.up.ua.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.j2.J2meDomBuilder;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.up.ua.proxy.common.DispatcherResponseParser;
import com.raltelin.util.StreamUtil;
import com.raltelin.util.crypto.ClientSecureConnection;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.version.Version;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.data.DataServer;

/**
 * The client's connection classes against the stand-in data server: dispatcher lookup, the secure
 * handshake, and a syncup answered with the menu; a wrong password is refused.
 */
public class DataServerLoginTest {

    private static DataServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test, since login takes the dispatcher address from the running
        // server's name rather than from fixed settings.
        server = DataServer.start(0, 0, null);
    }

    @AfterClass
    public static void stopServer() {
        // Runs after the last test, even when a test failed, so the server does not outlive the
        // class.
        server.stop();
    }

    @Test
    public void logsInAndSyncsTheMenu() throws Exception {
        Connection c = login("demo", "demo123");
        // The result's own text is the failure message, so a refused handshake shows its reason.
        assertTrue(c.result.toString(), c.result.authenticated());

        // Request id 11 is the number checked again in requestFulfilled below, which ties the
        // answer to this request.
        Document doc = c.exchange(new LwElement("syncup"), 11);
        int menu = find(doc, "menu");
        List<String> taskIds = new ArrayList<String>();
        // The menu's children are submenus and their children are items carrying task ids; they
        // are collected in document order, so the expected list checks both which tasks appear and
        // their order.
        for (int submenu : doc.getElementChildren(menu)) {
            for (int item : doc.getElementChildren(submenu)) {
                taskIds.add(doc.getAttributeValue(item, UpsUaXmlNamespace.INDEX_ATTR_ITEM_TASK_ID));
            }
        }
        assertEquals("[orders, search, entry, office, chart, report-priority, report-large]", taskIds.toString());
        int fulfilled = find(doc, "requestFulfilled");
        // A success echoes the request id and carries no error message attribute.
        assertEquals("11", doc.getAttributeValue(fulfilled, UpsUaXmlNamespace.IA_REQUEST_FULFILLED_REQUEST_ID));
        assertNull(doc.getAttributeValue(fulfilled, UpsUaXmlNamespace.IA_REQUEST_FULFILLED_ERROR_MSG));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The refusal comes from the handshake itself, so no exchange is attempted.
        assertEquals(ConnectionResult.INVALID_USERNAME_PASSWORD, login("demo", "wrong").result.getErrorCode());
    }

    /** Looks up the server's TCP end point at the dispatcher, then runs the handshake. */
    private static Connection login(String user, String password) throws Exception {
        // An empty anonymous subclass is used to instantiate the abstract properties type;
        // anything not set below, such as the role read when building the entity id, keeps the
        // class's own default.
        AbstractUaConnectionProperties props = new AbstractUaConnectionProperties() { };
        props.setDispatcherUrl(AbstractUaConnectionProperties.getDefaultDispatcherUrlFor(server.getServerName(), false));
        props.setUaId("test-ua");
        props.setUsername(user);
        props.setPassword(password);
        // The version, revision and minimum server revision come from the client's Version
        // constants, so the handshake offers what the real client would.
        props.setCurrentVersion(Version.NUMBER);
        props.setCurrentRevision(Version.REVISION);
        props.setServerMinimumRevision(Version.SERVER_MINIMUM_REVISION);

        HttpURLConnection http = (HttpURLConnection) new URL(props.computeDispatcherQueryUrl()).openConnection();
        // The dispatcher must answer 200 before its body is parsed for the IP and port.
        assertEquals(200, http.getResponseCode());
        DispatcherResponseParser endPoint = new DispatcherResponseParser(http.getInputStream());

        Socket socket = new Socket(endPoint.getIp(), endPoint.getPort());
        // A ten-second read timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // The entity id joins UA id, user and role with '+'; the password is passed only as the
        // MD5 digest of its UTF-8 bytes.
        ClientSecureConnection secure = new ClientSecureConnection(socket.getInputStream(), socket.getOutputStream(),
                props.getUaId() + '+' + props.getUsername() + '+' + props.getRole(),
                MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")));
        // The result is kept even when authentication fails, so callers can inspect its error
        // code.
        return new Connection(secure, secure.authenticate(props.getCurrentVersion(), props.getCurrentRevision(),
                props.getServerMinimumRevision()));
    }

    /**
     * Pairs the open secure streams with the handshake result that produced them.
     */
    private static final class Connection {
        final ClientSecureConnection secure;
        final ConnectionResult result;

        Connection(ClientSecureConnection secure, ConnectionResult result) {
            this.secure = secure;
            this.result = result;
        }

        /** Sends the message in a "dap" element and reads the answer, skipping keep-alives. */
        Document exchange(LwElement message, long requestId) throws Exception {
            // The id goes on the message itself, inside the dap wrapper, and is what
            // requestFulfilled echoes.
            message.setAttribute("uaRequestId", requestId);
            LwElement dap = new LwElement("dap");
            dap.appendChild(message);
            StringBuffer text = new StringBuffer();
            dap.appendContent(text);
            // The length prefix counts UTF-8 bytes rather than characters, which differ for
            // non-ASCII text.
            byte[] bytes = text.toString().getBytes("UTF-8");
            StreamUtil.writeInt(bytes.length, secure.getOutputStream());
            secure.getOutputStream().write(bytes);
            // Flushed so the whole message reaches the server before the read below blocks.
            secure.getOutputStream().flush();

            InputStream in = secure.getInputStream();
            int length;
            do {
                // A negative length is a keep-alive and carries no body; reading stops at the
                // first length of zero or more.
                length = StreamUtil.readInt(in);
            } while (length < 0);
            // Consumes exactly the announced number of bytes as one document.
            return J2meDomBuilder.createDocumentAndConsumeBytes(in, length, null);
        }
    }

    /** The first element of the answer with the given name, among the messages of its composite. */
    private static int find(Document doc, String name) {
        // The first element under the document element "dap".
        int first = doc.getFirstChildElement(doc.getDocumentElement());
        // For dap > composite > [menu, requestFulfilled], looking up "requestFulfilled" searches
        // the composite's two children and returns the second; without a composite, the single
        // message is the only candidate.
        int[] messages = "composite".equals(doc.getNodeName(first)) ? doc.getElementChildren(first) : new int[] {first};
        for (int m : messages) {
            if (name.equals(doc.getNodeName(m))) {
                return m;
            }
        }
        // Fails the calling test with the missing name rather than returning a sentinel index.
        throw new AssertionError("No " + name + " in the answer.");
    }
}
