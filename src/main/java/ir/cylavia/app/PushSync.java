package ir.cylavia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushSync {
    private static final String CHANNEL = "cylavia_events";
    /**
     * Every call uses this same job id, so a new schedule replaces any pending one instead of
     * adding a second.
     */
    private static final int JOB = 180;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static final class AuthExpired extends Exception {}

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "اعلان\u200cهای کلنو", NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    static void schedule(Context context) {
        schedule(context, false);
    }

    static void schedule(Context context, boolean expedited) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB, new ComponentName(context, PushJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // Expedited jobs exist only from API 31 and cannot carry a minimum latency, so the two
        // settings are exclusive.
        if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setExpedited(true);
        else builder.setMinimumLatency(0);
        // An expedited job that the scheduler rejects is scheduled again as an ordinary job. The
        // fallback passes false, so it cannot recurse a second time.
        if (context.getSystemService(JobScheduler.class).schedule(builder.build()) == JobScheduler.RESULT_FAILURE && expedited) schedule(context, false);
    }

    /**
     * done runs on the main thread. true means retry later, false means finished or signed out.
     */
    static void run(Context context, Consumer<Boolean> done) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            String cookieHeader = CookieManager.getInstance().getCookie("https://portal.example/app.php");
            String sessionId = "";
            if (cookieHeader != null) for (String part : cookieHeader.split(";")) {
                String[] item = part.trim().split("=", 2);
                // Only a 64-character lowercase hex value is accepted as the session. Anything
                // else behaves as signed out.
                if (item.length == 2 && item[0].equals("cylavia_session") && item[1].matches("[a-f0-9]{64}")) sessionId = item[1];
            }
            // With no session, stale notifications are removed and no retry is requested.
            if (sessionId.isEmpty()) {
                clear(app);
                done.accept(false);
                return;
            }
            final String session = sessionId;
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(token -> {
                if (!token.isSuccessful()) {
                    // A failed token fetch is treated as transient, so a retry is requested.
                    done.accept(true);
                    return;
                }
                // The single-thread executor runs syncs one at a time, so the reads and writes of
                // "last" do not interleave.
                EXECUTOR.execute(() -> {
                    // true asks the caller to retry later
                    boolean retry;
                    try {
                        JSONObject device = new JSONObject().put("token", token.getResult()).put("active", true);
                        request("notifications_device", session, device);
                        SharedPreferences state = app.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                        JSONObject feed = request("notifications_feed", session, null);
                        CountDownLatch checked = new CountDownLatch(1);
                        AtomicBoolean authOk = new AtomicBoolean(false);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            String current = CookieManager.getInstance().getCookie("https://portal.example/app.php");
                            if (current != null) for (String part : current.split(";")) if (part.trim().equals("cylavia_session=" + session)) authOk.set(true);
                            checked.countDown();
                        });
                        // The session is read again after the feed arrives, so a logout or account
                        // switch during the requests counts as expired auth. The 5-second wait
                        // cannot block the main thread, because this runs on EXECUTOR.
                        if (!checked.await(5, TimeUnit.SECONDS) || !authOk.get()) throw new AuthExpired();
                        String identity = feed.getString("account") + ":" + feed.getString("epoch");
                        // Feed ids are compared with "last" only within the same account and
                        // epoch. A new identity starts again from 0, and the next line drops the
                        // previous identity's notifications and stored state.
                        long last = identity.equals(state.getString("identity", "")) ? state.getLong("last", 0) : 0;
                        if (!identity.equals(state.getString("identity", ""))) clear(app);
                        NotificationManager manager = app.getSystemService(NotificationManager.class);
                        boolean allowed = manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
                        JSONArray items = feed.getJSONArray("items");
                        long newLast = last;
                        for (int i = items.length() - 1; i >= 0; --i) {
                            JSONObject item = items.getJSONObject(i);
                            long id = item.getLong("id");
                            // When posting is not allowed, newLast does not advance, so these
                            // items can still be posted by a later run once permission is granted.
                            if (id <= last || !item.isNull("read_at") || !allowed) continue;
                            Intent open = new Intent(app, MainActivity.class).setData(Uri.parse("https://portal.example/app.php#notifications")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Ids are reduced to fit an int for the request code and the notify
                            // id, so ids that differ by Integer.MAX_VALUE collide. For example, 5
                            // and 2147483652 both map to 5, and the later one replaces the
                            // earlier.
                            PendingIntent pending = PendingIntent.getActivity(app, (int) (id % Integer.MAX_VALUE), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            String text = item.getString("body");
                            // Shown in place of the real text on a secure lock screen, as required
                            // by VISIBILITY_PRIVATE.
                            Notification visibleVersion = new Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("کلنو").setContentText("یک اعلان جدید دارید").build();
                            Notification notification = new Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("کلنو").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(visibleVersion).build();
                            manager.notify("cylavia", (int) (id % Integer.MAX_VALUE), notification);
                            // Taking the maximum makes the stored value independent of the order
                            // of items in the feed.
                            newLast = Math.max(newLast, id);
                        }
                        state.edit().putString("identity", identity).putLong("last", newLast).apply();
                        retry = false;
                    } catch (AuthExpired ex) {
                        clear(app);
                        retry = false;
                    } catch (Exception ex) {
                        retry = true;
                    }
                    final boolean result = retry;
                    new Handler(Looper.getMainLooper()).post(() -> done.accept(result));
                });
            });
        });
    }

    private static void clear(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static JSONObject request(String action, String session, JSONObject body) throws Exception {
        // The API sits beside app.php. "/app.php" gives the path "/", so the request goes to
        // "/miniapp-api.php".
        Uri appUrl = Uri.parse("https://portal.example/app.php"); String path = appUrl.getPath(); path = path.substring(0, path.lastIndexOf('/') + 1);
        Uri uri = new Uri.Builder().scheme("https").encodedAuthority(appUrl.getEncodedAuthority()).path(path + "miniapp-api.php").appendQueryParameter("action", action).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            // Redirects are not followed, so any 3xx response ends up as the non-200 error below.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Cookie", "cylavia_session=" + session);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(session.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                // The CSRF header is HMAC-SHA256 of a fixed label, keyed by the session, written
                // as 64 hex characters.
                StringBuilder token = new StringBuilder(); for (byte value : mac.doFinal("cylavia-app-csrf-v1".getBytes(StandardCharsets.UTF_8))) token.append(String.format("%02x", value & 255));
                connection.setRequestProperty("X-App-CSRF", token.toString());
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code == 401) throw new AuthExpired();
            if (code == 403) {
                try (InputStream detail = connection.getErrorStream()) {
                    // The error body is read in a single call, so only the first chunk of up to
                    // 8192 bytes is parsed. Invalid JSON throws and leads to a retry.
                    byte[] data = new byte[8192]; int length = detail == null ? 0 : detail.read(data);
                    if (length > 0 && new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8)).optBoolean("auth_required")) throw new AuthExpired();
                }
            }
            if (code != 200) throw new IOException("HTTP error");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int size;
                // Bodies larger than 262144 bytes are rejected before parsing.
                while ((size = input.read(buffer)) != -1) { output.write(buffer, 0, size); if (output.size() > 262_144) throw new IOException("Response too large"); }
                JSONObject response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                if (!response.optBoolean("ok")) throw new IOException("API error");
                return response;
            }
        } finally { connection.disconnect(); }
    }
}
