/*
 * Builds the request frames sent to the instrument: 0xAA, 0x10, 0x01, the command digit, the
 * length (2 + payload), 0x00, the payload, and the CRC-16/Modbus of all that, low byte first.
 */
package com.hc.NC3035.dataProcess;

import com.hc.NC3035.activity.CommunicationActivity;

import java.util.Arrays;
import java.util.Calendar;

public class DataAnalysis {

    // CRC-16/Modbus of len bytes of buf from start
    public static int CDC_16_mobs_lab(byte[] buf, int len, int start) {
        int crc = 0xFFFF;
        for (int i = start; i < start + len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private byte[] frame(char cmd, byte... payload) {
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x10;
        frame[2] = 0x01;
        frame[3] = (byte) cmd;
        frame[4] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int crc = CDC_16_mobs_lab(frame, payload.length + 6, 0);
        frame[payload.length + 6] = (byte) crc;
        frame[payload.length + 7] = (byte) (crc >> 8);
        return frame;
    }

    public byte[] getHandshakeCmd() {
        return frame('0');
    }

    public byte[] star_test_lmf(byte[] test_dig) {
        return frame('1', Arrays.copyOf(test_dig, 27));
    }

    public byte[] read_test_resule_lmf() {
        return frame('2');
    }

    public byte[] read_test_record_lmf() {
        int number = CommunicationActivity.test_record_read_num;
        return frame('3', (byte) number, (byte) (number >> 8));
    }

    public byte[] save_test_resule_lmf() {
        return frame('4');
    }

    public byte[] set_time_lmf() {
        Calendar now = Calendar.getInstance();
        return frame('5', (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND));
    }

    // Reads packet number packet of stored group group.
    public byte[] getReadCmd(int group, int packet) {
        return frame('6', (byte) group, (byte) packet, (byte) (packet >> 8));
    }

    // The bytes as upper-case hex pairs joined by spaces; null for no bytes.
    public String dataProcess(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) text.append(' ');
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
