/*
 * Takes a signed-in customer through paying one bill by QRIS. It reads the bill quote from the
 * intent and looks up the account on a single background worker. It then restores that customer's
 * saved order or shows a preview from which a new order is created. The order response, called the
 * receipt, is saved per customer, shown with its amount breakdown, countdown and QR image, and
 * refreshed by polling the order's path while it is pending. Background results return to the UI
 * thread and are dropped once generation has moved on or the activity is ending, and problem()
 * swaps the page for an error screen whose retry resumes from the right step.
 */
package net.zenrinor.portal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class QrisActivity extends Activity {
  private static final int TEAL = PortalTheme.TEAL, INK = Color.rgb(22, 45, 57), MUTED = PortalTheme.MUTED;
  /**
   * One thread runs every network call, store load or save, and PNG write in submission order, so
   * a status check queued behind order creation waits for it; onDestroy stops it with shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper so tick and its view updates run on the UI thread.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private PortalApi api;
  private SessionStore paymentStore;
  /**
   * quote is the bill from the intent and is not replaced after onCreate; receipt is the order
   * response on screen and is null during the preview and the error screen.
   */
  private JSONObject quote, receipt;
  private LinearLayout page;
  private TextView countdown, connection;
  private ImageView qrView;
  private Button saveButton, checkButton;
  private Bitmap qrBitmap;
  /**
   * expires is in server time, and clockOffset (server minus device millis) is added to
   * currentTimeMillis wherever it is compared; lastCheck uses elapsedRealtime, so changing the
   * device clock does not change the polling interval.
   */
  private long expires, clockOffset, lastCheck;
  /**
   * Captured by background tasks when they start; stale() drops their results once it has been
   * raised.
   */
  private int generation;
  /**
   * verifiedStatus becomes true only after this session's order creation or status check, so a
   * receipt restored from storage shows no QR until the portal has confirmed it.
   */
  private boolean checking, busy, visible, verifiedStatus;
  /**
   * The account lookup that onCreate starts. retryFromProblem runs it again while it has not
   * succeeded, that is while paymentStore is still null.
   */
  private Runnable lookup;
  /**
   * Runs once a second while visible and a receipt exists, and starts a check at most every 10000
   * ms. For example, with lastCheck at 50000 a tick at 59000 only updates the countdown and one at
   * 60000 also checks.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!visible || receipt == null) return;
      updateCountdown();
      if (QrisRules.pending(order().optString("status")) && !checking && SystemClock.elapsedRealtime() - lastCheck >= 10000) checkStatus();
      timer.postDelayed(this, 1000);
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    api = new PortalApi(getApplicationContext());
    layout();
    // An extra that does not parse as a JSON object leaves quote null and goes straight to the
    // error screen, where retry finishes the activity.
    try { quote = new JSONObject(getIntent().getStringExtra("quote")); }
    catch (Exception e) { problem("Informasi tagihan tidak tersedia. Kembali dan muat ulang tagihan."); return; }
    note("Memeriksa akun pembayaran…");
    // Kept in a field so retryFromProblem can submit the same lookup again; the store is named by
    // customer id, so a saved order is only restored for the account that created it.
    worker.execute(lookup = () -> {
      try {
        JSONObject me = api.get("/api/me");
        // Raised as an ApiException so message() shows this text rather than the generic
        // connection hint.
        if (!me.optBoolean("authenticated")) throw new PortalApi.ApiException(401, "Sesi berakhir. Silakan masuk kembali.");
        long customer = me.getJSONObject("customer").getLong("id");
        paymentStore = new SessionStore(getApplicationContext(), "qris_payment_" + customer);
        String saved = paymentStore.load(); JSONObject stored = saved == null ? null : new JSONObject(saved);
        // A restored receipt is checked at once because verifiedStatus is still false and its QR
        // stays hidden until the check succeeds.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { if (stored != null) { receipt = stored; renderReceipt(); checkStatus(); } else preview(); } });
      } catch (Exception e) { showFailure(e); }
    });
  }

  private void layout() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(243, 247, 249));
    // From API 30 the window draws behind the system bars and the listener below pads the root by
    // the bar and cutout insets; older versions use the system window insets.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((view, insets) -> { if (Build.VERSION.SDK_INT >= 30) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; } view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    TextView header = new TextView(this); header.setText("‹  Pembayaran QRIS"); header.setTextSize(22); header.setTextColor(INK); header.setPadding(dp(20), dp(18), dp(20), dp(18));
    header.setOnClickListener(view -> finish()); root.addView(header);
    ScrollView scroll = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), 0, dp(20), dp(24));
    // Height 0 with weight 1 makes the scroll area fill whatever space the header leaves.
    scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
  }
  private void preview() {
    // Clearing receipt also makes tick and checkStatus do nothing while the preview shows.
    receipt = null; verifiedStatus = false; qrBitmap = null; page.removeAllViews();
    JSONObject pu = quote.optJSONObject("pu");
    if (pu == null) { problem("Layanan pembayaran tidak tersedia. Muat ulang tagihan."); return; }
    text("Konfirmasi tagihan", 23, INK);
    row("Paket", pu.optString("plan_name", "—")); row("Akun layanan", pu.optString("username", "—"));
    row("Periode", quote.optInt("periodMonths", 1) + " bulan"); row("Nominal tagihan", DisplayFormat.money(quote.optString("amount")));
    note("Biaya admin, jika ada, akan ditampilkan dalam total QRIS. Periksa total tersebut sebelum membayar.");
    button("Buat QRIS", view -> createOrder()); button("Kembali ke tagihan", view -> finish());
  }

  private void createOrder() {
    // busy blocks a second tap from creating a second order, and a null store means the account
    // lookup has not succeeded.
    if (busy || paymentStore == null) return;
    // Raising generation makes any earlier order creation or status check still running stale.
    busy = true; page.removeAllViews(); text("Menyiapkan QRIS…", 23, INK); note("Tunggu hingga nomor pembayaran muncul."); int request = ++generation;
    // The expected amount and service id come from the quote. The result of orderPath is not used,
    // so it matters only if it throws, and then nothing is saved. The record is kept for seven
    // days (604800000 ms).
    worker.execute(() -> { try { JSONObject body = new JSONObject().put("expectedAmount", quote.get("amount")).put("expectedServiceId", quote.getJSONObject("pu").get("id")); JSONObject created = api.post("/api/mobile/pay-bill/qris", body); QrisRules.orderPath(created.getJSONObject("order").getString("order_no")); paymentStore.save(created.toString(), System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L);
      // busy is reset before the stale test so a discarded result cannot leave creation locked;
      // lastCheck of 0 makes the first tick check status.
      runOnUiThread(() -> { busy = false; if (stale(request)) return; receipt = created; verifiedStatus = true; syncClock(created); renderReceipt(); lastCheck = 0; schedule(); }); }
      catch (Exception e) { runOnUiThread(() -> { busy = false; if (!stale(request)) problem(message(e)); }); } });
  }

  /**
   * May return null when the receipt has no order object; renderReceipt then fails on it and shows
   * the error screen.
   */
  private JSONObject order() { return receipt.optJSONObject("order"); }
  private void renderReceipt() {
    // View fields are cleared so countdown and check callbacks never update views that have just
    // been removed.
    page.removeAllViews(); qrBitmap = null; qrView = null; saveButton = null; checkButton = null; countdown = null; connection = null;
    try {
      // A missing field throws JSONException, which message() turns into the generic connection
      // text.
      JSONObject order = order(); String status = order.getString("status"); QrisRules.orderPath(order.getString("order_no"));
      text(QrisRules.label(status), 23, "paid".equals(status) ? Color.rgb(22, 135, 83) : INK);
      row("Nomor pembayaran", order.getString("order_no")); JSONObject pu = receipt.optJSONObject("pu");
      if (pu != null) { row("Layanan", pu.optString("plan_name", "—")); row("Akun layanan", pu.optString("username", "—")); }
      if (receipt.has("periodMonths")) row("Periode", receipt.optInt("periodMonths", 1) + " bulan");
      // The admin fee is whatever remains of the total after the bill and the unique code.
      BigDecimal tagihan = QrisRules.positiveAmount(order.getString("amount")), total = QrisRules.positiveAmount(order.getString("total_bayar"));
      // For example, amount 150000, total_bayar 152500 and unique_code 123 leave an admin fee of
      // 2377; a null unique_code counts as 0. BigDecimal keeps the sums exact.
      BigDecimal kode = new BigDecimal(order.isNull("unique_code") ? "0" : order.optString("unique_code", "0")), admin = total.subtract(tagihan).subtract(kode);
      // Thrown as IllegalArgumentException so this text reaches the user through message().
      if (admin.signum() < 0 || kode.signum() < 0) throw new IllegalArgumentException("Rincian total pembayaran tidak sesuai. Hubungi admin.");
      row("Tagihan", DisplayFormat.money(tagihan.toPlainString())); if (kode.signum() > 0) row("Kode unik", DisplayFormat.money(kode.toPlainString())); row("Biaya admin", DisplayFormat.money(admin.toPlainString()));
      text("Total bayar", 14, MUTED); text(DisplayFormat.money(total.toPlainString()), 30, TEAL);
      // A paid order returns before the countdown, QR and polling are set up; the store is cleared
      // only when the customer leaves through this button.
      if ("paid".equalsIgnoreCase(status)) { if (!order.isNull("paid_at")) row("Diterima pada", QrisRules.timeLabel(QrisRules.timestamp(order.getString("paid_at")))); note("Pembayaran telah diterima server. Muat ulang Beranda atau Tagihan untuk melihat pembaruan layanan."); button("Kembali ke tagihan", view -> { paymentStore.clear(); finish(); }); return; }
      expires = QrisRules.timestamp(order.getString("expired_at")); row("Batas pembayaran", QrisRules.timeLabel(expires));
      if (QrisRules.pending(status)) {
        countdown = text("Memeriksa waktu…", 17, TEAL);
        // The QR is drawn only when the status is confirmed and the deadline has not passed by the
        // server-corrected clock.
        if (!verifiedStatus || System.currentTimeMillis() + clockOffset >= expires) note("QRIS ditampilkan setelah status pembayaran diperiksa.");
        else try {
          // The payload is validated against the total before encoding; the matrix width is used
          // for both sides, and each module becomes one black or white pixel of the bitmap.
          String payload = order.getString("qris_dynamic"); QrisRules.validatePayload(payload, total.toPlainString()); BitMatrix matrix = QrRenderer.encode(payload); int size=matrix.getWidth(); int[] pixels=new int[size*size];
          for(int y=0;y<size;y++)for(int x=0;x<size;x++)pixels[y*size+x]=matrix.get(x,y)?Color.BLACK:Color.WHITE; qrBitmap=Bitmap.createBitmap(pixels,size,size,Bitmap.Config.ARGB_8888); qrView=new ImageView(this); qrView.setImageBitmap(qrBitmap); qrView.setAdjustViewBounds(true); qrView.setContentDescription("Kode QRIS pembayaran"); page.addView(qrView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); note("Pindai dengan aplikasi bank/dompet digital, atau simpan QRIS untuk dipilih dari galeri aplikasi pembayaran."); saveButton=button("Simpan QRIS", view -> saveQr());
        } catch (Exception e) { note("QRIS belum dapat ditampilkan: " + message(e)); }
      } else note("QRIS ini tidak dapat digunakan untuk pembayaran baru.");
      // The manual check button is shown for every status that reaches this point.
      connection = note(verifiedStatus ? "Status diperbarui dari portal." : "Memeriksa status tersimpan…"); checkButton = button("Cek status sekarang", view -> checkStatus());
      // Clearing the store before finishing means reopening payment starts from the preview rather
      // than from this order.
      if (QrisRules.regeneratable(status)) button("Generate QRIS baru", view -> { paymentStore.clear(); finish(); });
      else if (!QrisRules.pending(status)) button("Muat ulang tagihan", view -> { paymentStore.clear(); finish(); });
      // updateCountdown runs now so the first time appears without waiting a second for tick.
      button("Kembali", view -> finish()); updateCountdown(); schedule();
    } catch (Exception e) { problem(message(e)); }
  }

  /**
   * Uses the current generation without raising it, so a check does not cancel other requests, but
   * a later order creation or retry discards it.
   */
  private void checkStatus() {
    if (checking || receipt == null || !visible) return;
    checking = true; lastCheck = SystemClock.elapsedRealtime(); if (checkButton != null) checkButton.setEnabled(false); if (connection != null) connection.setText("Memeriksa status…"); int request = generation; String path;
    try {
      path = QrisRules.orderPath(order().getString("order_no"));
    } catch (Exception e) {
      // checking is reset here because no task was submitted to clear it.
      checking = false; problem(message(e)); return;
    }
    // On failure the button is enabled again. A 401 shows the error screen, a 404 also clears the
    // saved order so it is not restored again, and any other error only updates the connection
    // note while polling continues.
    worker.execute(() -> {
      try {
        JSONObject fresh = api.get(path);
        runOnUiThread(() -> {
          checking = false; if (stale(request)) return;
          try {
            // A response for another order number is rejected rather than merged.
            JSONObject order = order(); if (!order.getString("order_no").equals(fresh.getString("order_no"))) throw new IllegalArgumentException("Nomor pembayaran tidak sesuai.");
            // Only these fields are copied, so qris_dynamic and pu keep their original values and
            // absent fields keep their old ones.
            for (String field : new String[]{"status", "amount", "total_bayar", "unique_code", "paid_at", "expired_at"}) if (fresh.has(field)) order.put(field, fresh.get(field));
            syncClock(fresh); verifiedStatus = true;
            // Saving the merged receipt also renews its seven-day lifetime.
            paymentStore.save(receipt.toString(), System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L);
            renderReceipt();
          } catch (Exception e) { problem(message(e)); }
        });
      } catch (Exception e) { runOnUiThread(() -> { checking = false; if (stale(request)) return; if (checkButton != null) checkButton.setEnabled(true); if (e instanceof PortalApi.ApiException && ((PortalApi.ApiException) e).status == 401) problem("Sesi berakhir. Kembali dan masuk lagi untuk memeriksa pembayaran.");
          else if (e instanceof PortalApi.ApiException && ((PortalApi.ApiException) e).status == 404) { paymentStore.clear(); receipt = null; problem("Pembayaran tidak ditemukan untuk akun ini. Muat ulang tagihan."); }
          else if (connection != null) connection.setText("Status belum terkonfirmasi. " + message(e)); }); }
    });
  }

  /**
   * For example, server_now 5000 ms ahead of the device gives an offset of 5000; a missing or
   * unparsable value resets it to 0.
   */
  private void syncClock(JSONObject response) {
    try { clockOffset = QrisRules.timestamp(response.getString("server_now")) - System.currentTimeMillis(); }
    catch (Exception ignored) { clockOffset = 0; }
  }

  private void updateCountdown() {
    // Adding 999 rounds up to whole seconds: 1500 ms left shows 2 s, 1 ms shows 1 s, and any time
    // already past gives 0. 3725 s formats as 01:02:05.
    if (countdown == null) return; long remaining = Math.max(0,(expires-(System.currentTimeMillis()+clockOffset)+999)/1000);
    countdown.setText(remaining > 0 ? String.format(Locale.ROOT, "Sisa waktu %02d:%02d:%02d", remaining / 3600, (remaining / 60) % 60, remaining % 60) : "Batas waktu terlewati. Memeriksa status server…");
    // At zero the QR is hidden and saving disabled, while tick keeps checking status until the
    // server reports a final state.
    if (remaining == 0) { if (qrView != null) qrView.setVisibility(View.GONE); if (saveButton != null) saveButton.setEnabled(false); }
  }
  /**
   * Removing first keeps a single tick chain; polling is only scheduled for a pending order.
   */
  private void schedule() { timer.removeCallbacks(tick); if (visible && receipt != null && order() != null && QrisRules.pending(order().optString("status"))) timer.postDelayed(tick, 1000); }

  private void saveQr() {
    // Checked again because the button stays enabled until the next countdown update.
    if (qrBitmap == null || System.currentTimeMillis() + clockOffset >= expires) return;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png");
    intent.putExtra(Intent.EXTRA_TITLE, "Netara-QRIS-" + order().optString("order_no") + ".png");
    // Request code 71 is matched in onActivityResult.
    try { startActivityForResult(intent, 71); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Penyimpanan dokumen tidak tersedia.", Toast.LENGTH_LONG).show(); }
  }

  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data); if (request != 71 || result != RESULT_OK || data == null || data.getData() == null || qrBitmap == null) return;
    // Checked again because time may have passed and the status may have changed while the picker
    // was open.
    if (System.currentTimeMillis() + clockOffset >= expires || !QrisRules.pending(order().optString("status"))) { Toast.makeText(this, "QRIS tidak lagi dapat disimpan untuk pembayaran.", Toast.LENGTH_LONG).show(); return; }
    // The bitmap reference is captured before the write so a re-render during it does not change
    // what is written; a null stream or a failed compress both end in the failure toast.
    Uri uri = data.getData(); Bitmap image = qrBitmap; worker.execute(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null || !image.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException(); runOnUiThread(() -> Toast.makeText(this, "QRIS tersimpan. Perhatikan total dan batas pembayarannya.", Toast.LENGTH_LONG).show()); } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "QRIS belum berhasil disimpan.", Toast.LENGTH_LONG).show()); } });
  }

  /**
   * Returning to the screen checks a shown order at once instead of waiting for the next 10-second
   * poll.
   */
  @Override protected void onStart() { super.onStart(); visible = true; if (receipt != null) checkStatus(); schedule(); }
  @Override protected void onStop() { visible = false; timer.removeCallbacks(tick); super.onStop(); }
  /**
   * Raising generation makes every in-flight result stale before the worker is stopped.
   */
  @Override protected void onDestroy() { generation++; timer.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }
  private boolean stale(int request) { return request != generation || isFinishing() || isDestroyed(); }
  private void showFailure(final Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) problem(message(e)); }); }
  private void problem(String msg) {
    // Clearing receipt stops tick and checkStatus; the saved order is kept, so a later visit can
    // still restore it.
    timer.removeCallbacks(tick); receipt=null; qrBitmap=null; page.removeAllViews(); text("Pembayaran belum dapat dilanjutkan", 22, INK); note(msg); button("Hubungi Admin", view -> contactAdmin()); button("Coba Lagi", view -> retryFromProblem()); button("Kembali dan muat ulang tagihan", view -> finish());
  }
  private void retryFromProblem() {
    // Raising generation discards any order creation or status check still in flight. A failed
    // account lookup is repeated before the preview can create an order.
    generation++; busy=false; checking=false; receipt=null; qrBitmap=null;
    // A null store means the lookup failed, so it runs again before any order can be created.
    if (quote != null && paymentStore == null) { page.removeAllViews(); note("Memeriksa akun pembayaran…"); worker.execute(lookup); }
    else if (quote != null) preview(); else finish();
  }

  private void contactAdmin() {
    note("Mengambil kontak admin…");
    // Non-digits are removed, so a number written with a plus sign, spaces or dashes still forms a
    // valid chat link.
    worker.execute(() -> { try { String phone = api.get("/api/me").optString("supportWhatsapp", "").replaceAll("\\D", "");
      runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (phone.isEmpty()) { Toast.makeText(this, "Nomor admin belum tersedia.", Toast.LENGTH_LONG).show(); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + phone))); } catch (Exception e) { Toast.makeText(this, "Belum dapat membuka WhatsApp.", Toast.LENGTH_LONG).show(); } }); }
    catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, "Kontak admin belum dapat dimuat. Coba lagi.", Toast.LENGTH_LONG).show(); }); } });
  }

  /**
   * Only ApiException and IllegalArgumentException messages reach the user; JSON, IO and other
   * failures get the generic text, which says an order already created is checked again on return.
   */
  private String message(Exception e) { return e instanceof PortalApi.ApiException || e instanceof IllegalArgumentException ? e.getMessage() : "Periksa koneksi lalu coba kembali. Order yang sudah dibuat akan diperiksa kembali saat halaman pembayaran dibuka."; }
  private TextView text(String value, int sp, int color) { TextView t=new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0,dp(5),0,dp(5)); page.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); return t; }
  private TextView note(String value) { return text(value, 14, MUTED); }
  /**
   * The value is selectable so the order number and amounts can be copied.
   */
  private void row(String label, String value) { note(label); text(value, 17, INK).setTextIsSelectable(true); }
  private Button button(String value, View.OnClickListener action) { Button b=new Button(this); b.setText(value); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(TEAL)); b.setOnClickListener(action); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)); p.setMargins(0,dp(8),0,dp(5)); page.addView(b,p); return b; }
  /**
   * Rounds to the nearest pixel: at density 2.75, dp(54) is 148.5 and becomes 149.
   */
  private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
