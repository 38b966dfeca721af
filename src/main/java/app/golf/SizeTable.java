package app.golf;

public final class SizeTable {
    /**
     * Fixed {width, height} pairs; every row holds exactly two values.
     */
    public final static int[][] sizes = new int[][] {
            {120, 120},
            {180,90},
            {210,70},
            {150,60},
            {90,60},
            {30, 70},
            {60,90},
    };
}
