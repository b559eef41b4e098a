package net.zenrinor.portal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.zenrinor.portal.host.AndroidKeyStoreStandIn;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test gets its own portal stand-in with the shipped data, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalCase {
    static final String PAID = "3201010001", PAID_PASSWORD = "rahasia";
    static final String ISOLATED = "1871050002", ISOLATED_PASSWORD = "sandi123";

    private Process server;
    MainActivity app;

    @Rule
    public final ExternalResource portal = new ExternalResource() {
        @Override protected void before() throws Exception {
            AndroidKeyStoreStandIn.install();
            startPortal();
        }

        @Override protected void after() {
            stopPortal();
        }
    };

    void startPortal() throws Exception {
        server = new ProcessBuilder("python3", "stubs/portal/server.py", "--bind", "127.0.0.2",
                "--cert-dir", System.getenv("PORTAL_DIR")).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("portal stand-in did not start: " + line, line != null && line.startsWith("portal stand-in on"));
    }

    void stopPortal() {
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Freezes the stand-in, keeping its state, so that requests time out; or lets it run on. */
    void freezePortal(boolean frozen) throws Exception {
        new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
    }

    /** MainActivity as the launcher starts it, settled. */
    MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(launcher);
    }

    MainActivity launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle(app);
        return app;
    }

    /** Launches without a stored session, types the code and password into the sign-in form and presses "Masuk". */
    MainActivity signIn(String code, String password) {
        new SessionStore(RuntimeEnvironment.getApplication()).clear();
        launch();
        type(app.findViewById(R.id.login_code), code);
        type(app.findViewById(R.id.login_password), password);
        app.findViewById(R.id.login_submit).performClick();
        Host.settle(app);
        return app;
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    String screen() {
        return Host.screen(app);
    }

    void assertShows(String text) {
        assertShows(app, text);
    }

    static void assertShows(Activity activity, String text) {
        String screen = Host.screen(activity);
        assertTrue("expected \"" + text + "\" on screen:\n" + screen, screen.contains(text));
    }

    /** Clicks the view showing exactly this text (in the showing dialogs first), then lets the requests settle. */
    void click(String text) {
        click(app, text);
    }

    static void click(Activity activity, String text) {
        View view = onScreen(activity, v -> hasText(v, text));
        assertNotNull("no \"" + text + "\" on screen:\n" + Host.screen(activity), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Host.settle(activity);
    }

    /** The field with this hint in the showing dialogs, else on the screen. */
    EditText field(String hint) {
        return field(app, hint);
    }

    static EditText field(Activity activity, String hint) {
        View view = onScreen(activity, v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
        assertNotNull("no field \"" + hint + "\":\n" + Host.screen(activity), view);
        return (EditText) view;
    }

    /** Every view of this type below root, in screen order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        find(root, v -> type.isInstance(v) && !found.add(type.cast(v)));
        return found;
    }

    void back() {
        app.onBackPressed();
        Host.settle(app);
    }

    /** The first view that passes the test in the showing dialogs, newest first, then in the activity. */
    static View onScreen(Activity activity, Predicate<View> test) {
        for (Dialog dialog : Host.dialogs()) {
            View found = find(dialog.getWindow().getDecorView(), test);
            if (found != null) return found;
        }
        return find(activity.getWindow().getDecorView(), test);
    }

    /** Presses a button of the newest showing AlertDialog. */
    void dialogButton(int which) {
        ((AlertDialog) Host.dialogs().get(0)).getButton(which).performClick();
        Host.settle(app);
    }

    static boolean hasText(View view, String text) {
        return view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
    }

    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity the app started for a result. */
    Intent started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** What the payer's bank would do: the stand-in's own pay route. */
    static String pay(String orderNo) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://portal.provider.example/stand-in/pay/" + orderNo).openConnection();
        connection.setRequestMethod("POST");
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
