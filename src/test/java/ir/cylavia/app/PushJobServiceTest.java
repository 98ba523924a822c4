package ir.cylavia.app;

import static ir.cylavia.app.Start.runJob;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public final class PushJobServiceTest {
    private static final String APP = "https://portal.example/app.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final CookieManager cookies = CookieManager.getInstance();
    /** Each test's portal stops when the next one starts. */
    private static Portal portal;

    @Before
    public void signIn() throws Exception {
        if (portal != null) portal.close();
        portal = new Portal(Path.of("stubs/portal/state.json"));
        cookies.setCookie(APP, "cylavia_session=" + session(0));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String session(int index) throws Exception {
        return portal.state.getJSONObject("sessions").names().getString(index);
    }

    private JSONObject alice() throws Exception {
        return portal.state.getJSONObject("accounts").getJSONObject("alice");
    }

    private Set<String> posted() {
        return shadowOf(manager).getAllNotifications().stream().map(posted -> posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toSet());
    }

    @Test
    public void runRegistersTokenAndPostsUnreadItems() throws Exception {
        assertFalse(runJob());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), portal.devices.getJSONObject("alice").getString("token"));
        assertTrue(portal.devices.getJSONObject("alice").getBoolean("active"));
        assertEquals(Set.of("Order shipped.", "Support replied."), posted());
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(APP + "#notifications", open.getDataString());
    }

    @Test
    public void laterRunsPostOnlyWhatIsNew() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        runJob();
        assertEquals(Set.of(), posted());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        runJob();
        assertEquals(2, posted().size());
        manager.cancelAll();
        runJob();
        assertEquals(Set.of(), posted());
        alice().getJSONArray("notifications").put(new JSONObject("{id: 4, body: 'New', read_at: null}"));
        runJob();
        assertEquals(Set.of("New"), posted());
        // A new epoch or account starts again and drops what was posted before.
        alice().put("epoch", 2).put("notifications", new JSONArray("[{id: 1, body: 'Epoch 2', read_at: null}]"));
        runJob();
        assertEquals(Set.of("Epoch 2"), posted());
        cookies.setCookie(APP, "cylavia_session=" + session(1));
        runJob();
        assertEquals(Set.of("Invoice ready."), posted());
    }

    @Test
    public void signedOutOrRefusedClearsWithoutRetry() throws Exception {
        for (int signOut = 0; signOut < 5; signOut++) {
            signIn();
            runJob();
            String session = session(0);
            if (signOut == 0) cookies.removeAllCookies(null);
            if (signOut == 1) cookies.setCookie(APP, "cylavia_session=" + session.substring(1));
            if (signOut == 2) portal.state.getJSONObject("sessions").remove(session);
            if (signOut == 3) portal.state.getJSONObject("accounts").remove("alice");
            if (signOut == 4) portal.onRequest = action -> cookies.removeAllCookies(null);
            assertFalse(runJob());
            assertEquals(Set.of(), posted());
            assertTrue(app.getSharedPreferences("notifications", 0).getAll().isEmpty());
        }
    }

    @Test
    public void otherFailuresAskForRetry() throws Exception {
        runJob();
        portal.close();
        assertTrue(runJob());
        assertEquals(2, posted().size());
    }
}
