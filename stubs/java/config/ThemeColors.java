// Stand-in for the image-search client's placeholder colours (the client library itself can't
// be had). Each call gives the next colour of a small soft palette, used as an image row's
// background while its picture loads.
package config;

public class ThemeColors {

    private static final int[] PALETTE = {
            0xFFE3F2FD, 0xFFFCE4EC, 0xFFE8F5E9, 0xFFFFF3E0, 0xFFEDE7F6, 0xFFE0F7FA};
    private static int next = 0;

    public static synchronized int getColor() {
        int color = PALETTE[next];
        next = (next + 1) % PALETTE.length;
        return color;
    }
}
