/*
 * Tests the test, read and set pages end to end against an attached Instrument. It covers single
 * and three-phase tests, with their displayed results and sent payload, and input checking. It
 * also covers saving until the store is full, reading stored records one by one, and setting the
 * clock. Each request's retry limit is checked by setting instrument.silent to its command digit,
 * after which the app must send that request ten times and then report failure. Frames are told
 * apart by the command digit at byte 3, and the app's state by the texts and toasts it shows.
 */
package com.hc.NC3035;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import standin.Instrument;

public class ExchangeTest extends AppTest {
    /**
     * Expected list text of a stored single test; the full-width colons and CRLF line ends are
     * part of the expected text.
     */
    private static final String SINGLE_ROW = "NO.1\r\nTime：2000-01-01  00:00:00\r\nSample：000001\r\nModel：Single\r\n"
            + "Ratio：30.000\r\nError：0.00%\r\nAngle：0°\r\nPolarity：+\r\nTap：9\r\n";

    private View page(int id) {
        return activity.findViewById(R.id.communication_fragment).findViewById(id);
    }

    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Lets the spinner's selection callback, which reshapes the test page, run on the main
        // looper.
        idle(0);
    }

    private void start(int type, String tap) {
        select(R.id.Spinner_TestModel, type);
        // Tester number, high voltage, low voltage, tap and rated tap, in the order of ids below.
        String[] fields = {"123456", "6.6", "0.22", tap, "17"};
        int[] ids = {R.id.EditText_TesterNumber, R.id.editText_HighVol, R.id.editText_LowVol, R.id.editText_Tap, R.id.editText_RateTap};
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        page(R.id.test).performClick();
    }

    private void runTest(int type, String tap) {
        start(type, tap);
        // Waiting for the testing message first keeps a result left from an earlier run from
        // satisfying the second wait.
        waitFor(() -> text(R.id.editTextResult1).equals("Testing, please wait..."));
        waitFor(() -> text(R.id.editTextResult1).startsWith(type == 0 ? "Sample" : "AB/ab"));
    }

    private void save(String toast) {
        // Clears old toasts so the toast from an earlier save cannot satisfy this wait.
        ShadowToast.reset();
        page(R.id.save).performClick();
        waitForToast(toast);
    }

    private void readRecords() {
        activity.findViewById(R.id.read).performClick();
        page(R.id.read_buttona).performClick();
        // Reading is complete once the summary text contains "There are".
        waitFor(() -> text(R.id.viewtxt_jk).contains("There are"));
    }

    @SuppressWarnings("unchecked")
    private String row(int index) {
        RecyclerView list = activity.findViewById(R.id.read_fragment_recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        assertTrue(index < adapter.getItemCount());
        // Creates and binds a holder directly so rows that are not laid out can still be read. The
        // cast assumes the row view itself is the TextView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, index);
        return ((TextView) holder.itemView).getText().toString();
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.read_fragment_recycler)).getAdapter().getItemCount();
    }

    @Test
    public void runsSingleAndThreeTestsAndShowsTheComputedResults() throws Exception {
        Instrument instrument = attach(10);
        launchConnected();
        runTest(0, "12");
        assertEquals("Sample：000001\r\nRatio：30.000\r\nError：0.00%", text(R.id.editTextResult1));
        assertEquals("Polarity：+\r\nAngle：0°\r\nTap：9", text(R.id.editTextResult2));
        // The entered tap of 12 is shown back as 9.99.
        assertEquals("9.99", text(R.id.editText_Tap));
        byte[] sent = instrument.frames.stream().filter(f -> f[3] == '1').findFirst().get();
        // The payload starts at frame byte 6, so this compares payload bytes 7 through 21 of the
        // first start frame, which come from the fields entered in start.
        assertArrayEquals(new byte[]{6, 10, 6, 0, 0, 0, 0, 10, 2, 2, 0, 0, 9, 9, 9}, Arrays.copyOfRange(sent, 6 + 7, 6 + 22));

        select(R.id.Spinner_TestModel, 1);
        select(R.id.Spinner_ConnectHigh, 1);
        select(R.id.Spinner_ConnectLow, 2);
        select(R.id.Spinner_Clock, 11);
        runTest(1, "1.25");
        assertEquals("AB/ab: 30.000\r\nBC/bc: 30.000\r\nCA/ca: 30.000\r\nGroup: Y-yn-11", text(R.id.editTextResult1));
        assertEquals("Error: 0.00%\r\nError: 0.00%\r\nError: 0.00%\r\nTap：9", text(R.id.editTextResult2));

        // With one field empty the start must be refused: after the toast and a further second, no
        // additional start frame may have been sent.
        long starts = instrument.count('1');
        ((EditText) activity.findViewById(R.id.editText_HighVol)).setText("");
        page(R.id.test).performClick();
        waitForToast("Please enter a number in each field.");
        idle(1000);
        assertEquals(starts, instrument.count('1'));
    }

    @Test
    public void givesUpAStartThatIsNeverAcknowledged() throws Exception {
        Instrument instrument = attach(10);
        // The Instrument ignores start frames, so the app must try exactly ten times and then
        // report a communication failure.
        instrument.silent = "1";
        launchConnected();
        start(0, "1.25");
        waitFor(() -> text(R.id.editTextResult1).startsWith("The communication fails."));
        assertEquals(10, instrument.count('1'));
    }

    @Test
    public void reportsAResultThatCannotBeRead() throws Exception {
        Instrument instrument = attach(10);
        // The start is acknowledged but result reads go unanswered, so the test first passes the
        // testing message and then sees ten result reads before the error.
        instrument.silent = "2";
        launchConnected();
        start(0, "1.25");
        waitFor(() -> text(R.id.editTextResult1).equals("Testing, please wait..."));
        waitFor(() -> text(R.id.editTextResult1).startsWith("The test is complete, but failed to read"));
        assertEquals(10, instrument.count('2'));
    }

    @Test
    public void savesEachResultOnceUntilTheStoreIsFull() throws Exception {
        // Capacity 1: the first save succeeds, saving the same result again only reports it as
        // saved, and the next new result no longer fits.
        attach(1);
        launchConnected();
        runTest(0, "1.25");
        save("Save successfully.");
        save("Saved.");
        runTest(0, "1.25");
        save("Failed to save. The storage is full.");
    }

    @Test
    public void givesUpASaveThatIsNeverAnswered() throws Exception {
        Instrument instrument = attach(10);
        instrument.silent = "4";
        launchConnected();
        save("保存失败");
        // Ten unanswered save frames are expected before the failure toast.
        assertEquals(10, instrument.count('4'));
    }

    @Test
    public void readsTheStoredRecordsOneByOne() throws Exception {
        attach(10);
        launchConnected();
        readRecords();
        // Before any save, the count reads "0 records" without the full stop that later counts
        // carry.
        assertEquals("0 records", text(R.id.textA));
        assertEquals(0, rows());

        runTest(0, "1.25");
        save("Save successfully.");
        runTest(1, "1.25");
        save("Save successfully.");
        ShadowToast.reset();
        readRecords();
        waitForToast("Read record complete.");
        assertEquals("2 records.", text(R.id.textA));
        assertEquals(2, rows());
        assertEquals(SINGLE_ROW, row(0));
        // The second record is the three-phase test, so its row names the Three model and lists
        // the AB/ab ratio.
        assertTrue(row(1), row(1).startsWith("NO.2\r\n") && row(1).contains("Model：Three\r\nAB/ab：30.000\r\n"));
    }

    @Test
    public void ignoresARecordOfAnotherNumberAndClosesTheReadWhenARecordIsLost() throws Exception {
        Instrument instrument = attach(10);
        // Record reads go unanswered, so this test writes record replies into the app's input
        // stream by hand.
        instrument.silent = "3";
        launchConnected();
        activity.findViewById(R.id.read).performClick();
        page(R.id.read_buttona).performClick();
        waitFor(() -> instrument.count('3') > 0);
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        byte[] record = new byte[42];
        // Byte 0 of the record payload carries the record number. The app first asks for number 0,
        // so a reply numbered 1 must be ignored and leave the list empty.
        record[0] = 1;
        feeder.write(Instrument.frame('3', record));
        feeder.flush();
        idle(300);
        assertEquals(0, rows());
        // A reply numbered 0 matches and is listed as NO.1. The request for number 1 that follows
        // then goes unanswered.
        record[0] = 0;
        feeder.write(Instrument.frame('3', record));
        feeder.flush();
        waitFor(() -> rows() == 1);
        assertTrue(row(0).startsWith("NO.1\r\n"));
        assertEquals("1 records.", text(R.id.textA));
        waitForToast("读取记录通信中断");
        waitFor(() -> text(R.id.viewtxt_jk).contains("There are"));
        // Locks the frame list while streaming over it, because other threads may add to it. f[6]
        // is payload byte 0, the low byte of the requested number, so this counts the ten attempts
        // to read record 1.
        synchronized (instrument.frames) {
            assertEquals(10, instrument.frames.stream().filter(f -> f[3] == '3' && f[6] == 1).count());
        }
    }

    @Test
    public void setsTheInstrumentClockToThePhone() throws Exception {
        attach(10);
        launchConnected();
        activity.findViewById(R.id.set).performClick();
        page(R.id.set_time).performClick();
        waitForToast("Time synchronization succeeded. ");
        runTest(0, "1.25");
        save("Save successfully.");
        readRecords();
        // The saved record must carry today's date, which shows that the clock frame reached the
        // Instrument. The pattern formats the current date as year-month-day.
        assertTrue(row(0), row(0).contains(String.format("Time：%tY-%<tm-%<td", new Date())));
    }

    @Test
    public void givesUpAClockSetThatIsNeverAnswered() throws Exception {
        Instrument instrument = attach(10);
        instrument.silent = "5";
        launchConnected();
        page(R.id.set_time).performClick();
        // The clock frame is ignored, so ten attempts are expected before the failure toast.
        waitForToast("设置时间失败");
        assertEquals(10, instrument.count('5'));
    }

    @Test
    public void acceptsOnlyReplyFramesWithTheirHeaderAndCrc() {
        launch();
        // A well-formed reply to command 4 with a single payload byte of 0.
        byte[] good = Instrument.frame('4', (byte) 0);
        assertTrue(activity.checkRecieveData(good));
        // Flips bit 2 in each of the first three header bytes and in both CRC bytes; each change
        // alone must make the check reject the frame.
        for (int i : new int[]{0, 1, 2, good.length - 2, good.length - 1}) {
            byte[] bad = good.clone();
            bad[i] ^= 0x04;
            assertFalse("byte " + i, activity.checkRecieveData(bad));
        }
    }
}
