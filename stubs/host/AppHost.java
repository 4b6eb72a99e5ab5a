package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, not a test: Robolectric creates the App from the manifest, this
 * launches the manifest's launcher activity (or a VIEW intent for the URI given as the property
 * host.uri), runs the main looper, and prints each activity that is started in turn with the
 * visible text of its screen. Started by the README's start command, beside the backend
 * stand-in (BackendServer), to which it points the app's serverUrl setting unless one is given.
 * <p>
 * What a user does on the screens can be given as the property host.steps, steps parted by ";":
 * "click:&lt;visible text&gt;" clicks the shown view with that text (a dialog's first), and
 * "type:&lt;hint or id name&gt;=&lt;text&gt;" types into the shown field with that hint or id.
 */
public class AppHost {
    private static final int MAX_SCREENS = 10;
    private static final long SETTLE_MILLIS = 5000;

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(0, new File("stubs/host/backend/files"));
        backend.start();
        if (System.getProperty("pelmetia.serverUrl", "").isEmpty()) {
            System.setProperty("pelmetia.serverUrl", backend.getUrl());
        }
        System.out.println("Backend stand-in at " + backend.getUrl());
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Host failure: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Plays the host's part for bound services: creates each service of the manifest and hands its
     * binder to whoever binds to it (Robolectric alone connects with a null binder).
     */
    public static void registerServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo serviceInfo : info.services) {
            ComponentName name = new ComponentName(app.getPackageName(), serviceInfo.name);
            Intent intent = new Intent().setComponent(name);
            Service service = Robolectric.buildService(Class.forName(serviceInfo.name).asSubclass(Service.class), intent)
                    .create().get();
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            registerServices(app);
            String uri = System.getProperty("host.uri", "");
            Intent next;
            if (uri.isEmpty()) {
                next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                next = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
            }
            Deque<String> steps = new ArrayDeque<>();
            for (String step : System.getProperty("host.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    steps.add(step.trim());
                }
            }
            Activity current = null;
            int screens = 0;
            while (true) {
                for (; next != null && screens < MAX_SCREENS; screens++) {
                    ComponentName component = resolve(app, next);
                    System.out.println("== Started: " + describe(next, component));
                    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                        System.out.println("   (handled outside the app)");
                        return;
                    }
                    Class<? extends Activity> activityClass =
                            Class.forName(component.getClassName()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(activityClass, next).setup().get();
                    next = settle(app, current);
                    printScreen(current);
                }
                if (current == null || steps.isEmpty()) {
                    return;
                }
                String step = steps.poll();
                System.out.println("-- " + step);
                perform(current, step);
                next = settle(app, current);
                if (next == null) {
                    printScreen(current);
                }
            }
        }

        private static void perform(Activity activity, String step) {
            String[] kindAndArgument = step.split(":", 2);
            String argument = kindAndArgument.length > 1 ? kindAndArgument[1] : "";
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (View root : Arrays.asList(
                    dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null,
                    activity.getWindow().getDecorView())) {
                if (root == null) {
                    continue;
                }
                if (kindAndArgument[0].equals("click")) {
                    View view = find(root, argument, false);
                    if (view != null) {
                        view.performClick();
                        return;
                    }
                } else if (kindAndArgument[0].equals("type")) {
                    String[] labelAndText = argument.split("=", 2);
                    View view = find(root, labelAndText[0], true);
                    if (view != null) {
                        ((EditText) view).setText(labelAndText.length > 1 ? labelAndText[1] : "");
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("No shown view for step: " + step);
        }

        /** The shown view whose text (or, for a field, hint or id name) is the label. */
        private static View find(View view, String label, boolean field) {
            if (!view.isShown()) {
                return null;
            }
            if (field && view instanceof EditText) {
                EditText editText = (EditText) view;
                boolean byHint = editText.getHint() != null && label.equals(editText.getHint().toString());
                boolean byId = view.getId() != View.NO_ID
                        && label.equals(view.getResources().getResourceEntryName(view.getId()));
                if (byHint || byId) {
                    return view;
                }
            } else if (!field && view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), label, field);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static ComponentName resolve(Application app, Intent intent) {
            if (intent.getComponent() != null) {
                return intent.getComponent();
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }

        /** Runs the main looper until the activity starts another one, finishes, or time runs out. */
        private static Intent settle(Application app, Activity activity) throws InterruptedException {
            long end = System.currentTimeMillis() + SETTLE_MILLIS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null) {
                    return started;
                }
                if (activity.isFinishing()) {
                    return null;
                }
                Thread.sleep(50);
            }
            return null;
        }

        private static String describe(Intent intent, ComponentName component) {
            StringBuilder text = new StringBuilder(component == null ? "(no activity)" : component.getClassName());
            if (intent.getAction() != null) {
                text.append(" action=").append(intent.getAction());
            }
            if (intent.getData() != null) {
                text.append(" data=").append(intent.getData());
            }
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
            }
            return text.toString();
        }

        private static void printScreen(Activity activity) {
            System.out.println("   screen of " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : "") + ":");
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
                if (text != null && text.length() > 0) {
                    System.out.println("     " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
