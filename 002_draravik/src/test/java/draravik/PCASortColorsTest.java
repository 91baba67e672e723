/*
 * Checks the colour orders from PCASortColors on a few named colours, and on 128 shuffled colours
 * whose sort keys differ by less than a thousandth. The grouped sorts first order by hue and then
 * reorder each run of the given length by a second key. A PCA order is only required to change
 * lightness in one direction.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import draravik.PCASortColors.PCAColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class PCASortColorsTest {
    // h, s, l: red 0,1,.5  darkRed 0,1,.25  pink 0,1,.75  gray 0,0,.5  olive 1/6,1,.25  green 1/3,1,.5  blue 2/3,1,.5
    static final PCAColor RED = new PCAColor("#FF0000"), DARK_RED = new PCAColor("#800000"),
            PINK = new PCAColor("#FF8080"), GRAY = new PCAColor("#808080"), OLIVE = new PCAColor("#808000"),
            GREEN = new PCAColor("#00FF00"), BLUE = new PCAColor("#00F");

    /**
     * Sorts the array in place and returns that same array, so the arguments can be written
     * inline.
     */
    static PCAColor[] sorted(Consumer<PCAColor[]> sort, PCAColor... colors) {
        sort.accept(colors);
        return colors;
    }

    static void assertMonotonicInLightness(PCAColor[] c) {
        // The direction comes from the first and last entries, because a PCA axis may run either
        // way. Every step must then move strictly that way.
        double dir = Math.signum(c[c.length - 1].l - c[0].l);
        for (int i = 1; i < c.length; i++) assertTrue(dir * (c[i].l - c[i - 1].l) > 0);
    }

    @Test
    void wholeArraySorts() {
        assertArrayEquals(new PCAColor[] { PINK, RED, GREEN, BLUE },
                sorted(PCASortColors::sortByHue, BLUE, PINK, GREEN, RED));  // equal hues keep their order
        assertArrayEquals(new PCAColor[] { DARK_RED, RED, PINK },
                sorted(PCASortColors::sortByLightness, PINK, RED, DARK_RED));
        // For these three, gray value puts blue darkest, then red, then green.
        assertArrayEquals(new PCAColor[] { BLUE, RED, GREEN },
                sorted(PCASortColors::sortByGrayScale, GREEN, RED, BLUE));
        assertMonotonicInLightness(sorted(PCASortColors::sortByPCA, RED, PINK, DARK_RED, new PCAColor("#400000")));
    }

    @Test
    void keysCloserThanAThousandthStillSortInOrder() {
        List<PCAColor> reds = new ArrayList<>(), oranges = new ArrayList<>();
        for (int x = 0; x < 128; x++) {
            // Neighbouring hues differ by 1/1530. Neighbouring saturations near x = 127, 1/253
            // against 1/255, differ by about 0.00003.
            oranges.add(new PCAColor(255, x, 0));    // hue x/1530
            reds.add(new PCAColor(x + 1, x, x));     // hue 0, saturation 1/(2x+1)
        }
        // A fixed seed makes the shuffle repeat from run to run.
        Collections.shuffle(oranges, new Random(1));
        Collections.shuffle(reds, new Random(1));
        PCAColor[] byHue = sorted(PCASortColors::sortByHue, oranges.toArray(new PCAColor[0]));
        // A run length of 128 covers all 128 colours, and all share hue 0, so the order is by
        // saturation alone.
        PCAColor[] bySaturation = sorted(c -> PCASortColors.sortByHueAndSaturation(c, 128), reds.toArray(new PCAColor[0]));
        for (int i = 1; i < 128; i++) {
            assertTrue(byHue[i - 1].h <= byHue[i].h, "hue at " + i);
            assertTrue(bySaturation[i - 1].s <= bySaturation[i].s, "saturation at " + i);
        }
    }

    @Test
    void hueThenEachRowSorts() {
        // After the hue order, the run of three reds is put in lightness order, and green and blue
        // form the next run.
        assertArrayEquals(new PCAColor[] { DARK_RED, RED, PINK, GREEN, BLUE },
                sorted(c -> PCASortColors.sortByHueAndLightness(c, 3), PINK, BLUE, RED, GREEN, DARK_RED));
        // Runs of two: gray and red (both hue 0) swap by saturation, while olive and green, both
        // at full saturation, stay as they are.
        assertArrayEquals(new PCAColor[] { GRAY, RED, OLIVE, GREEN },
                sorted(c -> PCASortColors.sortByHueAndSaturation(c, 2), RED, GRAY, OLIVE, GREEN));
        // One run of four, reordered by gray value alone.
        assertArrayEquals(new PCAColor[] { RED, OLIVE, GRAY, GREEN },
                sorted(c -> PCASortColors.sortByHueAndGrayScale(c, 4), RED, GRAY, OLIVE, GREEN));
        // low saturation or dark counts as grayish and comes first; each group by lightness
        assertArrayEquals(new PCAColor[] { DARK_RED, GRAY, RED, PINK, GREEN },
                sorted(c -> PCASortColors.sortByHueAndSplitLightness(c, 4), PINK, GRAY, RED, DARK_RED, GREEN));
        PCAColor[] byPca = sorted(c -> PCASortColors.sortByHueAndPCA(c, 4),
                RED, PINK, DARK_RED, new PCAColor("#400000"), GREEN);
        assertMonotonicInLightness(Arrays.copyOf(byPca, 4));
        // Green starts the second run and does not join the PCA order of the four reds.
        assertSame(GREEN, byPca[4]);
    }
}
