package net.zenrinor.portal;

import android.content.Intent;
import android.widget.EditText;

import net.zenrinor.portal.host.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs MainActivity in Robolectric, its host, with the launcher intent, and prints the
 * screen once its requests have settled. Given portal.code and portal.password, it signs in
 * through the form and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PortalStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        AndroidKeyStoreStandIn.install();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Host.settle(activity);
        System.out.println(Host.screen(activity));
        String code = System.getProperty("portal.code", "");
        if (code.isEmpty() || activity.findViewById(R.id.login_code) == null) return;
        ((EditText) activity.findViewById(R.id.login_code)).setText(code);
        ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("portal.password", ""));
        activity.findViewById(R.id.login_submit).performClick();
        Host.settle(activity);
        System.out.println("==== after \"Masuk\" ====");
        System.out.println(Host.screen(activity));
    }
}
