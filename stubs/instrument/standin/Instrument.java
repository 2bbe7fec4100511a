/*
 * Stand-in for the transformer-ratio test instrument (a device, not rebuilt): it reads the app's
 * request frames from one stream and writes reply frames to another, as shared/PROTOCOL.md says,
 * computing every answer from what it was sent. Frames with a wrong CRC are ignored; commands
 * listed in silent are read but not answered, as on a link that loses replies.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Instrument implements Runnable {
    private final DataInputStream mIn;
    private final OutputStream mOut;
    private final int mCapacity;
    private final List<byte[]> mRecords = new ArrayList<>();
    /** Every well-formed request received, in order. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    /** Commands, as digits, that are received but not answered. */
    public volatile String silent = "";

    private LocalDateTime mClock = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    private long mClockSetAt;
    private byte[] mResult;
    private boolean mSaved = true;
    private int mBusy;
    private int mSample;

    public Instrument(InputStream in, OutputStream out, int capacity) {
        mIn = new DataInputStream(in);
        mOut = out;
        mCapacity = capacity;
    }

    public Instrument start() {
        Thread thread = new Thread(this, "instrument");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int count(char cmd) {
        synchronized (frames) {
            return (int) frames.stream().filter(f -> f[3] == cmd).count();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (mIn.readUnsignedByte() != 0xAA) continue;
                byte[] head = new byte[6];
                head[0] = (byte) 0xAA;
                mIn.readFully(head, 1, 5);
                byte[] frame = new byte[(head[4] & 0xFF) + 6];
                System.arraycopy(head, 0, frame, 0, 6);
                mIn.readFully(frame, 6, frame.length - 6);
                int n = frame.length - 2;
                if (head[1] != 0x10 || head[2] != 0x01 || crc(frame, n) != ((frame[n] & 0xFF) | (frame[n + 1] & 0xFF) << 8)) continue;
                frames.add(frame);
                if (silent.indexOf(frame[3]) < 0) answer(frame);
            }
        } catch (IOException e) {
            // the app's end of the link is gone
        }
    }

    private void answer(byte[] f) throws IOException {
        switch (f[3]) {
            case '0':
                reply('0', (byte) (mBusy > 0 ? 1 : 0));
                if (mBusy > 0) mBusy--;
                break;
            case '1':
                mResult = result(f);
                mSaved = false;
                mBusy = 2;
                reply('1', (byte) 0);
                break;
            case '2':
                if (mResult != null) reply('2', mResult);
                break;
            case '3': {
                int number = (f[6] & 0xFF) | (f[7] & 0xFF) << 8;
                ByteBuffer b = ByteBuffer.allocate(42).put(f[6]).put(f[7]);
                b.put(number < mRecords.size() ? mRecords.get(number) : new byte[]{-1, -1, -1, -1});
                reply('3', Arrays.copyOf(b.array(), b.position()));
                break;
            }
            case '4':
                byte status = 2;
                if (!mSaved && mRecords.size() >= mCapacity) status = 1;
                else if (!mSaved) {
                    mRecords.add(mResult);
                    mSaved = true;
                    status = 0;
                }
                reply('4', status);
                break;
            case '5':
                mClock = LocalDateTime.of(2000 + f[6], f[7], f[8], f[9], f[10], f[11]);
                mClockSetAt = System.currentTimeMillis();
                reply('5', (byte) 0);
                break;
            default:
                break;
        }
    }

    // The 40-byte result block of a test started with the test_dig payload of frame f.
    private byte[] result(byte[] f) {
        int model = f[6];
        float ratio = (float) (voltage(f, 13) / voltage(f, 19));
        int taps = f[6 + 22] * 10 + f[6 + 23];
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(++mSample).put((byte) model);
        LocalDateTime now = mClockSetAt == 0 ? mClock
                : mClock.plus(Duration.ofMillis(System.currentTimeMillis() - mClockSetAt));
        b.put((byte) (now.getYear() - 2000)).put((byte) now.getMonthValue()).put((byte) now.getDayOfMonth())
                .put((byte) now.getHour()).put((byte) now.getMinute()).put((byte) now.getSecond()).put((byte) 0);
        if (model == 0) {
            b.put(12, (byte) 1).putFloat(16, ratio).putShort(20, (short) 0).putFloat(24, 0f).put(28, (byte) ((taps + 1) / 2));
        } else {
            b.putFloat(12, ratio).putFloat(16, ratio).putFloat(20, ratio).putFloat(24, 0f).putFloat(28, 0f).putFloat(32, 0f);
            b.put(36, f[6 + 24]).put(37, f[6 + 25]).put(38, f[6 + 26]).put(39, (byte) ((taps + 1) / 2));
        }
        return b.array();
    }

    // Six symbols from offset at: digits, with 0x0A as the decimal point.
    private static double voltage(byte[] f, int at) {
        double value = 0, scale = 1;
        boolean point = false;
        for (int i = at; i < at + 6; i++) {
            if (f[i] == 0x0A) {
                point = true;
                continue;
            }
            value = value * 10 + f[i];
            if (point) scale *= 10;
        }
        return value / scale;
    }

    public static byte[] frame(char cmd, byte... payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xAA;
        f[1] = 0x10;
        f[2] = 0x02;
        f[3] = (byte) cmd;
        f[4] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int c = crc(f, payload.length + 6);
        f[payload.length + 6] = (byte) c;
        f[payload.length + 7] = (byte) (c >> 8);
        return f;
    }

    private void reply(char cmd, byte... payload) throws IOException {
        mOut.write(frame(cmd, payload));
        mOut.flush();
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
        }
        return crc;
    }
}
