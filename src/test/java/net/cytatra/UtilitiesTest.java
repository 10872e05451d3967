/*
 * Pure unit checks: number conversion between E.164 and subscriber forms in both directions, the
 * tone generator's short and byte outputs, and StringUtil's helpers. No Android runtime is
 * involved.
 */
package net.cytatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.cytatra.claro.softphone.E164Parse;
import net.cytatra.utils.StringUtil;
import net.cytatra.voip.caller.ToneGeneratorBytes;

public class UtilitiesTest {

    @Test
    public void e164ParseBothWays() {
        // As tested, a +57 mobile drops +57 and gains a leading 0 (+573001234567 gives
        // 033001234567), +5712345678 gives its last seven digits, numbers too short or too long
        // come back unchanged, and 1234567 and 3001234567 have no subscriber form.
        assertEquals("033001234567", E164Parse.getSubscriberNumber("+573001234567"));
        assertEquals("2345678", E164Parse.getSubscriberNumber("+5712345678"));
        assertNull(E164Parse.getSubscriberNumber("+5711234567"));
        assertEquals("+57123", E164Parse.getSubscriberNumber("+57123"));
        assertEquals("+5730012345678", E164Parse.getSubscriberNumber("+5730012345678"));
        assertEquals("2345678", E164Parse.getSubscriberNumber("2345678"));
        assertNull(E164Parse.getSubscriberNumber("1234567"));
        assertNull(E164Parse.getSubscriberNumber("3001234567"));

        // The reverse: a 0-prefixed or bare mobile gains +57, a seven-digit number gains +571, and
        // other input is returned as given.
        assertEquals("+573001234567", E164Parse.getE164Number("033001234567"));
        assertEquals("+573001234567", E164Parse.getE164Number("3001234567"));
        assertEquals("+5712345678", E164Parse.getE164Number("2345678"));
        assertEquals("12345", E164Parse.getE164Number("12345"));
    }

    /** The strength of one frequency in the samples (a single DFT bin). */
    private static double power(short[] samples, double frequency) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < samples.length; i++) {
            re += samples[i] * Math.cos(2 * Math.PI * frequency * i / 8000);
            im += samples[i] * Math.sin(2 * Math.PI * frequency * i / 8000);
        }
        return Math.hypot(re, im) / samples.length;
    }

    @Test
    public void toneCarriesItsKeysFrequencies() {
        short[] samples = new short[8000];
        // DTMF 5 is 770 and 1336 Hz; 697 and 1209 Hz, the neighbouring row and column, must stay
        // near silent.
        ToneGeneratorBytes.generateTone(samples, 0, 8000, 1, ToneGeneratorBytes.Tone.DTMF_5);
        assertTrue(power(samples, 770) > 1000);
        assertTrue(power(samples, 1336) > 1000);
        assertTrue(power(samples, 697) < 100);
        assertTrue(power(samples, 1209) < 100);

        byte[] bytes = new byte[16000];
        // The byte form writes 16-bit samples, low byte first, at 8000 samples per second.
        ToneGeneratorBytes.generateTone(bytes, 0, 8000, 1, 770, 1336);
        for (int i = 0; i < 8000; i += 97) {
            // Each tone has amplitude Short.MAX_VALUE / 2, so the sum never overflows a short.
            short expected = (short) ((Math.sin(2 * Math.PI * i / (8000 / 770.0)) + Math.sin(2 * Math.PI * i / (8000 / 1336.0))) / 2 * Short.MAX_VALUE);
            // The low byte is masked to stay unsigned while the high byte keeps the sign.
            assertEquals(expected, (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8)));
        }
    }

    @Test
    public void stringUtil() {
        // Text longer than the limit is cut to the limit and gains "..."; shorter text is
        // unchanged.
        assertEquals("abcde...", StringUtil.truncateString("abcdefgh", 5));
        assertEquals("abc", StringUtil.truncateString("abc", 5));
        assertFalse(StringUtil.isValid("  "));
        assertFalse(StringUtil.isValid(null));
        assertEquals("", StringUtil.getValidValue(" "));
        assertEquals("x", StringUtil.getValidValue("x"));
        assertArrayEquals(new String[]{"a", "b", "c"}, StringUtil.getArrayFromString("a, b|c"));
        assertFalse(StringUtil.getBoolean("0"));
        // As tested, "0" and the int 0 read false, while an empty string reads true.
        assertTrue(StringUtil.getBoolean(""));
        assertFalse(StringUtil.getBoolean(0));
        // Blank input gives the four-letter text "null".
        assertEquals("null", StringUtil.getString(" "));
        String random = StringUtil.getRandomString(5);
        assertTrue(random.matches("[a-z]{1,5}"));
    }
}
