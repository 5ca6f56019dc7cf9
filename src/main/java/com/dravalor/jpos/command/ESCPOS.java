package com.dravalor.jpos.command;

/**
 * Builds the bytes of the ESC/POS commands that the printer classes queue.
 */
public class ESCPOS {

    private static final byte DLE = 0x10;
    private static final byte ESC = 0x1b;
    private static final byte FS = 0x1c;
    private static final byte GS = 0x1d;

    // Transmit real-time status: n selects the status to send back.
    public byte[] DLE_EOT(int n) {
        return new byte[] { DLE, 0x04, (byte)n };
    }

    // Select justification: 0 left, 1 centre, 2 right.
    public byte[] ESC_a(int n) {
        return new byte[] { ESC, 'a', (byte)n };
    }

    // Turn emphasized mode on (1) or off (0).
    public byte[] ESC_E(int n) {
        return new byte[] { ESC, 'E', (byte)n };
    }

    // Select print mode.
    public byte[] ESC_EXCLAMATION(int n) {
        return new byte[] { ESC, '!', (byte)n };
    }

    // Underline: 0 off, 1 one dot, 2 two dots.
    public byte[] ESC_HYPHEN(int n) {
        return new byte[] { ESC, '-', (byte)n };
    }

    // Print and feed n lines.
    public byte[] ESC_d(int n) {
        return new byte[] { ESC, 'd', (byte)n };
    }

    // Select character code table.
    public byte[] ESC_t(int n) {
        return new byte[] { ESC, 't', (byte)n };
    }

    // Generate pulse on drawer pin m: on time t1, off time t2.
    public byte[] ESC_p(int m, int t1, int t2) {
        return new byte[] { ESC, 'p', (byte)m, (byte)t1, (byte)t2 };
    }

    // Select page mode.
    public byte[] ESC_L() {
        return new byte[] { ESC, 'L' };
    }

    // Select standard mode.
    public byte[] ESC_S() {
        return new byte[] { ESC, 'S' };
    }

    // Select print direction in page mode.
    public byte[] ESC_T(int n) {
        return new byte[] { ESC, 'T', (byte)n };
    }

    // Set printing area in page mode.
    public byte[] ESC_W(int xL, int xH, int yL, int yH, int dxL, int dxH, int dyL, int dyH) {
        return new byte[] { ESC, 'W', (byte)xL, (byte)xH, (byte)yL, (byte)yH,
                (byte)dxL, (byte)dxH, (byte)dyL, (byte)dyH };
    }

    // Set absolute print position.
    public byte[] ESC_DOLLAR(int nL, int nH) {
        return new byte[] { ESC, '$', (byte)nL, (byte)nH };
    }

    // Set relative print position.
    public byte[] ESC_BACKSLASH(int nL, int nH) {
        return new byte[] { ESC, '\\', (byte)nL, (byte)nH };
    }

    // Turn white/black reverse printing on (1) or off (0).
    public byte[] GS_B(int n) {
        return new byte[] { GS, 'B', (byte)n };
    }

    // Select character size: width in the high nibble, height in the low one.
    public byte[] GS_EXCLAMATION(int n) {
        return new byte[] { GS, '!', (byte)n };
    }

    // Select print position of HRI characters.
    public byte[] GS_H(int n) {
        return new byte[] { GS, 'H', (byte)n };
    }

    // Set bar code height.
    public byte[] GS_h(int n) {
        return new byte[] { GS, 'h', (byte)n };
    }

    // Set bar code width.
    public byte[] GS_w(int n) {
        return new byte[] { GS, 'w', (byte)n };
    }

    // Print bar code m with n data bytes.
    public byte[] GS_k(int m, int n, byte[] data) {
        byte[] command = new byte[n + 4];
        command[0] = GS;
        command[1] = 'k';
        command[2] = (byte)m;
        command[3] = (byte)n;
        System.arraycopy(data, 0, command, 4, n);
        return command;
    }

    // Enable or disable Automatic Status Back.
    public byte[] GS_a(int n) {
        return new byte[] { GS, 'a', (byte)n };
    }

    // Set horizontal and vertical motion units.
    public byte[] GS_P(int x, int y) {
        return new byte[] { GS, 'P', (byte)x, (byte)y };
    }

    // Select cut mode (65 full, 66 partial) and feed n before cutting.
    public byte[] GS_V(int m, int n) {
        return new byte[] { GS, 'V', (byte)m, (byte)n };
    }

    // Set printing area width.
    public byte[] GS_W(int nL, int nH) {
        return new byte[] { GS, 'W', (byte)nL, (byte)nH };
    }

    // Set absolute vertical print position in page mode.
    public byte[] GS_DOLLAR(int nL, int nH) {
        return new byte[] { GS, '$', (byte)nL, (byte)nH };
    }

    // Set relative vertical print position in page mode.
    public byte[] GS_BACKSLASH(int nL, int nH) {
        return new byte[] { GS, '\\', (byte)nL, (byte)nH };
    }

    // Print NV bit image n in mode m.
    public byte[] FS_p(int n, int m) {
        return new byte[] { FS, 'p', (byte)n, (byte)m };
    }

    /**
     * GS v 0: raster bit image of xH*256+xL bytes a row and yH*256+yL rows, then the data.
     */
    public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
        byte[] command = new byte[data.length + 8];
        command[0] = GS;
        command[1] = 'v';
        command[2] = '0';
        command[3] = (byte)m;
        command[4] = (byte)xL;
        command[5] = (byte)xH;
        command[6] = (byte)yL;
        command[7] = (byte)yH;
        System.arraycopy(data, 0, command, 8, data.length);
        return command;
    }

    /**
     * GS v 1: the same raster encoded by SpeedJNI. Its function byte '1' tells it from plain
     * raster, and four bytes, low byte first, give the length of the encoded data that follows.
     */
    public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data, int length) {
        byte[] command = new byte[length + 12];
        command[0] = GS;
        command[1] = 'v';
        command[2] = '1';
        command[3] = (byte)m;
        command[4] = (byte)xL;
        command[5] = (byte)xH;
        command[6] = (byte)yL;
        command[7] = (byte)yH;
        for (int i = 0; i < 4; i++) {
            command[8 + i] = (byte)(length >> (8 * i));
        }
        System.arraycopy(data, 0, command, 12, length);
        return command;
    }
}
