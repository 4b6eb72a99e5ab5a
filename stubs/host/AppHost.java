// Stand-in for the Android host that runs the app and plays its user's steps (see the class comment).
package host;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;
import eas.EasServer;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Session;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, not a test: Robolectric creates the App from the manifest, this
 * launches the manifest's launcher activity (or a VIEW intent for the URI given as the property
 * host.uri), runs the main looper with its clock following real time, keeps the activity stack as
 * Android's activity manager does (results, FORWARD_RESULT and CLEAR_TASK), and prints
 * each activity that is started with the visible text of its screen, toasts, notifications, and
 * intents handed to other apps. Before each screen it waits until the app's background threads are quiet (at most
 * 30 s). Started by the README's start command, beside the backend stand-in (BackendServer), to
 * which it points the app's serverUrl setting unless one is given, and a GreenMail mail server on
 * 127.0.0.1 (IMAP 3143, SMTP 3025, no TLS; IMAPS 3993, SMTPS 3465) with the users of host.mailUsers ("address:password,...")
 * and in each user's inbox the messages held under stubs/host/mail/&lt;address&gt;/.
 * Every -Dhost.* and -Dpelmetia.* given to mvn is taken from Maven's command line. With host.rooted
 * the device is rooted: its build tags are "test-keys" before the App is created.
 * <p>
 * What a user does on the screens can be given as the property host.steps, steps parted by ";":
 * "click:&lt;visible text&gt;" clicks the nearest clickable view holding that text, or its list row
 * (a dialog's first); "type:&lt;hint or id name&gt;=&lt;text&gt;" types into the shown field with that hint or
 * id; "select:&lt;spinner id name or label&gt;=&lt;entry&gt;" selects a spinner entry; "menu:&lt;title&gt;" picks
 * an options-menu item; "back" presses Back; "wait:&lt;seconds&gt;" lets time pass; "launch" starts the
 * launcher intent again; "open:&lt;uri&gt;" sends a VIEW intent for the URI. A file picker that the app
 * starts for a result is answered with the file given as host.file. "mailbox:&lt;address&gt;" prints
 * what the mail server holds for the address, numbering the links in it for "open:#&lt;n&gt;".
 * "tap:&lt;text&gt;" taps that text on the shown web page, as the page's script handles the tap.
 * "eas:&lt;address&gt;" prints the Exchange ActiveSync stand-in's mailbox of the address (EasServer, on
 * 127.0.0.1:443 with the same users), "eas-wipe:&lt;address&gt;" orders a remote wipe of it for its next
 * Provision, "eas-policy:&lt;address&gt;[=encryption]" gives it a stricter policy (449, provision again).
 * host.googleAccount names the device's Google account, which the account picker answers with.
 * Android's device administrator, new password and encryption screens are answered as a user who agrees;
 * the device can encrypt its storage and has not yet.
 */
public class AppHost {
    private static final int MAX_STARTS = 10;
    private static final long SETTLE_MILLIS = 30000;
    private static final long POLL_MILLIS = 50;

    public static void main(String[] args) throws Exception {
        takeMavenProperties();
        BackendServer backend = new BackendServer(0, new File("stubs/host/backend/files"));
        backend.start();
        if (System.getProperty("pelmetia.serverUrl", "").isEmpty()) {
            System.setProperty("pelmetia.serverUrl", backend.getUrl());
        }
        System.out.println("Backend stand-in at " + backend.getUrl());
        startMailServer(System.getProperty("host.mailUsers", ""));
        EasServer eas = new EasServer(443, System.getProperty("host.mailUsers", "jane@localhost:secret,bob@localhost:secret"));
        eas.start();
        System.out.println("Exchange ActiveSync stand-in (EasServer) on https://127.0.0.1:443 (localhost), same users, their new mail taken from the mail server");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Host failure: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Takes each -Dhost.* and -Dpelmetia.* given to mvn, the parent process that runs exec:exec. */
    private static void takeMavenProperties() {
        String[] args = ProcessHandle.current().parent().flatMap(p -> p.info().arguments()).orElse(new String[0]);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].equals("-D") && i + 1 < args.length ? args[++i]
                    : args[i].startsWith("-D") ? args[i].substring(2) : "";
            if (arg.startsWith("host.") || arg.startsWith("pelmetia.")) {
                String[] nameAndValue = arg.split("=", 2);
                System.setProperty(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "true");
            }
        }
    }

    /**
     * GreenMail without TLS, and with TLS under its own certificate (which the build makes the JVM's
     * trust store); each user ("address:password", login = address) has INBOX, Sent, Drafts, Trash.
     */
    private static void startMailServer(String users) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        mail.start();
        List<String> addresses = new ArrayList<>();
        for (String user : (users.isEmpty() ? "jane@localhost:secret,bob@localhost:secret" : users).split(",")) {
            String[] addressAndPassword = user.trim().split(":", 2);
            GreenMailUser mailUser = mail.setUser(addressAndPassword[0], addressAndPassword[0],
                    addressAndPassword.length > 1 ? addressAndPassword[1] : "");
            for (String folder : Arrays.asList("Sent", "Drafts", "Trash")) {
                mail.getManagers().getImapHostManager().createMailbox(mailUser, folder);
            }
            File[] messages = new File("stubs/host/mail", addressAndPassword[0]).listFiles();
            Arrays.sort(messages == null ? new File[0] : messages);
            for (File message : messages == null ? new File[0] : messages) {
                try (InputStream in = new FileInputStream(message)) {
                    mailUser.deliver(new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new Properties()), in));
                }
            }
            addresses.add(addressAndPassword[0]);
        }
        System.out.println("Mail server (GreenMail) on 127.0.0.1: IMAP 3143, SMTP 3025 (no TLS), IMAPS 3993, SMTPS 3465; users "
                + String.join(", ", addresses));
    }

    /**
     * Plays the host's part for bound services: creates each service of the manifest and hands its
     * binder to whoever binds to it (Robolectric alone connects with a null binder).
     */
    public static void registerServices(Application app) throws Exception {
        // Each service of the manifest is created here once, before anything binds, and is never
        // destroyed, whereas Android creates a bound service at its first bind and destroys it
        // after the last unbind.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo serviceInfo : info.services) {
            ComponentName name = new ComponentName(app.getPackageName(), serviceInfo.name);
            Intent intent = new Intent().setComponent(name);
            Service service = Robolectric.buildService(Class.forName(serviceInfo.name).asSubclass(Service.class), intent)
                    .create().get();
            // onBind runs once per service with a bare component intent, so an action or data on
            // the app's own bindService intent never reaches it, whereas Android calls onBind once
            // per distinct intent by Intent.filterEquals.
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Launch {
        /** An activity of the stack and whom its result goes to. */
        private static class Entry {
            final ActivityController<? extends Activity> controller;
            Entry caller;
            int requestCode;
            boolean resumed = true;
            boolean stopped;
            final List<Object[]> results = new ArrayList<>();

            Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
                this.controller = controller;
                this.caller = caller;
                this.requestCode = requestCode;
            }

            Activity activity() {
                return controller.get();
            }
        }

        /**
         * All activities share this one stack, so Android's separate tasks from NEW_TASK, task
         * affinity or launch mode are not kept apart, and each start adds a new instance whatever
         * launch mode the manifest gives.
         */
        private final List<Entry> stack = new ArrayList<>();
        private Application app;
        private Activity shown;
        private long clock;
        private int toasts;
        private final Set<Notification> notifications = new HashSet<>();

        @Test
        public void run() throws Exception {
            if (Boolean.getBoolean("host.rooted")) {
                ShadowBuild.setTags("test-keys");
            }
            app = RuntimeEnvironment.getApplication();
            registerServices(app);
            // A device that can encrypt its storage and has not yet.
            shadowOf(app.getSystemService(DevicePolicyManager.class))
                    .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
            if (!GOOGLE_ACCOUNT.isEmpty()) {
                // The device's Google account; its Gmail token is the mail server's password for it.
                android.accounts.Account account = new android.accounts.Account(GOOGLE_ACCOUNT, "com.google");
                shadowOf(AccountManager.get(app)).addAccount(account);
                AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", mailPassword(GOOGLE_ACCOUNT));
            }
            clock = System.currentTimeMillis();
            String uri = System.getProperty("host.uri", "");
            start(uri.isEmpty() ? launcher() : view(uri), null, -1);
            settle(0);
            for (String step : System.getProperty("host.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println("-- " + step.trim());
                    settle(perform(step.trim()));
                }
            }
        }

        /** The password of a mail server user, as host.mailUsers gives it. */
        private static String mailPassword(String address) {
            String password = "";
            for (String user : System.getProperty("host.mailUsers", "jane@localhost:secret,bob@localhost:secret").split(",")) {
                password = user.trim().startsWith(address + ":") ? user.trim().substring(address.length() + 1) : password;
            }
            return password;
        }

        private Intent launcher() {
            // For this launcher intent Android brings an existing task to the front, while here
            // every launch step pushes a new launcher activity onto the stack.
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        private Intent view(String uri) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        }

        /** Does the step; returns how long to let time pass afterwards at least. */
        private long perform(String step) throws Exception {
            String[] kindAndArgument = step.split(":", 2);
            String kind = kindAndArgument[0].trim();
            String argument = kindAndArgument.length > 1 ? kindAndArgument[1] : "";
            String[] labelAndText = argument.split("=", 2);
            String text = labelAndText.length > 1 ? labelAndText[1] : "";
            if (kind.equals("wait")) {
                return (long) (Double.parseDouble(argument.trim()) * 1000);
            } else if (kind.equals("launch") || kind.equals("open")) {
                String uri = argument.trim().matches("#\\d+") ? LINKS.get(Integer.parseInt(argument.trim().substring(1)) - 1)
                        : argument.trim();
                start(kind.equals("launch") ? launcher() : view(uri), null, -1);
                return 0;
            } else if (kind.equals("mailbox")) {
                printMailbox(argument.trim());
                return 0;
            } else if (kind.equals("eas") || kind.equals("eas-wipe") || kind.equals("eas-policy")) {
                // The stand-in runs in main()'s class loader, outside this sandbox.
                System.out.println(Class.forName("eas.EasServer", true, ClassLoader.getSystemClassLoader())
                        .getMethod("control", String.class, String.class).invoke(null, kind, argument));
                return 0;
            }
            Activity activity = stack.isEmpty() ? null : top().activity();
            if (activity == null) {
                throw new IllegalArgumentException("No activity for step: " + step);
            }
            Dialog dialog = dialog(activity);
            if (kind.equals("back")) {
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                return 0;
            } else if (kind.equals("tap")) {
                tap(activity.getWindow().getDecorView(), argument.trim());
                return 0;
            } else if (kind.equals("menu")) {
                // The menu is built anew for each menu step, so onCreateOptionsMenu runs every
                // time, whereas Android creates an activity's options menu once and only prepares
                // it again until invalidateOptionsMenu is called.
                Menu menu = new RoboMenu(activity);
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                MenuItem item = findItem(menu, argument);
                if (item != null) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    return 0;
                }
            }
            String label = kind.equals("click") ? argument : labelAndText[0];
            for (int scrolled = 0; ; scrolled++) {
                for (View root : Arrays.asList(dialog != null ? dialog.getWindow().getDecorView() : null,
                        activity.getWindow().getDecorView())) {
                    View view = root == null ? null : find(root, kind, label, new String[1]);
                    if (view != null && kind.equals("click")) {
                        click(view);
                        return 0;
                    } else if (view != null && kind.equals("type")) {
                        ((EditText) view).setText(text);
                        return 0;
                    }
                    SpinnerAdapter adapter = view instanceof Spinner ? ((Spinner) view).getAdapter() : null;
                    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                        View row = adapter.getView(i, null, (Spinner) view);
                        if (text.equals(String.valueOf(adapter.getItem(i)))
                                || row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                            ((Spinner) view).setSelection(i);
                            return 0;
                        }
                    }
                }
                // A list makes its rows below the screen only once it is scrolled to them, as a user would.
                RecyclerView list = findShown(activity.getWindow().getDecorView(), RecyclerView.class);
                if (list == null || list.getAdapter() == null || scrolled >= list.getAdapter().getItemCount()) {
                    break;
                }
                list.scrollToPosition(scrolled);
                shadowOf(Looper.getMainLooper()).idle();
            }
            throw new IllegalArgumentException("No shown view for step: " + step);
        }

        /** The messages that the mail server holds for the address: folder, sender, subject, text and attachments. */
        private static void printMailbox(String address) throws Exception {
            javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect("127.0.0.1", 3143, address, mailPassword(address));
            System.out.println("== Mailbox of " + address + " on the mail server:");
            for (javax.mail.Folder folder : store.getDefaultFolder().list("*")) {
                folder.open(javax.mail.Folder.READ_ONLY);
                for (javax.mail.Message message : folder.getMessages()) {
                    System.out.println("   " + folder.getFullName() + ": " + message.getFrom()[0] + " \"" + message.getSubject() + "\"");
                    printPart(message);
                }
                folder.close(false);
            }
            store.close();
        }

        /**
         * A tap on the element of the shown web page that holds the text, as the page's script
         * (assets/secure/pelmetia.js) handles it: a show-message button or a secure attachment
         * goes to the app's jsBridge, any other link to the page's WebViewClient.
         */
        private static void tap(View root, String text) throws Exception {
            WebView webView = findShown(root, WebView.class);
            ShadowWebView.LoadDataWithBaseURL page = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
            Element element = page == null ? null : Jsoup.parse(page.data, page.baseUrl).getElementsContainingOwnText(text).first();
            if (element == null) {
                throw new IllegalArgumentException("No shown page element with text: " + text);
            }
            Object bridge = shadowOf(webView).getJavascriptInterface("jsBridge");
            Element button = closest(element, "pelmetia-show-secure-message");
            Element attachment = closest(element, "pelmetia-attachment");
            Element link = attachment != null && closest(element, "pelmetia-attachment-link") == null
                    ? attachment.selectFirst(".pelmetia-attachment-link") : closest(element, null);
            // The page's script does not run here: the tap is mapped onto the loaded HTML with
            // Jsoup and the bridge method is invoked on this thread, whereas a WebView calls its
            // JavaScript interface methods on a background thread of its own.
            if (button != null) {
                bridge.getClass().getMethod("onShowSecureMessageClicked", String.class)
                        .invoke(bridge, button.attr("data-message-id"));
            } else if (attachment != null && link != null) {
                bridge.getClass().getMethod("onSecureAttachmentClicked", String.class)
                        .invoke(bridge, link.hasAttr("href") ? link.attr("href") : link.text());
            } else if (link != null) {
                final Uri url = Uri.parse(link.absUrl("href").isEmpty() ? link.attr("href") : link.absUrl("href"));
                // Only the WebViewClient hears of the link, and its return value is ignored, so
                // the page never navigates here, whereas a WebView loads the link when the client
                // returns false.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
                    @Override public Uri getUrl() { return url; }
                    @Override public boolean isForMainFrame() { return true; }
                    @Override public boolean isRedirect() { return false; }
                    @Override public boolean hasGesture() { return true; }
                    @Override public String getMethod() { return "GET"; }
                    @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                });
            }
        }

        /** The element or its nearest parent with the class (or, for null, the nearest link). */
        private static Element closest(Element element, String className) {
            for (Element e = element; e != null; e = e.parent()) {
                if (className == null ? e.tagName().equals("a") : e.hasClass(className)) {
                    return e;
                }
            }
            return null;
        }

        private static <T extends View> T findShown(View view, Class<T> type) {
            if (type.isInstance(view) && view.isShown()) {
                return type.cast(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findShown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * Android's device settings screens, answered as a user who agrees: the app becomes device
         * administrator, the device password meets the policy, the storage is encrypted.
         */
        private boolean answerDeviceSettings(Intent intent) {
            ShadowDevicePolicyManager devicePolicy = shadowOf(app.getSystemService(DevicePolicyManager.class));
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
                // No screen is shown and nothing is checked: whatever component the intent names
                // becomes an active admin at once.
                devicePolicy.setActiveAdmin(intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            } else if (DevicePolicyManager.ACTION_SET_NEW_PASSWORD.equals(intent.getAction())) {
                // The password is only reported sufficient and no password is set, while Android's
                // screen has the user choose one.
                devicePolicy.setActivePasswordSufficient(true);
            } else if (DevicePolicyManager.ACTION_START_ENCRYPTION.equals(intent.getAction())) {
                // Encryption is reported active immediately, with none of the time or confirmation
                // that Android's encryption takes.
                devicePolicy.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
            } else {
                return false;
            }
            System.out.println("== Device settings: " + intent.getAction() + " (agreed)");
            return true;
        }

        /** The device's Google account (host.googleAccount), if any. */
        private static final String GOOGLE_ACCOUNT = System.getProperty("host.googleAccount", "");

        /** The links that mailbox: printed, for open:#n. */
        private static final List<String> LINKS = new ArrayList<>();

        private static void printPart(javax.mail.Part part) throws Exception {
            if (part.isMimeType("multipart/*")) {
                javax.mail.Multipart multipart = (javax.mail.Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    printPart(multipart.getBodyPart(i));
                }
            } else if (part.getFileName() != null) {
                System.out.println("     attachment " + part.getFileName());
            } else if (part.isMimeType("text/*")) {
                Document page = Jsoup.parse(String.valueOf(part.getContent()));
                String text = page.text();
                System.out.println("     " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
                for (Element link : page.select("a[href^=http]")) {
                    LINKS.add(link.attr("href"));
                    System.out.println("     link #" + LINKS.size() + " " + link.attr("href"));
                }
            }
        }

        /** The latest dialog showing on the activity (or on no activity), if any. */
        private static Dialog dialog(Activity activity) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Context context = dialogs.get(i).getContext();
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (dialogs.get(i).isShowing() && (context == activity || !(context instanceof Activity))) {
                    return dialogs.get(i);
                }
            }
            return null;
        }

        private static MenuItem findItem(Menu menu, String title) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                MenuItem found = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
                if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                    return item;
                } else if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** Clicks the nearest clickable view holding this one, or the list row holding it, as a touch would. */
        private static void click(View view) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() && !v.isEnabled()) {
                    System.out.println("   (not enabled: the touch does nothing)");
                    return;
                } else if (v.isClickable()) {
                    v.performClick();
                    return;
                } else if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            view.performClick();
        }

        private static String idName(View view) {
            try {
                return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        /**
         * The shown view for the step kind: for click one whose text is the label, for type a field
         * with that hint or id name, for select a spinner with that id name or right after a label
         * (lastLabel[0], the text view before it) with that text.
         */
        private static View find(View view, String kind, String label, String[] lastLabel) {
            if (!view.isShown()) {
                return null;
            }
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
            boolean field = view instanceof EditText;
            if (kind.equals("click") && label.equals(text)
                    || kind.equals("type") && field && (label.equals(idName(view))
                            || ((EditText) view).getHint() != null && label.equals(((EditText) view).getHint().toString()))
                    || kind.equals("select") && view instanceof Spinner
                            && (label.equals(idName(view)) || label.equals(lastLabel[0]))) {
                return view;
            } else if (text != null && !field) {
                lastLabel[0] = text;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), kind, label, lastLabel);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private ComponentName resolve(Intent intent) {
            if (intent.getComponent() != null) {
                return intent.getComponent();
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }

        private Entry top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        /**
         * Starts the activity for the intent as the activity manager would, on behalf of caller
         * (for its result when requestCode >= 0), or hands the intent to another app.
         */
        private void start(Intent intent, Entry caller, int requestCode) throws Exception {
            ComponentName component = resolve(intent);
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                String file = System.getProperty("host.file", "");
                // Only ACTION_GET_CONTENT is answered with host.file; an ACTION_OPEN_DOCUMENT
                // request is handed to another app and gets no result, unlike on Android, where a
                // system picker serves both.
                boolean picker = Intent.ACTION_GET_CONTENT.equals(intent.getAction());
                // These answers are queued as the caller's results with no screen in between, so
                // resumeTop only pauses and resumes the caller around them; it is never stopped,
                // as it would be under Android's settings screen.
                if (caller != null && requestCode >= 0 && answerDeviceSettings(intent)) {
                    caller.results.add(new Object[] {requestCode, Activity.RESULT_OK, null});
                    return;
                }
                if (component != null && component.getClassName().endsWith(".ChooseTypeAndAccountActivity")
                        && caller != null && requestCode >= 0 && !GOOGLE_ACCOUNT.isEmpty()) {
                    // Android's account picker, answered with the device's Google account.
                    System.out.println("== Account picker: " + GOOGLE_ACCOUNT);
                    caller.results.add(new Object[] {requestCode, Activity.RESULT_OK, new Intent()
                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE_ACCOUNT)
                            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google")});
                    return;
                }
                if (picker && caller != null && requestCode >= 0 && !file.isEmpty()) {
                    // Android's file picker, answered with the file given as host.file.
                    System.out.println("== File picker: " + file);
                    caller.results.add(new Object[] {requestCode, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile()))});
                    return;
                }
                // An intent that resolves to no activity is only printed here, where Android's
                // startActivity would have thrown ActivityNotFoundException into the app. A caller
                // that asked for a result never gets one for an intent handed to another app.
                System.out.println("== Handed to another app: " + describe(intent, component));
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                        && "content".equals(intent.getData().getScheme())) {
                    try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                        String content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                        System.out.println("   which reads: " + (content.length() > 300 ? content.substring(0, 300) + "…" : content));
                    }
                }
                return;
            }
            System.out.println("== Started: " + describe(intent, component));
            int flags = intent.getFlags();
            // With a requestCode of 0 or more the flag is ignored here, whereas Android refuses a
            // start that both forwards and requests a result.
            if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && caller != null && requestCode < 0) {
                requestCode = caller.requestCode;
                Entry forwarder = caller;
                caller = caller.caller;
                forwarder.caller = null;
            }
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                // Every activity of the single stack is finished, where Android clears only the
                // task the intent starts in.
                stack.forEach(entry -> entry.activity().finish());
            }
            dropFinished(false);
            Entry below = top();
            if (below != null && below.resumed) {
                below.controller.pause();
                below.resumed = false;
            }
            Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            stack.add(new Entry(Robolectric.buildActivity(activityClass, intent), caller, requestCode));
            top().controller.setup();
            if (below != null && !below.stopped) {
                if (!below.activity().isFinishing()) {
                    // The saved bundle is dropped, so no activity is ever destroyed and recreated
                    // from saved state here, as Android may do for a stopped activity or on a
                    // configuration change.
                    below.controller.saveInstanceState(new Bundle());
                }
                below.controller.stop();
                below.stopped = true;
            }
        }

        /** Destroys the finished activities, handing each result to its caller, and resumes the top one. */
        private void dropFinished(boolean resume) {
            for (Entry entry : new ArrayList<>(stack)) {
                if (!entry.activity().isFinishing()) {
                    continue;
                }
                boolean wasTop = entry == top();
                stack.remove(entry);
                if (entry.resumed) {
                    entry.controller.pause();
                }
                Entry caller = entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller) ? entry.caller : null;
                int resultCode = shadowOf(entry.activity()).getResultCode();
                if (caller != null) {
                    caller.results.add(new Object[] {entry.requestCode, resultCode, shadowOf(entry.activity()).getResultIntent()});
                }
                if (wasTop && resume) {
                    resumeTop();
                }
                if (!entry.stopped) {
                    entry.controller.stop();
                }
                entry.controller.destroy();
                System.out.println("== Finished: " + entry.activity().getClass().getSimpleName() + (caller == null ? ""
                        : ", result " + resultCode + " to " + caller.activity().getClass().getSimpleName()));
            }
            if (resume) {
                resumeTop();
            }
        }

        /** Brings the top activity to resumed, handing it its pending results first. */
        private void resumeTop() {
            Entry top = top();
            if (top == null || top.resumed && top.results.isEmpty()) {
                return;
            }
            if (top.resumed) {
                top.controller.pause();
            }
            if (top.stopped) {
                top.controller.restart();
            }
            for (Object[] result : top.results) {
                shadowOf(top.activity()).internalCallDispatchActivityResult(null, (int) result[0], (int) result[1], (Intent) result[2]);
            }
            top.results.clear();
            top.controller.resume().topActivityResumed(true);
            top.resumed = true;
            top.stopped = false;
        }

        /**
         * Runs the main looper with its clock following real time, starts and finishes activities as
         * asked, and prints the top screen once at least minMillis have passed and the app is quiet.
         */
        private void settle(long minMillis) throws Exception {
            long begin = System.currentTimeMillis();
            int starts = 0;
            int quiet = 0;
            while (true) {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - clock), TimeUnit.MILLISECONDS);
                clock = now;
                List<Toast> shownToasts = shadowOf(app).getShownToasts();
                for (; toasts < shownToasts.size(); toasts++) {
                    System.out.println("== Toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
                }
                for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    if (notifications.add(notification)) {
                        System.out.println("== Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                                + ": " + notification.extras.get(Notification.EXTRA_TEXT));
                    }
                }
                List<IntentForResult> started = new ArrayList<>();
                for (IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                    started.add(0, next);
                }
                shadowOf(app).clearNextStartedActivities();
                Entry top = top();
                if (!started.isEmpty() || stack.stream().anyMatch(entry -> entry.activity().isFinishing())) {
                    if (top != null && top.activity() != shown) {
                        printScreen(shown = top.activity());
                    }
                    for (IntentForResult next : started) {
                        // This cap has no counterpart in Android: more than ten starts within one
                        // settle call fail the run, which stops start loops.
                        if (++starts > MAX_STARTS) {
                            throw new IllegalStateException("More than " + MAX_STARTS + " activities started in a step");
                        }
                        start(next.intent, top, next.requestCode);
                    }
                    dropFinished(true);
                    quiet = 0;
                    continue;
                }
                quiet = appBusy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
                if (quiet >= 3 && now - begin >= minMillis) {
                    break;
                } else if (now - begin > minMillis + SETTLE_MILLIS) {
                    System.out.println("   (app still busy after " + SETTLE_MILLIS / 1000 + " s)");
                    break;
                }
                Thread.sleep(POLL_MILLIS);
            }
            if (top() == null) {
                System.out.println("   (no activity left)");
            } else {
                printScreen(shown = top().activity());
            }
        }

        /**
         * Whether a thread other than this one and the host's servers runs app code (or a RoboSpice
         * request, which sleeps between retries) and isn't parked or waiting.
         */
        private static boolean appBusy() {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] frames = thread.getValue();
                Thread.State state = thread.getKey().getState();
                boolean sleeping = frames.length > 0 && frames[0].getClassName().equals("java.lang.Thread")
                        && frames[0].getMethodName().startsWith("sleep");
                if (thread.getKey() == Thread.currentThread()
                        || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED && !sleeping) {
                    continue;
                }
                boolean app = false;
                for (StackTraceElement frame : frames) {
                    String name = frame.getClassName();
                    if (name.startsWith("com.icegreen.") || name.startsWith("backend.")) {
                        app = false;
                        break;
                    }
                    app |= name.startsWith("com.pelmetia.") || name.startsWith("com.melletix.")
                            || name.startsWith("com.octo.android.robospice.request.");
                }
                if (app) {
                    return true;
                }
            }
            return false;
        }

        private static String describe(Intent intent, ComponentName component) {
            StringBuilder text = new StringBuilder(component == null ? "(no activity)" : component.getClassName());
            if (intent.getAction() != null) {
                text.append(" action=").append(intent.getAction());
            }
            if (intent.getData() != null) {
                text.append(" data=").append(intent.getData());
            }
            if (intent.getType() != null) {
                text.append(" type=").append(intent.getType());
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
            Dialog dialog = dialog(activity);
            if (dialog != null) {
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
                text = text == null && view instanceof CompoundButton ? "" : text;
                if (text != null && (text.length() > 0 || view instanceof CompoundButton)) {
                    String state = view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? "[x] " : "[ ] " : "";
                    System.out.println("     " + (state + text).trim());
                }
            }
            ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView
                    ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
            if (page != null && page.data != null) {
                String html = page.data.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>|</h[1-6]>", "\n");
                for (String line : Jsoup.parse(html).body().wholeText().split("\n")) {
                    if (!line.trim().isEmpty()) {
                        System.out.println("     " + line.trim());
                    }
                }
            } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
                System.out.println("     (page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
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
