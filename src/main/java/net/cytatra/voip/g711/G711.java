/*
 * Converts single samples between 16-bit linear PCM and 8-bit G.711 codes, with no state between
 * calls. Each encoder shifts the sample down, folds it to a magnitude plus a sign mask, finds its
 * segment with segment(), and packs the segment number over four mantissa bits before applying the
 * mask; each decoder undoes the mask and rebuilds a value in the middle of that step. ulaw2alaw
 * simply chains ulaw2linear and linear2alaw.
 */
package net.cytatra.voip.g711;

/**
 * ITU-T G.711 A-law and mu-law companding of 16-bit linear samples. Code bytes may be passed as
 * signed bytes; only their low eight bits are read.
 */
public class G711 {

    private static final int BIAS = 0x84;
    private static final int CLIP = 8159;
    private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};

    /**
     * Returns the first segment whose upper end holds the value, or ends.length when it is beyond
     * them all.
     */
    private static int segment(int value, int[] ends) {
        for (int i = 0; i < ends.length; i++) {
            if (value <= ends[i]) {
                return i;
            }
        }
        return ends.length;
    }

    public static int linear2alaw(int pcm) {
        int mask;
        // A-law works on 13 bits, so the three low bits are dropped first.
        pcm = pcm >> 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // -pcm - 1 maps -1 to 0, so a negative value such as -4096 lands in the same segment
            // as 4095.
            pcm = -pcm - 1;
        }
        int seg = segment(pcm, SEG_AEND);
        // Out of range, so the largest code of that sign is returned.
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0xF : (pcm >> seg) & 0xF;
        return aval ^ mask;
    }

    public static int alaw2linear(int alaw) {
        alaw = (alaw & 0xFF) ^ 0x55;
        int t = (alaw & 0xF) << 4;
        int seg = (alaw & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (alaw & 0x80) != 0 ? t : -t;
    }

    public static int linear2ulaw(int pcm) {
        int mask;
        // Mu-law works on 14 bits; values past CLIP are held at CLIP.
        pcm = pcm >> 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm > CLIP) {
            pcm = CLIP;
        }
        pcm += BIAS >> 2;
        int seg = segment(pcm, SEG_UEND);
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        return ((seg << 4) | ((pcm >> (seg + 1)) & 0xF)) ^ mask;
    }

    public static int ulaw2linear(int ulaw) {
        // Mu-law codes are stored inverted, so the bits are flipped before being read.
        ulaw = ~ulaw & 0xFF;
        int t = (((ulaw & 0xF) << 3) + BIAS) << ((ulaw & 0x70) >> 4);
        return (ulaw & 0x80) != 0 ? BIAS - t : t - BIAS;
    }

    public static int ulaw2alaw(int ulaw) {
        return linear2alaw(ulaw2linear(ulaw));
    }
}
