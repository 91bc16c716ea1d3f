/*
 * Feeds PrinterHandler hand-built read messages and checks the replies it posts to Messages. A
 * test first sets the current process with setCurrentProcess, and read then hands over raw bytes
 * as a transport would (what 16, arg1 -1, arg2 the length, obj the bytes). After each read the
 * looper runs for 20 so that posted replies arrive. replyKinds lists the arg1 of every what-16
 * reply in the order received, and the assertions compare against that list.
 */
package com.pelribex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PrinterHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Messages messages = new Messages();
    private final PrinterHandler handler = new PrinterHandler(new ServiceManager(3, app, messages, null), app, messages);

    /** Hands the handler one read from the printer, as a transport does. */
    private void read(int... bytes) {
        // Each int is narrowed with a cast, so test values up to 0xFF can be written without byte
        // casts.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        Bundle bundle = new Bundle();
        bundle.putString("PRINTER.DEVICE.NAME", "printer");
        Message msg = Message.obtain(null, 16, -1, data.length, data);
        msg.setData(bundle);
        handler.handleMessage(msg);
        new AppHost().runFor(20);
    }

    private List<Integer> replyKinds() {
        return messages.got.stream().filter(msg -> msg.what == 16).map(msg -> msg.arg1).collect(Collectors.toList());
    }

    @Test
    public void statusFramesArePeeledFromTheStartAndRepeatsFiltered() {
        handler.setCurrentProcess(3);
        read(0x10, 0, 0, 0, 0x10, 0, 0, 0, 0x12);
        // The first 0x10 0 0 0 frame gives a kind-7 reply and the identical second frame is
        // dropped. The trailing 0x12 then answers process 3, and it arrives as that reply's arg2.
        assertEquals(List.of(7, 3), replyKinds());
        assertEquals(0x12, messages.first(16, 3).arg2);

        // a frame after other data is not peeled off, and a repeated frame is news only after initialize
        read('A', 0x10, 0, 0, 0);
        read(0x10, 0, 0, 0);
        // Neither read adds a reply: the frame after 'A' is not taken as a frame, and the repeat
        // matches the last one seen.
        assertEquals(List.of(7, 3), replyKinds());
        handler.initialize();
        read(0x10, 0, 0, 0);
        read(0x38, 0, 0x0F, 0);
        assertEquals(List.of(7, 3, 7, 7), replyKinds());
        // The expected arg2 is 0x08 | 0x20 | 0x03 | 0x0C = 0x2F, derived from the 0x38 0 0x0F 0
        // frame.
        assertEquals(0x08 | 0x20 | 0x03 | 0x0C, messages.got.get(messages.got.size() - 1).arg2);
    }

    @Test
    public void textRepliesNeedTheirFrame() {
        handler.setCurrentProcess(6);
        read('_', 'A', 'B');
        assertEquals(List.of(), replyKinds());
        // A text reply starts at '_' and ends at 0, and it may span reads: "AB" is held until "CD"
        // and the terminator arrive, giving "ABCD".
        read('C', 'D', 0);
        assertEquals(List.of(6), replyKinds());
        assertEquals("ABCD", messages.first(16, 6).obj);

        handler.setCurrentProcess(8);
        read('_', '1');
        read('6', 0);
        assertEquals("16", messages.first(16, 8).obj);
        // Once a text reply is complete, the current process falls back to 0.
        assertEquals(0, handler.getCurrentProcess());
    }

    @Test
    public void nvKeyCodesAreParsedInAscendingOrder() {
        handler.setCurrentProcess(18);
        read('7', 'r', '@', '4', '2', '0', '7', '1', '5', 0);
        // The reply lists the key codes sorted ascending, and the current process is reset to 0.
        assertArrayEquals(new int[] { 7, 15, 42 }, (int[]) messages.first(16, 18).obj);
        assertEquals(0, handler.getCurrentProcess());
    }
}
