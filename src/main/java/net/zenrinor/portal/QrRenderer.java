/*
 * Renders text as a QR code bitmap using ZXing. encode builds the module matrix with UTF-8 text, a
 * 4-module margin and medium error correction. toBitmap copies that matrix row by row into ARGB
 * pixels, black for set modules and white otherwise.
 */
package net.zenrinor.portal;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

final class QrRenderer {
    static BitMatrix encode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // QRCodeWriter scales the modules to fill the requested size, so the matrix is at least
        // 768 by 768.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 768, 768, hints);
    }

    static Bitmap toBitmap(String text) throws WriterException {
        BitMatrix matrix = encode(text);
        // The matrix is square, so its width serves as both bitmap dimensions.
        int size = matrix.getWidth();
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            // This is the index where row y starts, for example 1536 for y=2 when size is 768.
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
