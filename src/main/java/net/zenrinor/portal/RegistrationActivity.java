/*
 * Collects a new customer's registration on one screen built in code and submits it to the portal.
 * Province, regency, district and village spinners are chained, so picking a level loads the next
 * list and resets the levels below it, and picking a district also fills the code prefix and asks
 * the server for a customer code. All network calls run one at a time on a single background
 * executor, and results come back to the UI thread. On submit, the form is turned into a draft and
 * validated, the code is checked against the server, and the fields and an optional house photo
 * are posted as multipart. The new customer code is then returned to the caller as the activity
 * result.
 */
package net.zenrinor.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegistrationActivity extends Activity {
    private PortalApi api;
    /**
     * One worker thread, so region lookups, code generation and submission run strictly in the
     * order they were queued. After a district pick, the village list therefore arrives before the
     * generated code.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private RegionPicker regions;
    /**
     * Each array holds the last list loaded for its level, and spinner position p maps to index p
     * - 1 because position 0 is always the placeholder.
     */
    private JSONArray provinces = new JSONArray(), regencies = new JSONArray(), districts = new JSONArray(), villages = new JSONArray();
    private Spinner province, regency, district, village;
    private EditText fullName, codePrefix, customerCode, phone, whatsapp, email, coordinates, address, identity, password, confirm;
    private TextView status, photoStatus;
    private CheckBox terms;
    private Button submit;
    /**
     * At most one of these two is set at a time, since onActivityResult clears the other whenever
     * a photo arrives.
     */
    private Uri selectedPhoto;
    private Bitmap cameraPhoto;

    /**
     * The API is created before the picker that wraps it, and the view is built before provinces
     * are requested, so the province spinner exists when the result is filled in.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        api = new PortalApi(getApplicationContext());
        regions = new RegionPicker(api);
        setContentView(buildView());
        loadProvinces();
    }

    private View buildView() {
        LinearLayout root = column(); root.setPadding(dp(20), dp(16), dp(20), dp(24));
        title(root, "Registrasi Pelanggan", 26);
        note(root, "Isi data pelanggan untuk membuat akun portal baru.");
        label(root, "Nama lengkap"); fullName = field(root, "Nama lengkap", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        label(root, "Provinsi"); province = spinner(root, "-- Pilih Provinsi --");
        label(root, "Kabupaten/kota"); regency = spinner(root, "-- Pilih kabupaten/kota --");
        label(root, "Kecamatan"); district = spinner(root, "-- Pilih kecamatan --");
        label(root, "Kelurahan/desa"); village = spinner(root, "-- Pilih kelurahan/desa --");
        label(root, "Prefix kode pelanggan"); codePrefix = field(root, "Terisi otomatis dari kecamatan", InputType.TYPE_CLASS_NUMBER); codePrefix.setEnabled(false);
        label(root, "Kode pelanggan"); customerCode = field(root, "Generate otomatis", InputType.TYPE_CLASS_TEXT); customerCode.setEnabled(false);
        label(root, "Nomor telepon"); phone = field(root, "628xxxxxxxxxx atau 08xxxxxxxxxx", InputType.TYPE_CLASS_PHONE);
        label(root, "Nomor WhatsApp"); whatsapp = field(root, "Opsional jika sama dengan telepon", InputType.TYPE_CLASS_PHONE);
        label(root, "Email"); email = field(root, "opsional", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        label(root, "Detail alamat"); address = field(root, "Nama jalan, RT/RW, patokan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label(root, "NIK / KTP"); identity = field(root, "Opsional, 16 digit", InputType.TYPE_CLASS_NUMBER);
        label(root, "Koordinat GPS"); coordinates = field(root, "-5.123456,105.123456", InputType.TYPE_CLASS_TEXT);
        label(root, "Password"); password = field(root, "Opsional, minimal 4 karakter", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setSaveEnabled(false);
        label(root, "Konfirmasi password"); confirm = field(root, "Ulangi password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); confirm.setSaveEnabled(false);

        button(root, "Pilih foto rumah", v -> choosePhoto(), false);
        photoStatus = text(root, "Foto rumah opsional untuk registrasi.", 13, PortalTheme.MUTED);
        terms = new CheckBox(this); terms.setText("Saya menyetujui pendaftaran pelanggan"); terms.setTextColor(PortalTheme.INK); root.addView(terms, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        status = text(root, "", 13, PortalTheme.MUTED);
        submit = button(root, "Daftar", v -> submitRegistration(), true);
        button(root, "Kembali ke login", v -> finish(), false);

        // Choosing a placeholder (position 0) clears the next level; any other position loads the
        // next level for the code at p - 1.
        province.setOnItemSelectedListener(new SimpleSelectionListener() { @Override void selected(int pos) { if (pos == 0) clearSpinner(regency, "-- Pilih kabupaten/kota --"); else loadRegencies(optionCode(provinces, pos - 1)); }});
        regency.setOnItemSelectedListener(new SimpleSelectionListener() { @Override void selected(int pos) { if (pos == 0) clearSpinner(district, "-- Pilih kecamatan --"); else loadDistricts(optionCode(regencies, pos - 1)); }});
        // A real district selection sets the prefix from the district code, queues the village
        // load and then queues code generation. The placeholder empties the prefix, the code and
        // the village list.
        district.setOnItemSelectedListener(new SimpleSelectionListener() { @Override void selected(int pos) { if (pos == 0) { codePrefix.setText(""); customerCode.setText(""); clearSpinner(village, "-- Pilih kelurahan/desa --"); } else { String code = optionCode(districts, pos - 1); codePrefix.setText(code); loadVillages(code); generateCode(code); }}});
        ScrollView scroll = new ScrollView(this); scroll.addView(root); return scroll;
    }

    /**
     * Each loader replaces its array and rebuilds its spinner on the UI thread. The regency and
     * district loaders also reset every level below, so stale lower selections cannot be submitted
     * with a new parent.
     */
    private void loadProvinces() { runRequest(() -> regions.loadProvinces(), value -> { provinces = value; fill(province, value, "-- Pilih Provinsi --"); }); }
    private void loadRegencies(String province) { runRequest(() -> regions.loadRegencies(province), value -> { regencies = value; fill(regency, value, "-- Pilih kabupaten/kota --"); clearSpinner(district, "-- Pilih kecamatan --"); clearSpinner(village, "-- Pilih kelurahan/desa --"); }); }
    private void loadDistricts(String regency) { runRequest(() -> regions.loadDistricts(regency), value -> { districts = value; fill(district, value, "-- Pilih kecamatan --"); clearSpinner(village, "-- Pilih kelurahan/desa --"); }); }
    private void loadVillages(String district) { runRequest(() -> regions.loadVillages(district), value -> { villages = value; fill(village, value, "-- Pilih kelurahan/desa --"); }); }
    /**
     * The prefix is URL-encoded into the query. A response without customer_code leaves the code
     * field empty, which validation then reports.
     */
    private void generateCode(String prefix) { runRequest(() -> api.get("/api/register/generate-code?prefix=" + encode(prefix)), value -> customerCode.setText(value.optString("customer_code", ""))); }

    /**
     * Request code PICK_GALLERY is the gallery and TAKE_CAMERA is the camera. onActivityResult uses
     * the same codes to tell the results apart.
     */
    private void choosePhoto() { new AlertDialog.Builder(this).setTitle("Foto rumah").setItems(new String[]{"Pilih dari galeri", "Ambil dengan kamera"}, (dialog, which) -> { if (which == 0) startActivityForResult(PhotoUploadController.galleryIntent(), PhotoUploadController.PICK_GALLERY); else startActivityForResult(PhotoUploadController.cameraIntent(), PhotoUploadController.TAKE_CAMERA); }).show(); }

    /**
     * Flow: validate locally, check the code is unused, then post. The submit button stays
     * disabled from the check until a clash or failure turns it back on.
     */
    private void submitRegistration() {
        // Only one message is shown, chosen by the fixed priority in firstError.
        RegistrationValidation.Result result = RegistrationValidation.validate(draft()); if (!result.valid) { status.setText(firstError(result)); return; }
        submit.setEnabled(false); status.setText("Memeriksa kode pelanggan…");
        requests.execute(() -> {
            try {
                // A code that already exists stops the submission here and re-enables the button
                // so the user can pick a district again for a new code.
                JSONObject check = api.get("/api/register/check-code?customer_code=" + encode(result.normalized.customerCode)); if (check.optBoolean("exists", false)) { runOnUiThread(() -> { submit.setEnabled(true); status.setText("Kode pelanggan sudah digunakan. Generate ulang."); }); return; }
                runOnUiThread(() -> status.setText("Menyimpan pendaftaran…"));
                // The rendered JSON is copied into an insertion-ordered map of strings, which is
                // the form postMultipart takes.
                JSONObject source = RegistrationRenderer.fields(result.normalized); Map<String, String> fields = new LinkedHashMap<>(); Iterator<String> keys = source.keys(); while (keys.hasNext()) { String key = keys.next(); fields.put(key, source.optString(key, "")); }
                // A gallery image takes precedence over a camera bitmap, and with neither the
                // request is posted without a photo.
                PortalApi.MultipartFile photo = selectedPhoto != null ? PhotoUploadController.fromUri(this, selectedPhoto) : cameraPhoto != null ? PhotoUploadController.fromCameraBitmap(cameraPhoto) : null;
                JSONObject response = api.postMultipart("/api/register", fields, photo);
                // The server's code is preferred, with the locally validated code as fallback, and
                // default_password falls back to an empty string. The result is set before the
                // window check, so the caller receives it even when no dialog can be shown.
                runOnUiThread(() -> { Intent intent = new Intent(); intent.putExtra("customer_code", response.optString("customer_code", result.normalized.customerCode)); intent.putExtra("default_password", response.optString("default_password", "")); setResult(RESULT_OK, intent);
                    // A form that was left or destroyed meanwhile has no window for the dialog.
                    if (isFinishing() || isDestroyed()) return;
                    // Both the button and dismissal finish the activity, and the isFinishing check
                    // keeps the dismiss listener from finishing it a second time.
                    new AlertDialog.Builder(this).setTitle("Pendaftaran berhasil").setMessage("Kode pelanggan: " + intent.getStringExtra("customer_code") + "\nSilakan lanjutkan login dengan password yang Anda buat atau password default dari portal.").setPositiveButton("Ke login", (d, w) -> finish()).setOnDismissListener(d -> { if (!isFinishing()) finish(); }).show(); });
            } catch (Exception e) { runOnUiThread(() -> { submit.setEnabled(true); status.setText(e instanceof PortalApi.ApiException ? e.getMessage() : "Pendaftaran belum berhasil."); }); }
        });
    }

    /**
     * Argument order must match the RegistrationDraft constructor. Region codes and names come
     * from the spinner positions, not from text fields.
     */
    private RegistrationValidation.RegistrationDraft draft() { return new RegistrationValidation.RegistrationDraft(value(fullName), value(codePrefix), value(customerCode), value(phone), value(whatsapp), value(email), value(coordinates), selectedCode(province, provinces), selectedName(province, provinces), selectedCode(regency, regencies), selectedName(regency, regencies), selectedCode(district, districts), selectedName(district, districts), selectedCode(village, villages), selectedName(village, villages), value(address), value(identity), value(password), value(confirm), terms.isChecked()); }
    /**
     * Keys are checked in this fixed order and the first message found wins. If no listed key has
     * an error, the generic prompt is returned.
     */
    private String firstError(RegistrationValidation.Result r) { for (String key : new String[]{"terms", "full_name", "province", "regency", "district", "customer_code", "phone", "email", "coordinates", "password", "confirm_password"}) { if (r.error(key) != null) return r.error(key); } return "Lengkapi data pendaftaran."; }

    private interface Request<T> { T run() throws Exception; }
    private interface Result<T> { void accept(T value); }
    /**
     * Runs the request off the UI thread and delivers either the value or an error message to the
     * UI thread. A failure with no message shows the generic load-failure text.
     */
    private <T> void runRequest(Request<T> request, Result<T> result) { requests.execute(() -> { try { T value = request.run(); runOnUiThread(() -> result.accept(value)); } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage() == null ? "Gagal memuat data." : e.getMessage())); } }); }
    /**
     * Cancelled or failed picks are ignored. The camera result is read from the "data" extra,
     * which may be null; in that case photoStatus reports the photo as unavailable.
     */
    @Override public void onActivityResult(int req, int result, Intent data) { super.onActivityResult(req, result, data); if (result != RESULT_OK) return; if (req == PhotoUploadController.PICK_GALLERY && data != null) { selectedPhoto = data.getData(); cameraPhoto = null; photoStatus.setText("Foto galeri siap diunggah."); } else if (req == PhotoUploadController.TAKE_CAMERA && data != null) { cameraPhoto = data.getParcelableExtra("data"); selectedPhoto = null; photoStatus.setText(cameraPhoto == null ? "Foto kamera belum tersedia." : "Foto kamera siap diunggah."); } }
    /**
     * Stops the executor, so queued lookups or a pending submission are abandoned when the screen
     * is destroyed.
     */
    @Override protected void onDestroy() { requests.shutdownNow(); super.onDestroy(); }

    private Spinner spinner(LinearLayout parent, String initial) { Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{initial})); parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); return spinner; }
    /**
     * The placeholder is inserted first, which is why every selection index is shifted by one.
     */
    private void fill(Spinner spinner, JSONArray source, String placeholder) { List<String> names = new ArrayList<>(); names.add(placeholder); for (int i = 0; i < source.length(); i++) names.add(RegionPicker.optionName(source.optJSONObject(i))); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)); }
    private void clearSpinner(Spinner spinner, String placeholder) { spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{placeholder})); }
    /**
     * Position 0 or no selection (-1) gives "". Position 3, for example, reads the code of source
     * index 2.
     */
    private String selectedCode(Spinner spinner, JSONArray source) { return spinner.getSelectedItemPosition() <= 0 ? "" : optionCode(source, spinner.getSelectedItemPosition() - 1); }
    private String selectedName(Spinner spinner, JSONArray source) { return spinner.getSelectedItemPosition() <= 0 ? "" : RegionPicker.optionName(source.optJSONObject(spinner.getSelectedItemPosition() - 1)); }
    private static String optionCode(JSONArray source, int index) { return RegionPicker.optionCode(source.optJSONObject(index)); }
    /**
     * Adapts the two-method listener to a single callback that receives only the position. Nothing
     * happens when the selection is cleared.
     */
    private abstract static class SimpleSelectionListener implements AdapterView.OnItemSelectedListener { @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected(position); } @Override public void onNothingSelected(AdapterView<?> parent) {} abstract void selected(int position); }
    /**
     * Trimmed so that input made only of spaces counts as empty in validation.
     */
    private String value(EditText field) { return field.getText().toString().trim(); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView text(LinearLayout p, String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); p.addView(t); return t; }
    private void title(LinearLayout p, String s, int sp) { TextView t = text(p, s, sp, PortalTheme.INK); t.setTypeface(null, android.graphics.Typeface.BOLD); t.setPadding(0, dp(6), 0, dp(6)); } private void label(LinearLayout p, String s) { title(p, s, 15); } private void note(LinearLayout p, String s) { text(p, s, 13, PortalTheme.MUTED); }
    private EditText field(LinearLayout p, String hint, int type) { EditText e = new EditText(this); e.setHint(hint); e.setInputType(type); e.setSingleLine(true); e.setPadding(dp(12), dp(8), dp(12), dp(8)); e.setTextColor(PortalTheme.INK); e.setBackground(PortalTheme.round(this, PortalTheme.BG, 10)); p.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54))); return e; }
    private Button button(LinearLayout p, String s, View.OnClickListener click, boolean primary) { Button b = new Button(this); b.setText(s); PortalTheme.styleButton(this, b, primary); b.setOnClickListener(click); p.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); return b; }
    private int dp(int value) { return PortalTheme.dp(this, value); }
    /**
     * If encoding throws, an empty string is sent instead of the raw value.
     */
    private String encode(String raw) { try { return URLEncoder.encode(raw, "UTF-8"); } catch (Exception ignored) { return ""; } }
}
