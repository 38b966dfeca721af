package app.golf;

public final class SizeTable {
    /**
     * Fixed {x, y} screen positions of the seven ball slots; every row holds exactly two values.
     */
    public final static int[][] slots = new int[][] {
            {120, 120},
            {180,90},
            {210,70},
            {150,60},
            {90,60},
            {30, 70},
            {60,90},
    };
}
