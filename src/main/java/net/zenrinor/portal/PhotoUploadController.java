/*
 * Provides the intents for choosing a home photo from documents or the camera, and turns the
 * result into a multipart file under the photo_rumah field. Picked files must report a JPEG, PNG
 * or WebP MIME type and are read in chunks capped at 10 MiB. Camera bitmaps are compressed to JPEG
 * at quality 90 and checked against the same cap. The two request codes are constants that callers
 * use to match results.
 */
package net.zenrinor.portal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class PhotoUploadController {
    static final int PICK_GALLERY = 701;
    static final int TAKE_CAMERA = 702;
    static final int MAX_BYTES = 10 * 1024 * 1024;
    private PhotoUploadController() {}

    static Intent galleryIntent() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        return i;
    }

    static Intent cameraIntent() {
        // Without an output URI extra, the camera app returns a small preview Bitmap in the result
        // data rather than a full-size file.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    static PortalApi.MultipartFile fromUri(Context context, Uri uri) throws Exception {
        if (uri == null) throw new IllegalArgumentException("Foto belum dipilih.");
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        // The MIME type comes from the content resolver, not from the file name, and a null type
        // is rejected.
        if (!allowed(type)) throw new IllegalArgumentException("Hanya JPEG, PNG, atau WebP yang diizinkan.");
        byte[] bytes;
        // try-with-resources closes the stream even when readLimited throws because of size or
        // empty content.
        try (InputStream in = resolver.openInputStream(uri)) { bytes = readLimited(in); }
        return new PortalApi.MultipartFile("photo_rumah", displayName(resolver, uri), type, bytes);
    }

    static PortalApi.MultipartFile fromCameraBitmap(Bitmap bitmap) throws Exception {
        if (bitmap == null) throw new IllegalArgumentException("Foto kamera belum tersedia.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IllegalArgumentException("Foto kamera tidak dapat diproses.");
        }
        byte[] bytes = out.toByteArray();
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Ukuran foto maksimal 10 MB.");
        return new PortalApi.MultipartFile("photo_rumah", "camera.jpg", "image/jpeg", bytes);
    }

    private static byte[] readLimited(InputStream in) throws Exception {
        if (in == null) throw new IllegalArgumentException("Foto tidak dapat dibuka.");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The check runs before each write, so the error comes as soon as the total would
                // pass MAX_BYTES, without buffering the excess; a file of exactly 10 MiB still
                // passes.
                if (out.size() + read > MAX_BYTES) throw new IllegalArgumentException("Ukuran foto maksimal 10 MB.");
                out.write(buffer, 0, read);
            }
            if (out.size() == 0) throw new IllegalArgumentException("Foto kosong.");
            return out.toByteArray();
        }
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        String fallback = "photo.jpg";
        // A failed query, or a null or blank name, falls back to photo.jpg, even for PNG or WebP
        // content.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name;
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    private static boolean allowed(String type) {
        return "image/jpeg".equalsIgnoreCase(type) || "image/png".equalsIgnoreCase(type) || "image/webp".equalsIgnoreCase(type);
    }
}
