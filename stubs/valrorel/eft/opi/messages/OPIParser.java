/*
 * Stand-in for the EPS host framework's OPI parser (valrorel.eft.opi.messages.OPIParser).
 *
 * Signature encoding (as the PED stand-in writes "signature.data"): the points of the signature,
 * each "x,y" in whole numbers, separated by ";", e.g. "10,20;11,22;15,30".
 * A malformed string throws IllegalArgumentException.
 */
package valrorel.eft.opi.messages;

import java.awt.Point;

public final class OPIParser {

    private OPIParser() {
    }

    public static Point[] decodeSignature(String data) {
        if (data == null || data.trim().isEmpty()) {
            throw new IllegalArgumentException("no signature data");
        }
        String[] pairs = data.trim().split(";");
        Point[] points = new Point[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            if (xy.length != 2) {
                throw new IllegalArgumentException("malformed signature point " + (i + 1) + ": " + pairs[i]);
            }
            points[i] = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        }
        return points;
    }
}
