/*
 * Drives the asset lookup from the dashboard under Robolectric. A helper opens the search sheet
 * from a button, another types a code and presses search, and a third waits until the answering
 * sheet hides its loader; the tests then read the sheet's labels. One test types a known code and
 * checks every field, and one types an unknown code and checks the placeholder. A third scans a QR
 * code and checks the camera permission request, the toast after a denial, the vibration and the
 * sheet opened for the decoded text. showCamera is called before the permission is granted, so the
 * frame is already in place when scanning begins.
 */
package id.go.garledor.simas.main.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import id.go.garledor.simas.App;
import id.go.garledor.simas.AppTest;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;

public class LookupTest extends AppTest {

    /** Opens the search sheet from the button of the given id and returns its dialog. */
    public static Dialog openSearch(Main main, int button) {
        main.findViewById(button).performClick();
        // Runs the tasks queued on the main looper so that the sheet opened by the click is
        // created and shown before it is taken as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whichever dialog was shown last, so the click must open a dialog for the result
        // to be the search sheet.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the code field, clicks search and drains the main looper. The answer may still be
     * loading afterwards, which is why the tests read results through loadedSheet.
     */
    public static void search(Dialog sheet, String code) {
        // The field is looked up from the dialog window's decor view, because the sheet's views
        // sit in that window and not in the activity's layout.
        type(sheet.getWindow().getDecorView(), R.id.inputBMN, code);
        sheet.findViewById(R.id.btnSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest sheet to show either its info or its placeholder. */
    public static Dialog loadedSheet() {
        // The dialog is captured before waiting, so the wait is tied to the sheet that is showing
        // when loadedSheet is called.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The loader turns GONE both when an asset is found and when an error placeholder is
        // shown, so one wait covers both outcomes.
        waitFor("the sheet's answer", () -> sheet.findViewById(R.id.viewLoader).getVisibility() == View.GONE);
        return sheet;
    }

    public static String text(Dialog sheet, int id) {
        // Assumes the id names a TextView inside the sheet; any other view gives a
        // ClassCastException, and an absent id gives a NullPointerException.
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void typedCodeShowsTheAssetInfo() {
        Main main = login("budi", "rahasia");
        Dialog search = openSearch(main, R.id.btnInfoBMN);
        // A code made only of spaces must leave search disabled, so the field is trimmed before
        // its emptiness is judged.
        type(search.getWindow().getDecorView(), R.id.inputBMN, "   ");
        assertFalse(search.findViewById(R.id.btnSearch).isEnabled());
        // The suffix after the dash is the NUP. For "3100102001-2" the sheet shows "3100102001 /
        // NUP-2".
        search(search, "3100102001-2");

        Dialog info = loadedSheet();
        assertTrue(info.findViewById(R.id.viewBMNINfo).isShown());
        assertEquals("Laptop", text(info, R.id.lbNamaBarang));
        assertEquals("3100102001 / NUP-2", text(info, R.id.lbKodeBarang));
        assertEquals("Asus VivoBook", text(info, R.id.lbMerk));
        assertEquals("BAST-01/2019", text(info, R.id.lbNomorBukti));
        assertEquals("12-03-2019", text(info, R.id.lbTglPerolehan));
        // The price is shown with an Rp prefix and dots as thousand separators, so 9800000 reads
        // "Rp 9.800.000".
        assertEquals("Rp 9.800.000", text(info, R.id.lbHargaProlehan));
        assertEquals("4 tahun", text(info, R.id.lbMasaPenggunaan));
        assertEquals("Ruang Kerja 1", text(info, R.id.lbRuangan));
        assertEquals("Citra Lestari", text(info, R.id.lbPenanggungjawab));
        assertEquals("Rusak Ringan", text(info, R.id.lbKondisi));
        assertEquals("Digunakan", text(info, R.id.lbStatus));
        assertTrue(info.findViewById(R.id.btnUbahInformasi).isShown());
    }

    @Test
    public void unknownCodeShowsCodeAndMessage() {
        Main main = login("sari", "sari123");
        search(openSearch(main, R.id.btnInfoBMN), "0000");
        Dialog info = loadedSheet();
        // The placeholder joins the error code and the message with " - ".
        assertEquals("404 - BMN tidak ditemukan", text(info, R.id.viewPlaceholder));
        assertFalse(info.findViewById(R.id.viewBMNINfo).isShown());
        // Checks the button's own visibility, because isShown would also be false if only a parent
        // were hidden.
        assertEquals(View.GONE, info.findViewById(R.id.btnUbahInformasi).getVisibility());
    }

    /** Points the camera stand-in at a QR code image of the given text. */
    public static void showCamera(String code) throws Exception {
        // Encodes the text as a 200 by 200 matrix; zxing scales the symbol to fill that size.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File file = File.createTempFile("frame", ".png");
        // The frame is deleted when the JVM exits, so repeated runs leave no files behind.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        // CodeScanner.startPreview reads this property; while it is unset, startPreview returns
        // without decoding anything.
        System.setProperty("codescanner.frame", file.getPath());
    }

    @Test
    public void scannedCodeAsksForTheCameraThenOpensTheAssetInfo() throws Exception {
        Main main = login("budi", "rahasia");
        // Without the camera permission, the QR button makes the activity request it instead of
        // scanning.
        openSearch(main, R.id.btnInfoBMN).findViewById(R.id.btnQrCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        // Passes request code 100 to the activity's callback. A denial must produce the toast and
        // must not start scanning.
        main.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Aplikasi mememerlukan akses Camera", ShadowToast.getTextOfLatestToast());

        showCamera("3050104001-1");
        // The finally block clears the property even if a wait fails, so no later test decodes
        // this frame.
        try {
            // Grants the permission in the shadow application so that any permission check by the
            // activity agrees with the result delivered next.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            main.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
            // The decode in CodeScanner runs on a background thread, so idling the looper alone is
            // not enough. The test waits until the scanner view has left the layout and a sheet
            // with the asset name exists.
            waitFor("the scanned sheet", () -> main.findViewById(R.id.scanner_view) == null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.lbNamaBarang) != null);
        } finally {
            System.clearProperty("codescanner.frame");
        }
        // A successful scan vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) App.context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The decoded text "3050104001-1" leads to the sheet for that asset.
        assertEquals("Meja Rapat", text(loadedSheet(), R.id.lbNamaBarang));
        assertNull(main.findViewById(R.id.scanner_view));
    }
}
