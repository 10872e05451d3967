/*
 * Checks the SIP and audio pieces without Android: an INVITE with SDP is written out, parsed back
 * and written again to the same text; a raw response is parsed; a digest is compared with a fixed
 * hash; every G711 conversion is swept; and media is started on a port already in use, then
 * stopped.
 */
package net.cytatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;

import net.cytatra.claro.softphone.CallMediaManager;

import net.cytatra.digest.DigestAuthentication;
import net.cytatra.sip.CallSession;
import net.cytatra.sip.SDPContent;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;
import net.cytatra.voip.g711.G711;

public class ProtocolTest {

    @Test
    public void messagesSurviveTheWireAndHeadersIgnoreCase() {
        SDPContent sdp = new SDPContent();
        sdp.addParameter("v", "0");
        sdp.addParameter("m", "audio 4000 RTP/AVP 8 0");
        SipRequestMessage invite = new SipRequestMessage("INVITE", "sip:+573001234567@sip.operador.test:5060");
        invite.addHeader("Call-id", "42");
        invite.addHeader("Cseq", "2 INVITE");
        invite.setSdpContent(sdp.toString());
        String wire = invite.toString();
        // Headers come out in the order they were added and with the casing they were given.
        assertTrue(wire.startsWith("INVITE sip:+573001234567@sip.operador.test:5060 SIP/2.0\r\nCall-id: 42\r\nCseq: 2 INVITE\r\n"));
        // Content-Length 31 is "v=0\r\n" (5) plus "m=audio 4000 RTP/AVP 8 0\r\n" (26).
        assertTrue(wire.endsWith("Content-Length: 31\r\n\r\nv=0\r\nm=audio 4000 RTP/AVP 8 0\r\n"));

        SipRequestMessage parsed = new SipRequestMessage(wire.getBytes());
        assertEquals("INVITE", parsed.getMethod());
        assertEquals("sip:+573001234567@sip.operador.test:5060", parsed.getUri());
        // Lookups ignore case: "Call-id" was added and "Call-ID" finds it.
        assertEquals("42", parsed.getHeader("Call-ID"));
        assertEquals("2 INVITE", parsed.getHeader("CSeq"));
        assertNull(parsed.getHeader("Via"));
        assertEquals(sdp.toString(), parsed.getContent());
        assertEquals(wire, parsed.toString());

        SipResponseMessage response = new SipResponseMessage("SIP/2.0 404 Not Found\r\nVia: SIP/2.0/UDP a;rport=9\r\n\r\n".getBytes());
        assertEquals(404, response.getStatusCode());
        assertEquals("Not Found", response.getReasonPhrase());
        assertEquals("SIP/2.0/UDP a;rport=9", response.getHeader("via"));
        // A response with no body gives an empty string, not null.
        assertEquals("", response.getContent());
    }

    @Test
    public void digestIsRfc2617WithoutQop() {
        DigestAuthentication digest = new DigestAuthentication("3001112233", "sip.operador.test", "clave123", "REGISTER",
                "sip:sip.operador.test:5060;transport=UDP", "abc123");
        assertEquals("b4a22566d4fce7fce59c6f062dc91dfd", digest.getDigest());
        // The password must never appear in the header text.
        assertTrue(!digest.toString().contains("clave123"));
    }

    @Test
    public void g711RoundTripsWithinOneStep() {
        for (int pcm = -32768; pcm < 32768; pcm += 7) {
            // The tolerance grows with the value, e.g. pcm 8000 gives step 500 and allows an error
            // of 1000; below 256 the step stays 16.
            int step = Math.max(16, Math.abs(pcm) / 16);
            // The byte cast hands the decoders negative values, checking that only the low eight
            // bits are read.
            assertEquals(pcm, G711.alaw2linear((byte) G711.linear2alaw(pcm)), 2 * step);
            assertEquals(pcm, G711.ulaw2linear((byte) G711.linear2ulaw(pcm)), 2 * step);
        }
        for (int ulaw = 0; ulaw < 256; ulaw++) {
            // ulaw2alaw must equal the two steps done by hand for all 256 codes, signed or not.
            assertEquals(G711.linear2alaw(G711.ulaw2linear(ulaw)), G711.ulaw2alaw((byte) ulaw));
        }
        // Zero traces to segment 0 with mantissa 0, leaving only the masks: 0xD5 for A-law, 0xFF
        // for mu-law.
        assertEquals(0xD5, G711.linear2alaw(0));
        assertEquals(0xFF, G711.linear2ulaw(0));
    }

    @Test
    public void mediaStopsAfterAStartThatFailed() throws Exception {
        // The open socket holds a port, so the media start on it fails; the case passes if
        // stopping afterwards does not throw.
        DatagramSocket taken = new DatagramSocket();
        CallMediaManager media = new CallMediaManager(taken.getLocalPort(), new CallSession("+573001234567", CallSession.CallType.OUTGOING), null);
        media.runCallSession();
        media.stopCallSession();
        taken.close();
    }
}
