/*
 * Covers inventory schedules: the paged schedule list and its cards, and one schedule's assets
 * with their check icons. It also covers the ended placeholder, taps during a redraw, the sheet's
 * send rules and recording an asset that updates counts in both lists. Scans and searches go
 * through LookupTest. Private adapter fields and the cached dashboard are reached directly for
 * cases the screens alone cannot set up.
 */
package id.go.garledor.simas.main.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import id.go.garledor.simas.App;
import id.go.garledor.simas.AppTest;
import id.go.garledor.simas.R;
import id.go.garledor.simas.activity.Main;
import id.go.garledor.simas.main.adapter.InventoryAdapter;
import id.go.garledor.simas.main.adapter.cacheData;
import id.go.garledor.simas.utils.ContentJson;

public class InventoryTest extends AppTest {

    /**
     * The second card is a running schedule, showing its date range, the user's own and the global
     * counts, and the running tint; a tap opens it with its name.
     */
    @Test
    public void scheduleListShowsItsCardsAndATapOpensOne() {
        Main main = login("budi", "rahasia");
        main.findViewById(R.id.btnInventaris).performClick();
        View card = row(list(main, 15), 1);
        assertEquals("Inventarisasi BMN Semester II", text(card, R.id.lbNamaSchedule));
        assertEquals("01-07-2026 s.d. 31-12-2026", text(card, R.id.lbTanggal));
        assertEquals("1", text(card, R.id.lbResultMe));
        assertEquals("2", text(card, R.id.lbResultGlobal));
        assertEquals("Running", text(card, R.id.lbStatus));
        assertEquals(ColorStateList.valueOf(Color.parseColor("#1565C0")), card.findViewById(R.id.lbStatus).getBackgroundTintList());

        card.findViewById(R.id.btnInventaris).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Inventarisasi BMN Semester II", text(top(main), R.id.lbNamaSchedule));
    }

    /**
     * The first page holds 15 schedules and leaves the adapter's eof flag false, so scrolling past
     * the end asks for more. The next page brings only two, short of a full page, so eof turns
     * true and loading stops at 17 rows.
     */
    @Test
    public void fullPageAsksForTheNextByCursorAndAShortPageEndsIt() {
        Main main = login("budi", "rahasia");
        main.findViewById(R.id.btnInventaris).performClick();
        RecyclerView list = list(main, 15);
        assertFalse(ReflectionHelpers.<Boolean>getField(list.getAdapter(), "eof"));
        list.scrollToPosition(14);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, 50);
        assertEquals("Inventarisasi Rumah Dinas", text(row(list(main, 17), 15), R.id.lbNamaSchedule));
        assertTrue(ReflectionHelpers.<Boolean>getField(list.getAdapter(), "eof"));
    }

    /**
     * In the open schedule the first asset shows the done-all icon and the second a single check.
     * The first card, an ended schedule, shows its placeholder and hides scanning.
     */
    @Test
    public void oneScheduleListsItsAssetsAndItsStatusPlaceholder() {
        Main main = login("budi", "rahasia");
        View schedule = openItem(main, R.id.btnInventaris, 15, 1);
        assertEquals("01-07-2026 s.d. 31-12-2026", text(schedule, R.id.lbTanggal));
        RecyclerView assets = list(main, 2);
        View approved = row(assets, 0);
        assertEquals("Meja Rapat", text(approved, R.id.lbNamaBarang));
        assertEquals("Olympic", text(approved, R.id.lbMerk));
        assertEquals("3050104001 / NUP-1", text(approved, R.id.lbKodeBarang));
        assertEquals(R.drawable.ic_baseline_done_all_24, shadowOf(((ImageView) approved.findViewById(R.id.viewCheck)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_baseline_check_24, shadowOf(((ImageView) row(assets, 1).findViewById(R.id.viewCheck)).getDrawable()).getCreatedFromResId());

        // Two back presses return through the schedule list to the dashboard, whose button
        // openItem then uses.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View ended = openItem(main, R.id.btnInventaris, 15, 0);
        waitFor("the placeholder", () -> ended.findViewById(R.id.placeholder).isShown());
        assertEquals("Kegiatan inventarisasi telah berakhir", text(ended, R.id.labelPlaceholder));
        assertEquals(View.GONE, ended.findViewById(R.id.viewScaneQR).getVisibility());
    }

    /**
     * A tap on a row's button after notifyDataSetChanged, before the list lays out again, is
     * ignored, so the list still shows 15 rows. Separately, an adapter over an empty list that
     * shows and then hides its loader ends with zero items.
     */
    @Test
    public void loaderOnAnEmptyListGoesAndATapWhileTheListRedrawsIsIgnored() {
        Main main = login("budi", "rahasia");
        main.findViewById(R.id.btnInventaris).performClick();
        RecyclerView list = list(main, 15);
        View button = row(list, 0).findViewById(R.id.btnInventaris);
        list.getAdapter().notifyDataSetChanged();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, list(main, 15).getAdapter().getItemCount());

        InventoryAdapter empty = new InventoryAdapter(new ArrayList<>(), list);
        empty.isLoading(true);
        empty.isLoading(false);
        assertEquals(0, empty.getItemCount());
    }

    /**
     * The sheet is first closed before the API answers a search, then closed while it answers a
     * send; both leave it closed.
     */
    @Test
    public void sheetSendsNothingWithoutAChoiceAndClosingItWhileTheApiAnswersIsSafe() {
        Main main = login("budi", "rahasia");
        openItem(main, R.id.btnInventaris, 15, 1);
        list(main, 2);
        answerAfter(() -> {
            LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
            ShadowDialog.getLatestDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog sheet = LookupTest.loadedSheet();
        answerAfter(() -> {
            sheet.findViewById(R.id.btnSendData).performClick();
            sheet.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertFalse(sheet.isShowing());

        // Without list_status in the cached dashboard the sheet has no status choice, so sending
        // is refused: the sheet stays open and the asset list keeps two rows.
        ContentJson dashboard = App.storage.getData("dashboard").remove("list_status");
        App.storage.setDataReplace(dashboard.toString(), "dashboard");
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog partial = LookupTest.loadedSheet();
        partial.findViewById(R.id.btnSendData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(partial.isShowing());
        assertEquals(2, list(main, 2).getAdapter().getItemCount());
    }

    /**
     * Reads the Code field of the cacheData item a spinner has selected.
     */
    private static String selected(Dialog sheet, int spinner) {
        return ((cacheData) ((Spinner) sheet.findViewById(spinner)).getSelectedItem()).getData().getString("Code");
    }

    @Test
    public void recordingAnAssetSendsTheChoicesAndRefreshesBothLists() throws Exception {
        Main main = login("budi", "rahasia");
        View schedule = openItem(main, R.id.btnInventaris, 15, 1);
        list(main, 2);
        // Camera permission is granted and LookupTest feeds a scanned code; the finally block
        // clears the codescanner.frame property so later tests scan nothing.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LookupTest.showCamera("3100102001-2");
        try {
            LookupTest.openSearch(main, R.id.btnScaneQR).findViewById(R.id.btnQrCode).performClick();
            waitFor("the scanned sheet", () -> ShadowDialog.getLatestDialog().findViewById(R.id.spinnerKondisi) != null);
        } finally {
            System.clearProperty("codescanner.frame");
        }
        // The scanned asset is already recorded in this schedule, so the sheet marks it and loads
        // the earlier choices into the spinners.
        Dialog recorded = LookupTest.loadedSheet();
        assertTrue(recorded.findViewById(R.id.lbInfoDouble).isShown());
        assertEquals("RR", selected(recorded, R.id.spinnerKondisi));
        assertEquals("TD", selected(recorded, R.id.spinnerStatus));
        assertEquals("Tidak Sesuai", selected(recorded, R.id.spinnerHasilperiksa));
        assertEquals("Diperbaiki", selected(recorded, R.id.spinnerRekomendasiTim));
        recorded.dismiss();

        // The other asset is not yet recorded. The sheet picks its room from the asset's data, and
        // choosing the third room fills the person in charge, which the test then overwrites.
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        Dialog sheet = LookupTest.loadedSheet();
        assertEquals(View.GONE, sheet.findViewById(R.id.lbInfoDouble).getVisibility());
        assertEquals("Laptop", LookupTest.text(sheet, R.id.lbNamaBarang));
        assertEquals("Ruang Kerja 1", selected(sheet, R.id.spinnerRuangan));
        ((Spinner) sheet.findViewById(R.id.spinnerRuangan)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dedi Kurniawan", LookupTest.text(sheet, R.id.inputPenanggungjawab));
        type(sheet.getWindow().getDecorView(), R.id.inputPenanggungjawab, "Eko Saputra");
        ((Spinner) sheet.findViewById(R.id.spinnerKondisi)).setSelection(2);
        // Sending shows the toast, closes the sheet and grows the asset list to three. Searching
        // the asset again shows the sent condition, the typed person and the already-recorded
        // mark.
        sheet.findViewById(R.id.btnSendData).performClick();
        waitFor("the info", () -> "BMN berhasil diinventarisasi".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());
        list(main, 3);
        LookupTest.search(LookupTest.openSearch(main, R.id.btnScaneQR), "3100102001-1");
        assertEquals("RB", selected(LookupTest.loadedSheet(), R.id.spinnerKondisi));
        // The person field is filled after the sheet loads, so the looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eko Saputra", LookupTest.text(LookupTest.loadedSheet(), R.id.inputPenanggungjawab));
        assertTrue(LookupTest.loadedSheet().findViewById(R.id.lbInfoDouble).isShown());
        LookupTest.loadedSheet().dismiss();

        // Back in the schedule list, the second card's global count goes from 2 to 3 and the
        // user's own from 1 to 2; this is waited for because the counts refresh from the API.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View card = row(list(main, 15), 1);
        waitFor("the grown counts", () -> text(card, R.id.lbResultGlobal).equals("3"));
        assertEquals("2", text(card, R.id.lbResultMe));

        // The info search from the dashboard then shows the asset in the room chosen when it was
        // recorded.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        LookupTest.search(LookupTest.openSearch(main, R.id.btnInfoBMN), "3100102001-1");
        assertEquals("Gudang", LookupTest.text(LookupTest.loadedSheet(), R.id.lbRuangan));
    }
}
