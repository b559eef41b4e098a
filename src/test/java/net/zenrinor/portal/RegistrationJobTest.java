package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 26: the registration form, started directly (PortalFeatureFlags keeps it off in the app). */
public class RegistrationJobTest extends PortalCase {
    @Test public void aNewCustomerRegistersWithAGeneratedCodeAndSignsIn() {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Host.settle(form);
        List<Spinner> spinners = all(form.getWindow().getDecorView(), Spinner.class);
        for (int level = 0; level < 3; level++) {
            spinners.get(level).setSelection(1);
            spinners.get(level).getOnItemSelectedListener().onItemSelected(spinners.get(level), null, 1, 1);
            Host.settle(form);
        }
        spinners.get(3).setSelection(1);
        EditText code = field(form, "Generate otomatis");
        assertEquals("3201010002", code.getText().toString());
        type(field(form, "Nama lengkap"), "Dewi Lestari");
        type(field(form, "628xxxxxxxxxx atau 08xxxxxxxxxx"), "0813 1111 2222");
        click(form, "Daftar");
        assertShows(form, "Persetujuan wajib dicentang");
        all(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        type(code, PAID);
        click(form, "Daftar");
        assertShows(form, "Kode pelanggan sudah digunakan. Generate ulang.");
        type(code, "3201010002");
        click(form, "Daftar");
        assertShows(form, "Kode pelanggan: 3201010002");

        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String password = result.getStringExtra("default_password");
        assertTrue(password.matches("\\d{6}"));
        signIn(result.getStringExtra("customer_code"), password);
        assertShows("Dewi Lestari");
    }
}
