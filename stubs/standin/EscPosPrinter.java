package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a receipt printer, shared by the USB, network and serial stand-ins: everything it
 * receives is kept as its paper (in memory, and appended to a file when one is given). It reads
 * the ESC/POS stream command by command and answers the queries the library sends: DLE EOT n
 * (status byte), GS I n ('_' text NUL), GS ( E fn 1 ('7', ' ', NUL), GS ( L fn 64 (the NV key
 * codes), GS a n (an auto status back frame). It remembers the code page (ESC t) and the NV image
 * keys defined (GS ( L fn 67) and removed (fn 66, 65).
 */
public class EscPosPrinter {
    public final String manufacturer;
    public final String model;
    private final File paperFile;
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final TreeSet<Integer> nvKeys = new TreeSet<>();
    private int codePage = 0;

    public EscPosPrinter(String manufacturer, String model, File paperFile) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.paperFile = paperFile;
    }

    /** Takes bytes sent to the printer. */
    public synchronized void receive(byte[] data, int offset, int length) {
        paper.write(data, offset, length);
        if (paperFile != null) {
            try (FileOutputStream out = new FileOutputStream(paperFile, true)) {
                out.write(data, offset, length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        pending.write(data, offset, length);
        byte[] stream = pending.toByteArray();
        int at = 0;
        int used;
        while (at < stream.length && (used = command(stream, at)) > 0) {
            at += used;
        }
        pending.reset();
        pending.write(stream, at, stream.length - at);
    }

    /** The next reply, waiting for it up to timeoutMs; null when none came. */
    public byte[] nextReply(long timeoutMs) {
        try {
            return replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The length of the next reply that has come, 0 when none has. */
    public int replyLength() {
        byte[] next = replies.peek();
        return next == null ? 0 : next.length;
    }

    /** Sends a reply of the printer's own, as an auto status back frame. */
    public void reply(byte... bytes) {
        replies.add(bytes);
    }

    public synchronized byte[] paper() {
        return paper.toByteArray();
    }

    public synchronized void clearPaper() {
        paper.reset();
    }

    /** The answer to GS I n, or null for an n it does not answer. */
    public synchronized String printerId(int n) {
        switch (n) {
            case 0x42:
                return manufacturer;
            case 0x43:
                return model;
            case 0x45:
                return String.format("%03d", codePage);
            default:
                return null;
        }
    }

    private void replyText(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('_');
        out.writeBytes(text.getBytes());
        out.write(0);
        reply(out.toByteArray());
    }

    private static int u(byte[] s, int i) {
        return s[i] & 0xFF;
    }

    /**
     * The length of the command at s[at], after acting on it, or 0 when it is not complete yet.
     */
    private int command(byte[] s, int at) {
        int left = s.length - at;
        int b = u(s, at);
        if (b != 0x10 && b != 0x1B && b != 0x1C && b != 0x1D) {
            return 1; // text
        }
        if (left < 2) {
            return 0;
        }
        int c = u(s, at + 1);
        int need;
        if (b == 0x10) { // DLE EOT n: status
            if (c != 0x04) {
                return 2;
            }
            if (left < 3) {
                return 0;
            }
            reply((byte) 0x12);
            return 3;
        }
        if (b == 0x1C) { // FS & and FS . take nothing, FS C n one byte
            need = (c == 'C') ? 3 : 2;
            return left < need ? 0 : need;
        }
        if (b == 0x1B) {
            switch (c) {
                case '@':
                case '2':
                    return 2;
                case 'p':
                    need = 5;
                    break;
                case '*': // ESC * m nL nH and the columns
                    if (left < 5) {
                        return 0;
                    }
                    need = 5 + (u(s, at + 3) + 256 * u(s, at + 4)) * (u(s, at + 2) >= 32 ? 3 : 1);
                    break;
                default:
                    need = 3;
                    break;
            }
            if (left < need) {
                return 0;
            }
            if (c == 't') {
                codePage = u(s, at + 2);
            }
            return need;
        }
        // GS
        switch (c) {
            case 'V': // GS V m, and n after m 65 or 66
                if (left < 3) {
                    return 0;
                }
                need = (u(s, at + 2) == 65 || u(s, at + 2) == 66) ? 4 : 3;
                return left < need ? 0 : need;
            case 'v': // GS v 0 m xL xH yL yH and the rows
                if (left < 8) {
                    return 0;
                }
                need = 8 + (u(s, at + 4) + 256 * u(s, at + 5)) * (u(s, at + 6) + 256 * u(s, at + 7));
                return left < need ? 0 : need;
            case 'k': // GS k m: NUL-ended data for m 0 to 6, else its length first
                if (left < 4) {
                    return 0;
                }
                if (u(s, at + 2) <= 6) {
                    for (int i = at + 3; i < s.length; i++) {
                        if (s[i] == 0) {
                            return i - at + 1;
                        }
                    }
                    return 0;
                }
                need = 4 + u(s, at + 3);
                return left < need ? 0 : need;
            case '(': // GS ( x pL pH and p bytes
                if (left < 5) {
                    return 0;
                }
                need = 5 + u(s, at + 3) + 256 * u(s, at + 4);
                if (left < need) {
                    return 0;
                }
                function(u(s, at + 2), s, at + 5, need - 5);
                return need;
            case 'L':
            case 'W':
                need = 4;
                break;
            default:
                need = 3;
                break;
        }
        if (left < need) {
            return 0;
        }
        String id = (c == 'I') ? printerId(u(s, at + 2)) : null;
        if (id != null) {
            replyText(id);
        } else if (c == 'a' && s[at + 2] != 0) {
            reply((byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00);
        }
        return need;
    }

    /** GS ( x with its p parameter bytes at s[p0]. */
    private void function(int x, byte[] s, int p0, int p) {
        if (x == 'E' && p > 0 && s[p0] == 1) { // enter the user setting mode
            reply((byte) '7', (byte) ' ', (byte) 0);
        } else if (x == 'L' && p >= 2) {
            int fn = u(s, p0 + 1);
            if (fn == 64) { // key code list
                StringBuilder keys = new StringBuilder("7r@");
                for (int key : nvKeys) {
                    keys.append(String.format("%02d", key));
                }
                reply(keys.append('\0').toString().getBytes());
            } else if (fn == 67 && p >= 5) { // define: m fn a kc1 kc2
                nvKeys.add((u(s, p0 + 3) - '0') * 10 + (u(s, p0 + 4) - '0'));
            } else if (fn == 66 && p >= 4) { // remove: m fn kc1 kc2
                nvKeys.remove((u(s, p0 + 2) - '0') * 10 + (u(s, p0 + 3) - '0'));
            } else if (fn == 65) {
                nvKeys.clear();
            }
        }
    }
}
