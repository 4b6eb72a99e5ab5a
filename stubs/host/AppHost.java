package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, not a test: Robolectric creates the App from the manifest, this
 * launches the manifest's launcher activity (or a VIEW intent for the URI given as the property
 * host.uri), runs the main looper, and prints each activity that is started in turn with the
 * visible text of its screen. Started by the README's start command.
 */
public class AppHost {
    private static final int MAX_SCREENS = 10;
    private static final long SETTLE_MILLIS = 5000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Host failure: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            String uri = System.getProperty("host.uri", "");
            Intent next;
            if (uri.isEmpty()) {
                next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                next = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
            }
            for (int screen = 0; next != null && screen < MAX_SCREENS; screen++) {
                ComponentName component = resolve(app, next);
                System.out.println("== Started: " + describe(next, component));
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    System.out.println("   (handled outside the app)");
                    return;
                }
                Class<? extends Activity> activityClass =
                        Class.forName(component.getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(activityClass, next).setup().get();
                next = settle(app, activity);
                printScreen(activity);
            }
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
