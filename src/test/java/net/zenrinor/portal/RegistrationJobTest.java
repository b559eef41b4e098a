/*
 * Drives the registration form under Robolectric through its refusals and a successful sign-up. A
 * helper picks the first region at each of three cascading levels, sets a fourth spinner, then
 * types name and phone, with Host.settle between steps so the form's request thread and
 * main-looper replies have run before the screen is read. The test then checks the consent
 * refusal, a taken customer code, and the result intent whose six-digit default password signs in.
 * A second form is destroyed while its registration is still in flight, to show the late reply
 * opens no dialog yet still sets the result code.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The registration form, started directly (PortalFeatureFlags keeps it off in the app). */
public class RegistrationJobTest extends PortalCase {
    /** Picks the first region of each level and types the name and phone. */
    private static void fill(RegistrationActivity form, String name, String phone) {
        // Lets whatever the form loads on start arrive before the spinners are looked up.
        Host.settle(form);
        List<Spinner> spinners = all(form.getWindow().getDecorView(), Spinner.class);
        // The first three spinners cascade, so each one is settled after its pick so that the next
        // level is filled before it is chosen.
        for (int level = 0; level < 3; level++) {
            spinners.get(level).setSelection(1);
            // The listener is called by hand so that the selection takes effect inside this loop
            // instead of on a later layout pass.
            spinners.get(level).getOnItemSelectedListener().onItemSelected(spinners.get(level), null, 1, 1);
            Host.settle(form);
        }
        // The fourth spinner feeds no further level, so it is only selected and no settle follows.
        spinners.get(3).setSelection(1);
        type(field(form, "Nama lengkap"), name);
        type(field(form, "628xxxxxxxxxx atau 08xxxxxxxxxx"), phone);
    }

    @Test public void aNewCustomerRegistersWithAGeneratedCodeAndSignsIn() throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fill(form, "Dewi Lestari", "0813 1111 2222");
        EditText code = field(form, "Generate otomatis");
        // The form fills this code itself; the exact value is kept so it can be typed back after
        // the taken code is refused.
        assertEquals("3201010002", code.getText().toString());
        // Consent is still unchecked, so this first submission must stop at the terms error.
        click(form, "Daftar");
        assertShows(form, "Persetujuan wajib dicentang");
        all(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        // PAID belongs to an existing customer, so the server refuses it as already used.
        type(code, PAID);
        click(form, "Daftar");
        assertShows(form, "Kode pelanggan sudah digunakan. Generate ulang.");
        type(code, "3201010002");
        click(form, "Daftar");
        assertShows(form, "Kode pelanggan: 3201010002");

        Intent result = shadowOf(form).getResultIntent();
        // The finished form hands back the new code and a default password as extras on an OK
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String password = result.getStringExtra("default_password");
        assertTrue(password.matches("\\d{6}"));
        // Signing in with the returned extras shows that the account really exists.
        signIn(result.getStringExtra("customer_code"), password);
        assertShows("Dewi Lestari");

        // A form destroyed while its registration was sent shows no dialog when the answer comes.
        ActivityController<RegistrationActivity> left = Robolectric.buildActivity(RegistrationActivity.class).setup();
        fill(left.get(), "Rina Wati", "0813 3333 4444");
        all(left.get().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        // Counted now so that only dialogs shown after this submission count.
        int shown = ShadowDialog.getShownDialogs().size();
        onScreen(left.get(), v -> hasText(v, "Daftar")).performClick();
        // An empty task queued behind the click's request returns once that request has run and
        // posted its reply, which then waits on the main looper.
        Host.requests(left.get()).submit(() -> { }).get();
        // Destroying before the looper idles means the reply runs against a form that is already
        // gone.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(Activity.RESULT_OK, shadowOf(left.get()).getResultCode());
    }
}
