/*
 * The host's part of a start, for this machine, which has no Android device: Robolectric stands in for the device and
 * this runner for its activity manager. It launches DrWaiAppMain (with -Dstart.uri=<link> as a VIEW link), starts each
 * activity the app asks for, hands results back to startActivityForResult callers, lets the main looper run the app's
 * delays, and prints each screen reached (activity name and visible texts), saving a PNG of it under target/screens.
 * It creates the app's real classes only; the clinic's stand-in server (stubserver) runs beside it.
 * The device's permission dialog is answered as -Dstart.permissions=allow|deny says (allow by default).
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=...] [-Dstart.seconds=60]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ut.dr.wai.ui.main.DrWaiAppMain;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** A running activity, who started it, and with which request code (-1: no result wanted). */
    private static final class Running {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
    }

    private final List<Running> running = new ArrayList<>();
    private int screens;
    private Activity shown;

    @Test
    public void start() throws Exception {
        ClinicServer.ensureStarted();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), DrWaiAppMain.class);
        String uri = System.getProperty("start.uri", "");
        if (!uri.isEmpty()) {
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        launch(launch, null, -1);
        long quietMillis = 0;
        long limit = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
        Dialog lastDialog = null;
        while (quietMillis < 20_000 && System.currentTimeMillis() < limit) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quietMillis += 100;
            Activity top = top();
            IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent, top, next.requestCode);
                quietMillis = 0;
                continue;
            }
            for (Running r : new ArrayList<>(running)) {
                Activity activity = r.controller.get();
                if (activity.isFinishing()) {
                    running.remove(r);
                    // Android would resume the caller below after delivering the result; here the
                    // caller was never paused, so it is not resumed again.
                    r.controller.pause().stop().destroy();
                    if (r.caller != null && r.requestCode >= 0 && !r.caller.isFinishing()) {
                        shadowOf(r.caller).callOnActivityResult(r.requestCode, shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                        quietMillis = 0;
                    }
                    if (top() != null && top() != shown) {
                        shadowOf(Looper.getMainLooper()).idle();
                        print(top(), null);
                    }
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing() && top() != null) {
                lastDialog = dialog;
                print(top(), dialog);
                quietMillis = 0;
            }
        }
        if (top() == null) {
            System.out.println("== no screen left open");
        } else {
            System.out.println("== the last screen, as it stands at the end:");
            print(top(), null);
        }
    }

    private Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).controller.get();
    }

    /**
     * Unlike Android's activity manager, the caller is not paused or stopped when the new activity
     * is set up; both stay resumed until the new one finishes.
     */
    private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The device's permission dialog, answered as the user does with -Dstart.permissions (allow by default).
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            boolean allow = !"deny".equals(System.getProperty("start.permissions"));
            System.out.println("== the device asks the user for " + String.join(", ", names) + ": " + (allow ? "allowed" : "denied"));
            // For allow, the array stays all zero, which is PERMISSION_GRANTED, so every name is
            // granted without any dialog.
            int[] results = new int[names.length];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            } else {
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            caller.onRequestPermissionsResult(requestCode, names, results);
            return;
        }
        // Android would resolve an implicit intent to another app's activity or throw
        // ActivityNotFoundException. Here it is only printed: nothing starts, and a caller waiting
        // for a result gets none.
        if (intent.getComponent() == null) {
            System.out.println("== the app asks another app for: " + intent);
            return;
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Running r = new Running();
        r.caller = caller;
        r.requestCode = requestCode;
        r.controller = Robolectric.buildActivity(type, intent).setup();
        running.add(r);
        shadowOf(Looper.getMainLooper()).idle();
        if (!r.controller.get().isFinishing()) {
            print(r.controller.get(), null);
        }
    }

    private void print(Activity activity, Dialog dialog) throws Exception {
        View root = dialog == null ? activity.getWindow().getDecorView() : dialog.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        shown = activity;
        String name = activity.getClass().getSimpleName() + (dialog == null ? "" : " (dialog)");
        System.out.println("== screen " + (++screens) + ": " + name + "\n" + texts);
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, dialog == null ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File(System.getProperty("buildDirectory", "target"), "screens");
        folder.mkdirs();
        File file = new File(folder, String.format("%02d-%s.png", screens, name.replaceAll("\\W+", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + file.getPath() + ")");
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.append("   ").append(text.toString().replace('\n', ' ')).append('\n');
            } else if (hint != null && hint.length() > 0) {
                texts.append("   [").append(hint).append("]\n");
            }
        } else if (view instanceof WebView) {
            texts.append("   <web page ").append(((WebView) view).getUrl()).append(">\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
