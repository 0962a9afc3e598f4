/*
 * Checks AppHelper, one shared object that decides HTTP message length and connection reuse, plus
 * its static helpers for search, capacity rounding, color blending, editor hints, character
 * comparison and class text. The response helper builds a 200 OK message from name and value
 * pairs. Each test feeds such inputs straight to AppHelper and asserts the exact result, with
 * Robolectric supplying the Android classes.
 */
package app.support;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.WithHint;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import com.ut.dr.wai.DrWaiApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    // The app's start cached its OtpManager in a static that outlives this test's application.
    @After
    public void forgetSharedFileController() {
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * The same instance, seen through HttpCore's ContentLengthStrategy, whose results use -2 for
     * chunked and -1 for a body read until the connection closes.
     */
    private static final ContentLengthStrategy LENGTH = AppHelper.instance;

    /**
     * Headers come as name, value, name, value; an odd count fails on the missing value.
     */
    private static HttpResponse response(ProtocolVersion version, String... headers) {
        HttpResponse response = new BasicHttpResponse(version, 200, "OK");
        for (int i = 0; i < headers.length; i += 2) {
            response.addHeader(headers[i], headers[i + 1]);
        }
        return response;
    }

    @Test
    public void contentLength() throws Exception {
        HttpVersion v = HttpVersion.HTTP_1_1;
        // Lenient rules as asserted: chunked counts only as the last coding, Transfer-Encoding
        // outranks Content-Length, the first valid of several lengths wins (12), and a negative or
        // absent length gives -1.
        assertEquals(-2, LENGTH.determineLength(response(v, "Transfer-Encoding", "gzip, chunked")));
        assertEquals(-1, LENGTH.determineLength(response(v, "Transfer-Encoding", "identity")));
        assertEquals(-1, LENGTH.determineLength(response(v, "Transfer-Encoding", "chunked, gzip")));
        assertEquals(-2, LENGTH.determineLength(response(v, "Transfer-Encoding", "chunked", "Content-Length", "5")));
        assertEquals(12, LENGTH.determineLength(response(v, "Content-Length", "12", "Content-Length", "abc")));
        assertEquals(-1, LENGTH.determineLength(response(v, "Content-Length", "-5")));
        assertEquals(-1, LENGTH.determineLength(response(v)));
        // In strict mode each case must throw ProtocolException: an unknown coding before chunked,
        // chunked not last, a repeated length even when equal, and a non-numeric length. fail
        // reports the header value that got through.
        String[][] strictErrors = {{"Transfer-Encoding", "x-foo, chunked"}, {"Transfer-Encoding", "chunked, identity"},
                {"Content-Length", "1", "Content-Length", "1"}, {"Content-Length", "abc"}};
        for (String[] headers : strictErrors) {
            HttpResponse strict = response(v, headers);
            strict.getParams().setBooleanParameter("http.protocol.strict-transfer-encoding", true);
            try {
                LENGTH.determineLength(strict);
                fail(headers[1]);
            } catch (ProtocolException expected) {
            }
        }
    }

    @Test
    public void connectionReuse() {
        BasicHttpContext context = new BasicHttpContext();
        AppHelper helper = AppHelper.instance;
        // A Close token wins over Keep-Alive in the same list. HTTP/1.0 stays open only when
        // Connection or Proxy-Connection asks for it, while HTTP/1.1 is persistent by default.
        assertFalse(helper.isKeepAlive(response(HttpVersion.HTTP_1_1, "Connection", "Keep-Alive, Close"), context));
        assertTrue(helper.isKeepAlive(response(HttpVersion.HTTP_1_0, "Connection", "keep-alive"), context));
        assertTrue(helper.isKeepAlive(response(HttpVersion.HTTP_1_0, "Proxy-Connection", "Keep-Alive"), context));
        assertFalse(helper.isKeepAlive(response(HttpVersion.HTTP_1_0), context));
        assertTrue(helper.isKeepAlive(response(HttpVersion.HTTP_1_1), context));
        HttpResponse unsized = response(HttpVersion.HTTP_1_1);
        BasicHttpEntity entity = new BasicHttpEntity();
        unsized.setEntity(entity);
        // A body with no length that is not chunked can only end when the connection closes, so
        // reuse is refused until the entity is marked chunked.
        assertFalse(helper.isKeepAlive(unsized, context));
        entity.setChunked(true);
        assertTrue(helper.isKeepAlive(unsized, context));
        // With a connection stored under http.connection, the same plain 1.1 response is no longer
        // kept alive. The attribute stays on the shared context, so this check comes last.
        context.setAttribute("http.connection", new DefaultBHttpClientConnection(1024));
        assertFalse(helper.isKeepAlive(response(HttpVersion.HTTP_1_1), context));
    }

    @Test
    public void searchesAndCapacities() {
        // Only the first 3 slots are searched, so the trailing 0 that breaks the order is never
        // seen. A miss gives minus the insertion point minus one: 5 would go at index 2, giving
        // -3, and 9 at index 3, giving -4.
        int[] ints = {1, 3, 7, 0};
        assertEquals(1, AppHelper.binarySearchInts(ints, 3, 3));
        assertEquals(-3, AppHelper.binarySearchInts(ints, 3, 5));
        assertEquals(-4, AppHelper.binarySearchInts(ints, 3, 9));
        assertEquals(-4, AppHelper.binarySearchLongs(new long[]{1, 3, 7}, 3, 9));
        assertEquals(2, AppHelper.binarySearchLongs(new long[]{1, 3, 7}, 3, 7));
        assertEquals(13, AppHelper.roundUpCapacity4(10));
        assertEquals(14, AppHelper.roundUpCapacity8(10));
    }

    @Test
    public void colorHintCharsAndClassText() {
        // Halfway between blue and red each channel sits at 127.5, so this pins the rounding: red
        // becomes 128 and blue 127.
        assertEquals(Color.rgb(128, 0, 127), AppHelper.blendColorAlpha(Color.BLUE, Color.RED, 0.5f));

        Context context = RuntimeEnvironment.getApplication();
        // The hint comes from an ancestor two levels up, with a plain FrameLayout between, so
        // applyEditorHint must search past a parent that has no hint.
        class HintLayout extends FrameLayout implements WithHint {
            HintLayout() {
                super(context);
            }

            @Override
            public CharSequence getHint() {
                return "Phone";
            }
        }
        HintLayout layout = new HintLayout();
        FrameLayout middle = new FrameLayout(context);
        EditText edit = new EditText(context);
        layout.addView(middle);
        middle.addView(edit);
        EditorInfo info = new EditorInfo();
        InputConnection connection = new BaseInputConnection(edit, false);
        assertSame(connection, AppHelper.applyEditorHint(connection, info, edit));
        assertEquals("Phone", info.hintText);
        EditorInfo noConnection = new EditorInfo();
        AppHelper.applyEditorHint(null, noConnection, edit);
        assertNull(noConnection.hintText);

        assertTrue(AppHelper.charEquals('a', 'A', true));
        assertFalse(AppHelper.charEquals('a', 'A', false));
        // This passes only if matching also compares lower case: Character.toLowerCase of U+0130
        // is 'i', while upper-casing 'i' gives 'I'.
        assertTrue(AppHelper.charEquals('\u0130', 'i', true));

        Object anonymous = new Object() {};
        StringBuilder text = new StringBuilder();
        AppHelper.appendClassAndHash(anonymous, text);
        // The expected text is the class name without its package, AppHelperTest$1, because an
        // anonymous class has an empty simple name. It is followed by a brace and the identity
        // hash in hex, with no closing brace.
        assertEquals("AppHelperTest$1{" + Integer.toHexString(System.identityHashCode(anonymous)), text.toString());
        text.setLength(0);
        AppHelper.appendClassAndHash(null, text);
        assertEquals("null", text.toString());
    }
}
