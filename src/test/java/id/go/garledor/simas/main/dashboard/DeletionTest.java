/*
 * Covers deletion requests reached from the dashboard: the request list and its cards, creating a
 * request in a dialog, and adding an asset found by code. It also covers stopping and cancelling a
 * request, leaving screens while the API still works, and how an ended request looks. It leans on
 * AppTest's helpers and on LookupTest for the search sheet. Lists are read through list(), which
 * waits until the row count matches, since rows arrive from the API on background threads.
 */
package id.go.garledor.simas.main.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.go.garledor.simas.AppTest;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;

public class DeletionTest extends AppTest {

    /**
     * The first card is an ended request, with its date in dd-MM-yyyy, the user's own count and
     * the tint used for ended items; a tap opens that request with the same date.
     */
    @Test
    public void requestListShowsItsCardsAndATapOpensOne() {
        Main main = login("budi", "rahasia");
        main.findViewById(R.id.btnPenghapusan).performClick();
        View card = row(list(main, 2), 0);
        assertEquals("Penghapusan lemari arsip rusak", text(card, R.id.lbNamaSchedule));
        assertEquals("10-11-2025", text(card, R.id.lbTanggal));
        assertEquals("1", text(card, R.id.lbResultMe));
        assertEquals("Ended", text(card, R.id.lbStatus));
        assertEquals(ColorStateList.valueOf(Color.parseColor("#757575")), card.findViewById(R.id.lbStatus).getBackgroundTintList());

        card.findViewById(R.id.btnInventaris).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10-11-2025", text(top(main), R.id.lbTanggal));
    }

    /**
     * The form's save starts disabled. After a description is typed, saving shows the info toast,
     * closes the dialog and appends the request as the third row.
     */
    @Test
    public void newRequestIsSavedAndListed() {
        Main main = login("budi", "rahasia");
        main.findViewById(R.id.btnPenghapusan).performClick();
        list(main, 2);
        main.findViewById(R.id.btnAddPenghapusan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        assertFalse(form.findViewById(R.id.btnSimpan).isEnabled());
        type(form.getWindow().getDecorView(), R.id.inputKeterangan, "Penghapusan kursi rusak");
        form.findViewById(R.id.btnSimpan).performClick();
        waitFor("the info", () -> "Permintaan penghapusan berhasil dibuat".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isShowing());
        assertEquals("Penghapusan kursi rusak", text(row(list(main, 3), 2), R.id.lbNamaSchedule));
    }

    /**
     * The second request is still open and holds no assets yet, so the request screen shows its
     * placeholder.
     */
    @Test
    public void assetAddedToARequestIsListedWithItsChoices() {
        Main main = login("budi", "rahasia");
        View request = openItem(main, R.id.btnPenghapusan, 2, 1);
        assertEquals("Penghapusan laptop lama", text(request, R.id.lbNamaSchedule));
        waitFor("the placeholder", () -> request.findViewById(R.id.placeholder).isShown());

        // Searching a code opens the sheet, which fills the person in charge from the asset's
        // data. Choosing the second status and sending adds the asset as the request's only row.
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog sheet = LookupTest.loadedSheet();
        assertEquals("Citra Lestari", LookupTest.text(sheet, R.id.inputPenanggungjawab));
        ((Spinner) sheet.findViewById(R.id.spinnerStatus)).setSelection(1);
        sheet.findViewById(R.id.btnSendData).performClick();
        waitFor("the info", () -> "BMN berhasil ditambahkan ke permintaan penghapusan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Laptop", text(row(list(main, 1), 0), R.id.lbNamaBarang));

        // Searching the same code again marks the asset as already in the request and shows the
        // status chosen before.
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog again = LookupTest.loadedSheet();
        assertTrue(again.findViewById(R.id.lbInfoDouble).isShown());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerStatus)).getSelectedItemPosition());
        again.dismiss();

        // Back in the request list, the second card's own count now reads 1.
        main.onBackPressed();
        assertEquals("1", text(row(list(main, 2), 1), R.id.lbResultMe));
    }

    @Test
    public void stopEndsTheRequestAndCancelRemovesIt() {
        Main main = login("budi", "rahasia");
        // Stopping asks for confirmation and returns to the request list, where the second card
        // now reads Ended.
        openItem(main, R.id.btnPenghapusan, 2, 1).findViewById(R.id.btnStopRequest).performClick();
        confirm();
        waitFor("the ended request", () -> top(main).findViewById(R.id.btnAddPenghapusan) != null
                && text(row(list(main, 2), 1), R.id.lbStatus).equals("Ended"));

        // A newly added request is still open, so its menu offers cancelling in red text;
        // cancelling returns to a list of two.
        View open = openRequestAfterNew(main);
        open.findViewById(R.id.btnAddMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView cancel = ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu);
        assertEquals("Batalkan Penghapusan", cancel.getText().toString());
        assertEquals(0xFFFF0000, cancel.getCurrentTextColor());
        cancel.performClick();
        waitFor("the list without it", () -> top(main).findViewById(R.id.btnAddPenghapusan) != null
                && top(main).<RecyclerView>findViewById(R.id.listContent).getAdapter().getItemCount() == 2);
    }

    @Test
    public void leavingWhileAnAssetIsAddedOrTheRequestClosedOrSavedIsSafe() {
        Main main = login("budi", "rahasia");
        openItem(main, R.id.btnPenghapusan, 2, 1);
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog sheet = LookupTest.loadedSheet();
        // Each block presses back while the API holds its answer, so the answer lands after the
        // sheet, the request screen or the form is gone. The screens must close and the list stay
        // usable.
        answerAfter(() -> {
            sheet.findViewById(R.id.btnSendData).performClick();
            sheet.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertFalse(sheet.isShowing());

        answerAfter(() -> {
            top(main).findViewById(R.id.btnStopRequest).performClick();
            confirm();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // After the stop the request list shows again with its two rows.
        list(main, 2);

        main.findViewById(R.id.btnAddPenghapusan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        type(form.getWindow().getDecorView(), R.id.inputKeterangan, "Penghapusan kursi rusak");
        answerAfter(() -> {
            form.findViewById(R.id.btnSimpan).performClick();
            form.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertFalse(form.isShowing());
        assertTrue(main.findViewById(R.id.btnAddPenghapusan).isShown());
    }

    /** Adds a request through the form and opens it, the third in the list. */
    private static View openRequestAfterNew(Main main) {
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnAddPenghapusan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        type(form.getWindow().getDecorView(), R.id.inputKeterangan, "Penghapusan printer");
        form.findViewById(R.id.btnSimpan).performClick();
        // list() waits until the third row, the new request, exists before it is opened.
        row(list(main, 3), 2).findViewById(R.id.btnInventaris).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return top(main);
    }

    @Test
    public void endedRequestHidesScanningAndTheMenu() {
        Main main = login("budi", "rahasia");
        // The first request has ended, so its screen shows the ended placeholder text and hides
        // scanning and the menu, yet it still lists its one asset.
        View ended = openItem(main, R.id.btnPenghapusan, 2, 0);
        assertEquals("Permintaan penghapusan telah berakhir", text(ended, R.id.labelPlaceholder));
        assertEquals(View.GONE, ended.findViewById(R.id.viewScaneQR).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.btnAddMore).getVisibility());
        assertEquals("Lemari Arsip", text(row(list(main, 1), 0), R.id.lbNamaBarang));
    }
}
