/*
 * Exercises the host's font ops 82 to 87 and FontLoader's typeface cache through call(op,
 * args...), and decodes each reply with ProtoBuffer. Most ops take a family list, size, weight and
 * italic flag first, and then their own arguments. Before each test, resetFonts empties both
 * FontCache maps, evicts FontLoader's cache and points AppState.appContext at the Robolectric
 * application, so that fonts registered in one test cannot affect another.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import androidx.core.provider.FontRequest;

import app.view.AppState;
import app.view.FontCache;
import app.view.ProtoBuffer;

import font.FontLoader;
import font.FontRequestResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FontTest extends HostTestBase {
    /**
     * A font file read from the machine's disk, so the registration test needs this file to be
     * present.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";

    @Before
    public void resetFonts() {
        FontCache.familyMap.clear();
        FontCache.typefaceCache.clear();
        FontLoader.typefaceCache.evictAll();
        AppState.appContext = RuntimeEnvironment.getApplication();
    }

    private static double[] doubles(byte[] reply, boolean counted) {
        ProtoBuffer b = new ProtoBuffer(reply);
        // Counted replies start with a varint count, and op 82's reply is read as exactly six
        // doubles.
        double[] d = new double[counted ? (int) b.readVarint() : 6];
        for (int i = 0; i < d.length; i++) d[i] = b.readDouble();
        return d;
    }

    @Test
    public void metricsGrowWithTheSize() {
        double[] m = doubles(call(82, "sans-serif", 16.0, 400, false), false);
        double[] big = doubles(call(82, "sans-serif", 32.0, 700, true), false);
        // ascent, descent, leading, top, bottom, spacing
        assertTrue(m[0] > 0 && m[1] > 0 && m[3] >= m[0] && m[4] >= m[1]);
        // The spacing equals ascent plus descent plus leading, to within half a unit.
        assertEquals(m[0] + m[1] + m[2], m[5], 0.5);
        assertTrue(big[0] > m[0] * 1.5);
    }

    @Test
    public void advancesPerEntryPerCharAndOfARange() {
        double[] e = doubles(call(83, "serif", 16.0, 400, false, false, Arrays.asList("i", "iii", "WWW")), true);
        assertEquals(3, e.length);
        assertTrue(0 < e[0] && e[0] < e[1] && e[1] < e[2]);
        // Doubling the size from 16 to 32 doubles the width of "WWW", to within 1.
        assertEquals(2 * e[2], doubles(call(83, "serif", 32.0, 400, false, false, Arrays.asList("WWW")), true)[0], 1.0);
        // Monospace resolves through the fallback: every glyph is as wide.
        double[] mono = doubles(call(83, "monospace", 16.0, 400, false, false, Arrays.asList("iiii", "WWWW")), true);
        assertEquals(mono[0], mono[1], 0.01);

        double[] chars = doubles(call(84, "sans-serif", 16.0, 400, false, false, "hello world", false), true);
        // Op 84 gives one advance for each char, so "hello world" gives 11.
        assertEquals(11, chars.length);
        double sum = 0;
        for (double c : chars) { assertTrue(c >= 0); sum += c; }
        double whole = range("hello world", 0, 11);
        // The per-char advances add up to the width of the whole range.
        assertEquals(whole, sum, 0.5);
        double part = range("hello world", 0, 5);
        assertTrue(0 < part && part < whole);
        // Clamped: past the ends gives the whole, an end before the start nothing.
        assertEquals(whole, range("hello world", -3, 100), 0.01);
        assertEquals(0.0, range("hello world", 6, 2), 0.0);
        // The flag after italic asks for kerning, which draws "AV" closer.
        double kerned = new ProtoBuffer(call(85, "sans-serif", 16.0, 400, false, true, "AV", 0, 2, false)).readDouble();
        assertTrue(kerned < range("AV", 0, 2));
    }

    private static double range(String text, int start, int end) {
        // Op 85 returns the width of text from start to end.
        return new ProtoBuffer(call(85, "sans-serif", 16.0, 400, false, false, text, start, end, false)).readDouble();
    }

    /** x, y, w, h, colour and the bytes of op 86's reply. */
    private static Object[] glyphs(String text, double size, long start, long end) {
        // The arguments after the text are 1.0, 0.0, start, end and false; the reply is x, y,
        // width, height, a flag and the pixel bytes.
        ProtoBuffer b = new ProtoBuffer(call(86, "sans-serif", size, 400, false, text, 1.0, 0.0, start, end, false));
        return new Object[] {b.readSignedLong(), b.readSignedLong(), b.readSignedLong(), b.readSignedLong(),
                b.readBoolean(), b.readBytes()};
    }

    @Test
    public void glyphImagesHaveInkOrReplyZeros() {
        Object[] g = glyphs("Hg", 32.0, 0, 0);
        long w = (Long) g[2], h = (Long) g[3];
        assertTrue(w > 4 && h > 4);
        byte[] px = (byte[]) g[5];
        // The pixel bytes are a whole multiple of width × height.
        assertEquals(0, px.length % (w * h));
        boolean ink = false;
        for (byte p : px) ink |= p != 0;
        assertTrue(ink);
        Object[] ranged = glyphs("Hg", 32.0, 1, 2);
        assertTrue((Long) ranged[2] > 4);

        // All-zero replies come from blank text, a range that covers only the space in "a b", a
        // size of 4000 and a size of 0.01.
        Object[] none = {0L, 0L, 0L, 0L, false, new byte[0]};
        assertArrayEquals(none, glyphs("   ", 32.0, 0, 0));
        assertArrayEquals(none, glyphs("a b", 32.0, 1, 2));
        assertArrayEquals(none, glyphs("Hg", 4000.0, 0, 0));
        assertArrayEquals(none, glyphs(".", 0.01, 0, 0));
    }

    @Test
    public void registeredFontsResolveByName() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(FONT));
        // Op 87 registers the font bytes under the given name and replies with that name and an
        // empty error string.
        ProtoBuffer b = new ProtoBuffer(call(87, data, "My Mono"));
        assertEquals("My Mono", b.readString());
        assertEquals("", b.readString());
        assertEquals(1, FontCache.familyMap.get("My Mono").size());
        // With "My Mono" first in the list, both strings are equally wide, so the registered
        // monospace font was used.
        double[] e = doubles(call(83, "'My Mono', serif", 16.0, 400, false, false, Arrays.asList("iiii", "WWWW")), true);
        assertEquals(e[0], e[1], 0.01);

        // An empty name gets a generated one.
        b = new ProtoBuffer(call(87, data, ""));
        assertEquals("font2", b.readString());
        // Bytes that are not a font give an empty name, an error starting "mygo: " and no family
        // entry.
        b = new ProtoBuffer(call(87, new byte[] {1, 2, 3}, "bad"));
        assertEquals("", b.readString());
        assertTrue(b.readString().startsWith("mygo: "));
        assertFalse(FontCache.familyMap.containsKey("bad"));
    }

    @Test
    public void fontLoaderKeysAndCacheHits() {
        List<FontRequest> list = Arrays.asList(
                new FontRequest("auth", "pkg", "q1", Collections.emptyList()),
                new FontRequest("auth", "pkg", "q2", Collections.emptyList()));
        String key = FontLoader.buildCacheKey(list, 3);
        // The key joins each request's identifier and "-" plus the style with ";", and an empty
        // list gives "".
        assertEquals(list.get(0).getIdentifier() + "-3;" + list.get(1).getIdentifier() + "-3", key);
        assertEquals("", FontLoader.buildCacheKey(Collections.emptyList(), 3));
        // Seeding the cache under that key makes the cache hit the source of MONOSPACE with result
        // 0.
        FontLoader.typefaceCache.put(key, Typeface.MONOSPACE);
        FontRequestResult r = FontLoader.getFontSync(key, RuntimeEnvironment.getApplication(), list, 3);
        assertSame(Typeface.MONOSPACE, r.typeface);
        assertEquals(0, r.result);
    }
}
