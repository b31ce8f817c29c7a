/*
 * Converts between slider percentages (0 to 100) and concrete settings: computer move delay in
 * milliseconds, zoom factor, map cell radius and map size in cells. Speed and zoom use two linear
 * pieces that meet at 50%, which maps to the default delay or to zoom 1.0. Resolution and map size
 * use one linear range from min to max. Each percentage method inverts its paired getter up to
 * rounding.
 */
package de.bravotix.hexagonfight.configuration;

public class ConfigurationUtil {

    public static final float ZOOM_MIN = 0.25f;
    public static final float ZOOM_MAX = 3.0f;
    public static final float MAP_STROKE_WIDTH_MAX = 3.0f;
    public static final int MAP_PADDING_MAX = 40;

    public static final int MAP_RADIUS_MIN = 8;
    public static final int MAP_RADIUS_MAX = 15;

    public static final int MAP_CELLS_MIN = 10;
    public static final int MAP_CELLS_MAX = 47;

    public static final int MAP_CELLS_WIDTH_DEFAULT = 47;

    public static final int MAP_CELLS_HEIGHT_DEFAULT = 25;

    public static final Long COMPUTER_SELECT_DELAY_MAX = 5000L;
    public static final Long COMPUTER_SELECT_DELAY_DEFAULT = 1000L;

    /**
     * A higher percent means a shorter delay. 75 gives (2 - 1.5) * 1000 = 500 ms, and 100 gives 0.
     * 50 gives 1000 ms, and 0 gives 1 * 4000 + 1000 = 5000 ms.
     */
    public static long getGameSpeedMillis(final int percent) {
        final float millis =
                percent > 50 ? ((2.0f - ((float) percent / 50.0f)) * (float) COMPUTER_SELECT_DELAY_DEFAULT)
                        : (((((float) 50 - (float) percent) / 50.0f) * (float) (COMPUTER_SELECT_DELAY_MAX - COMPUTER_SELECT_DELAY_DEFAULT)) + COMPUTER_SELECT_DELAY_DEFAULT);
        return Math.round(millis);
    }

    /**
     * Inverse of getGameSpeedMillis. 500 ms gives 50 * (2 - 0.5) = 75, and 3000 ms gives 50 - 2000
     * * 50 / 4000 = 25.
     */
    public static int getGameSpeedPercentage(final Long millis) {
        final float percent =
                millis < COMPUTER_SELECT_DELAY_DEFAULT ? (50.0f * (2.0f - (1.0f * millis / COMPUTER_SELECT_DELAY_DEFAULT))) : (50.0f - (((float) (millis - COMPUTER_SELECT_DELAY_DEFAULT) * 50.0f) / (float) (COMPUTER_SELECT_DELAY_MAX - COMPUTER_SELECT_DELAY_DEFAULT)));
        return Math.round(percent);
    }

    /**
     * 75 gives 0.5 * 2 + 1 = 2.0, 100 gives 3.0, 25 gives 0.5 * 0.75 + 0.25 = 0.625, and 0 gives
     * 0.25.
     */
    public static float getZoomFactor(final int percent) {
        return
                percent > 50 ? ((float) (percent - 50) / 50.0f) * (ZOOM_MAX - 1.0f) + 1.0f
                        : ((float) percent / 50.0f) * (1.0f - ZOOM_MIN) + ZOOM_MIN;

    }

    /**
     * Inverse of getZoomFactor, for example 2.0 gives 50 + (1 / 2) * 50 = 75.
     */
    public static int getZoomPercentage(final float zoomFactor) {
        return
                zoomFactor > 1.0f ? Math.round(50.0f + ((zoomFactor - 1.0f) / (ZOOM_MAX - 1.0f) * 50.0f))
                        : Math.round(((zoomFactor - ZOOM_MIN) / (1.0f - ZOOM_MIN)) * 50.0f);

    }

    /**
     * Radius 12 gives 100 * 4 / 7 = 57.14, which rounds to 57; getResolution(57) gives 8 + 7 *
     * 0.57 = 11.99, which rounds back to 12.
     */
    public static int getResolutionPercentage(final int mapRadius) {
        return Math.round((float) 100 * (float) (mapRadius - MAP_RADIUS_MIN) / (float) (MAP_RADIUS_MAX - MAP_RADIUS_MIN));
    }

    public static int getResolution(final int resolutionPercent) {
        return Math.round(MAP_RADIUS_MIN + ((float) (MAP_RADIUS_MAX - MAP_RADIUS_MIN) * (float) resolutionPercent / 100.0f));
    }

    public static int getMapSizePercentage(final int mapSize) {
        return Math.round((float) 100 * (float) (mapSize - MAP_CELLS_MIN) / (float) (MAP_CELLS_MAX - MAP_CELLS_MIN));
    }

    /**
     * 50% gives 10 + 37 * 0.5 = 28.5, which Math.round turns into 29.
     */
    public static int getMapSize(final int mapSizePercent) {
        return Math.round(MAP_CELLS_MIN + ((float) (MAP_CELLS_MAX - MAP_CELLS_MIN) * (float) mapSizePercent / 100.0f));
    }

}
