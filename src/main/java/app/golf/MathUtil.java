package app.golf;

/**
 * Integer geometry for world and screen coordinates. Angles are whole degrees, any int, in the
 * maths convention with y growing down the screen: 0 points to +x and 90 points up (-y).
 * Sine, cosine and tangent are scaled by 10000.
 */
public final class MathUtil {

    /** sin(i) * 10000 for i = 0..90, rounded; every other angle is read from it by symmetry. */
    private static final int[] SINES = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 10000.0 + 0.5);
        }
    }

    private MathUtil() {
    }

    /**
     * Euclidean distance rounded to the nearest unit.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return (int) Math.floor(Math.sqrt(dx * dx + dy * dy) + 0.5);
    }

    /**
     * The point dist units from (x, y) toward deg, as a new array on every call. Rounding is half
     * away from zero, so opposite angles give mirrored points.
     */
    public static int[] project(int x, int y, int deg, int dist) {
        return new int[]{x + divRound(dist * cosScaled(deg)), y - divRound(dist * sinScaled(deg))};
    }

    public static int sinScaled(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SINES[deg];
        } else if (deg <= 180) {
            return SINES[180 - deg];
        } else if (deg <= 270) {
            return -SINES[deg - 180];
        }
        return -SINES[360 - deg];
    }

    public static int cosScaled(int deg) {
        return sinScaled(deg % 360 + 90);
    }

    /**
     * tan * 10000. At 90 and 270 degrees, where the cosine is 0, a large finite value with the
     * sign of the sine is returned.
     */
    public static int tanScaled(int deg) {
        int cos = cosScaled(deg);
        int sin = sinScaled(deg);
        if (cos == 0) {
            return sin < 0 ? -100000000 : 100000000;
        }
        return sin * 10000 / cos;
    }

    /**
     * Angle from (x1, y1) to (x2, y2) measured from straight up the screen, positive toward +x,
     * in -179..180.
     */
    public static int angleTo(int x1, int y1, int x2, int y2) {
        int angle = (int) Math.floor(angleOf(y1 - y2, x2 - x1) + 0.5);
        return angle > 180 ? angle - 360 : angle;
    }

    /**
     * Angle from (x1, y1) to (x2, y2) in the project() convention, 0..359, so that
     * project(x1, y1, direction(...), distance(...)) lands on or next to (x2, y2).
     */
    public static int direction(int x1, int y1, int x2, int y2) {
        return (int) Math.floor(angleOf(x2 - x1, y1 - y2) + 0.5) % 360;
    }

    /**
     * Points of the Bresenham line from (x0, y0) to (x1, y1), both ends included, so there are
     * max(|dx|, |dy|) + 1 of them.
     */
    public static short[][] rasterLine(int x0, int y0, int x1, int y1) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int count = (dx > dy ? dx : dy) + 1;
        short[][] points = new short[count][2];
        int err = dx - dy;
        for (int i = 0; i < count; i++) {
            points[i][0] = (short) x0;
            points[i][1] = (short) y0;
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
        return points;
    }

    /**
     * The same line as rasterLine, but never shorter than 2 points: a path that starts on its end
     * point repeats it, so a follower still has a second-to-last step.
     */
    public static short[][] linePath(int x0, int y0, int x1, int y1) {
        short[][] path = rasterLine(x0, y0, x1, y1);
        if (path.length > 1) {
            return path;
        }
        return new short[][]{{path[0][0], path[0][1]}, {path[0][0], path[0][1]}};
    }

    /** n / 10000 rounded half away from zero. */
    private static int divRound(int n) {
        return n < 0 ? -((5000 - n) / 10000) : (n + 5000) / 10000;
    }

    /**
     * Angle in degrees, 0..360, of the vector (x, y) from the +x axis toward +y. CLDC has no atan,
     * so the first octant uses a polynomial (error below 0.001 degrees) and the rest follows by
     * symmetry.
     */
    private static double angleOf(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0.0;
        }
        double angle;
        if (ax >= ay) {
            angle = atanDegrees((double) ay / ax);
        } else {
            angle = 90.0 - atanDegrees((double) ax / ay);
        }
        if (x < 0) {
            angle = 180.0 - angle;
        }
        if (y < 0) {
            angle = 360.0 - angle;
        }
        return angle;
    }

    /** atan(t) in degrees for 0 <= t <= 1 (Abramowitz and Stegun 4.4.49). */
    private static double atanDegrees(double t) {
        double t2 = t * t;
        return Math.toDegrees(t * (0.9998660 + t2 * (-0.3302995 + t2 * (0.1801410 + t2 * (-0.0851330 + t2 * 0.0208351)))));
    }
}
