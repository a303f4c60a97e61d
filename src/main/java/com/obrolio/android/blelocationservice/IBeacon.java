/*
 * Decodes a BLE advertisement into iBeacon fields and estimates the beacon's distance. parse
 * searches the raw scan record for the iBeacon prefix, reads UUID, major, minor and signed
 * transmit power at fixed offsets after it, and stores the caller's RSSI and address. getDistance
 * then combines transmit power and RSSI into an estimate.
 */
package com.obrolio.android.blelocationservice;

public class IBeacon {
    private int major;
    private int minor;
    private String uuid;
    private int txPower;
    private int rssi;

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getTxPower() {
        return this.txPower;
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getAddress() {
        return address;
    }

    private String address;

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    public double getDistance() {
        return estimateDistance(this.txPower, rssi);
    }

    public static IBeacon parse(byte[] bytes, int rssi, String address) {
        if (bytes == null)
            return null;

        boolean isBeac = false;
        // startByte tries offsets 2 to 5, stopping early so startByte + 3 stays inside the array;
        // after a match it keeps that offset for the reads below.
        int startByte;
        // Look for the iBeacon prefix (0x02 0x15) near the start of the record
        for (startByte = 2; startByte <= 5 && startByte + 3 < bytes.length; ++startByte) {
            if ((bytes[startByte + 2] & 255) == 2 && (bytes[startByte + 3] & 255) == 21) {
                isBeac = true;
                break;
            }

            // Other known signatures are reported as a placeholder beacon
            if ((bytes[startByte] & 255) == 45 && (bytes[startByte + 1] & 255) == 36 && (bytes[startByte + 2] & 255) == 191 && (bytes[startByte + 3] & 255) == 22) {
                // The placeholder keeps rssi 0 and a null address, so its getDistance is -1.
                IBeacon iBeacon = new IBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.txPower = -55;
                return iBeacon;
            }

            if ((bytes[startByte] & 255) == 173 && (bytes[startByte + 1] & 255) == 119 && (bytes[startByte + 2] & 255) == 0 && (bytes[startByte + 3] & 255) == 198) {
                IBeacon iBeacon = new IBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.txPower = -55;
                return iBeacon;
            }
        }

        if (!isBeac)
            return null;

        // The record must reach startByte + 24, the transmit power byte; the prefix sits at +2 and
        // +3, the 16 UUID bytes at +4, major at +20 and minor at +22.
        if (startByte + 24 >= bytes.length)
            return null;

        IBeacon iBeacon = new IBeacon();
        // Big-endian 16-bit value, e.g. bytes 0x01 0x02 give 258.
        iBeacon.major = (bytes[startByte + 20] & 255) * 256 + (bytes[startByte + 21] & 255);
        iBeacon.minor = (bytes[startByte + 22] & 255) * 256 + (bytes[startByte + 23] & 255);
        // The cast keeps the byte's sign, so 0xC5 gives -59.
        iBeacon.txPower = (int)bytes[startByte + 24];
        iBeacon.rssi = rssi;
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(bytes, startByte + 4, proximityUuidBytes, 0, 16);
        String hexString = bytesToHex(proximityUuidBytes);
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0, 8));
        sb.append("-");
        sb.append(hexString.substring(8, 12));
        sb.append("-");
        sb.append(hexString.substring(12, 16));
        sb.append("-");
        sb.append(hexString.substring(16, 20));
        sb.append("-");
        sb.append(hexString.substring(20, 32));
        iBeacon.uuid = sb.toString();
        iBeacon.address = address;
        return iBeacon;
    }

    /**
     * Writes each byte as two lowercase hex characters, high nibble first, e.g. 0x3A becomes 3a.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for(int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 255;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 15];
        }

        return new String(hexChars);
    }

    private static double estimateDistance(int txPower, double rssi) {
        // An RSSI of 0 gives -1 rather than a distance.
        if (rssi == 0.0d) {
            return -1.0d;
        } else {
            // With both values negative the ratio is positive; below 1 it returns ratio^10, e.g.
            // rssi -30 and txPower -59 give about 0.0011; otherwise the formula below applies,
            // e.g. -118 and -59 give ratio 2 and about 188.4.
            double ratio = rssi * 1.0d / (double)txPower;
            if (ratio < 1.0d)
                return Math.pow(ratio, 10.0d);

            double accuracy = (0.89976d) * Math.pow(ratio, 7.7095d) + 0.111d;
            return accuracy;
        }
    }
}
