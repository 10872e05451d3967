/*
 * Runs the media side of a call: runCallSession binds a UDP socket on the local RTP port and sends
 * one opening RTP packet to the session's RTP address. It then starts a playback thread, which
 * decodes incoming G.711 payloads into an AudioTrack, and a writer thread, which encodes
 * AudioRecord samples into 20 ms RTP packets. DTMF names queued through sendEvent are picked up by
 * the writer thread, which loads a stored tone and sends it in place of voice for that pass. Both
 * threads share the socket, the remote address and the volatile isRecording flag, and end after
 * stopCallSession clears that flag, releases the audio objects and closes the socket.
 */
package net.cytatra.claro.softphone;

import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.cytatra.sip.CallSession;
import net.cytatra.voip.caller.ToneGeneratorBytes;
import net.cytatra.voip.g711.G711;

public class CallMediaManager {

    /**
     * Remote RTP host resolved from the session's RTP IP; playAudio drops packets from any other
     * address.
     */
    private InetAddress addr;
    /**
     * One UDP socket shared by both threads: the writer sends on it and playAudio receives on it.
     */
    private DatagramSocket socket;
    private CallSession session;
    private AudioTrack track;
    private AcousticEchoCanceler canceler;
    public static final int TRACK_SIZE_160 = 8;
    private ShortBuffer mSamples;

    private final short[] generatedSnd = new short[48000];
    /**
     * Tone payload filled by generateToneByEvent; the writer sends only its first 640 bytes, 160
     * per packet across four packets.
     */
    private byte[] bytesTones = new byte[801];

    /**
     * Set by the writer when it polls an event and cleared once the tone packets are built, so a
     * tone replaces exactly one pass of voice.
     */
    private boolean sendTone = false;
    private boolean playTone = false;
    private int count = 0;

    /**
     * Hands DTMF names from sendEvent callers to the writer thread, which polls one per pass.
     */
    private ConcurrentLinkedQueue<String> events;
    /**
     * Starts true in both constructors; decides whether runCallSession creates the recorder and
     * whether each writer pass reads from it.
     */
    private boolean audioRecordPermission;
    private int localRTPPort;

    //Audio Record
    private static final int RECORDER_SAMPLERATE = 8000; // 8 kHz, 16-bit mono PCM
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile so the value cleared by stopCallSession is seen by both loops, which test it at the
     * top of each pass.
     */
    private volatile boolean isRecording = true;
    private boolean initRTP = false;

    /**
     * 640 samples is 80 ms at 8 kHz, which the writer splits into four 160-sample packets.
     */
    private int BufferElements2Rec = 640;
    /**
     * Used as a byte size for the AudioTrack (1280 bytes, 640 samples) but as a sample count for
     * playAudio's buffer, which therefore collects 1280 samples (160 ms) before each write.
     */
    private int bufferSize = 1280;

    /**
     * Multiplier for the recorder buffer: 640 × 8 gives 5120 bytes.
     */
    private int BytesPerElement = 8;
    private boolean newSession = false;

    private Resources resources;


    /**
     * Only stores the port to bind and the resources holding the tone files; no socket or audio
     * object exists until runCallSession.
     */
    public CallMediaManager(int localRTPPort, CallSession session, Resources resources){
        this.localRTPPort = localRTPPort;
        this.session = session;
        this.resources = resources;
        events = new ConcurrentLinkedQueue<>();
        audioRecordPermission = true;
    }

    /**
     * Leaves localRTPPort at 0, so the socket binds to any free port the system picks, and leaves
     * resources null, which generateToneByEvent uses.
     */
    public CallMediaManager(CallSession session) {
        this.session = session;
        events = new ConcurrentLinkedQueue<>();
        audioRecordPermission = true;
    }

    /**
     * Order matters: the opening packet needs socket and addr, and each thread needs the track or
     * recorder it uses to exist before it starts. Any exception is printed and the remaining steps
     * are skipped, which is why stopCallSession checks each object for null.
     */
    public void runCallSession() {

        try {

            // newSession is set here and tested at once, so the opening packet goes out on every
            // call of this method.
            newSession = true;
            isRecording = true;
            addr = InetAddress.getByName(session.getRtpIp());

            socket = new DatagramSocket(localRTPPort);
            // A 1 ms receive timeout keeps playAudio from blocking, so its loop gets back to test
            // isRecording between packets.
            socket.setSoTimeout( 1 ); // force timeout

            if ( newSession) {
                sendOpenRTPConnection();
                newSession = false;
            }

            // 8 kHz mono 16-bit matches the decoded G.711 samples; 1280 bytes is 640 samples of
            // track buffer.
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();


            Runnable runnableAudioPlayer = new Runnable() {
                @Override
                public void run() {
                    playAudio(session);
                }
            };

            Thread runThreadAudioPlayer = new Thread(runnableAudioPlayer, "Playback Thread");

            runThreadAudioPlayer.start();

            // Without permission no recorder is made; the writer thread still starts and can send
            // tones.
            if(isAudioRecordPermission()) {

                int minBufferSize = BufferElements2Rec * BytesPerElement;

                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        RECORDER_SAMPLERATE,      //sample rate hz 8000
                        RECORDER_CHANNELS,      //channels (stereo, mono, etc)
                        RECORDER_AUDIO_ENCODING,     // ENCODING_PCM_16BIT
                        minBufferSize); //buffer size

                recorder.startRecording();

                // The canceler is bound to the recorder's audio session, so it can only be made
                // after the recorder; a failed create or enable is only logged and the call goes
                // on without it.
                if (AcousticEchoCanceler.isAvailable()) {
                    Log.d("AUDIO", "  AcousticEchoCanceler available");
                    canceler = AcousticEchoCanceler.create( recorder.getAudioSessionId());
                    if (canceler == null) {
                        Log.e("AUDIO", "AcousticEchoCanceler.create failed");
                    } else {
                        int result = canceler.setEnabled(true);
                        if( result != AudioEffect.SUCCESS) {
                            Log.e("AUDIO", "setEnabled error: " + result);
                        } else if( result == AudioEffect.SUCCESS)
                            Log.e("AUDIO", "AcousticEchoCanceler SUCCESS");
                    }
                }
            }


            Runnable runnableAudioWriter = new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToSocket(session);
                }
            };

            recordingThread = new Thread(runnableAudioWriter, "AudioRecorder Thread");

            recordingThread.start();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends, per pass, either one tone burst or one 80 ms read of audio as four RTP packets of 12
     * header bytes and 160 payload bytes. SSRC, timestamp and sequence number are local here, so
     * every packet from this thread shares one stream identity.
     */
    private void writeAudioDataToSocket(CallSession session) {


        ArrayList<Integer> codecs = session.getCodecs();
        short sData[] = new short[BufferElements2Rec];
        byte[][] buffer = new byte[4][172];
        int cont = 0;
        boolean silence[] = new boolean[4];
        // Payload type 8 (PCMA) is preferred; 0 (PCMU) is chosen only when 8 is absent, and if
        // neither is offered the default 8 stays.
        int type = 8;

        if (codecs.contains(8)) {
            //A-LAW
            type = 8;
            Log.d("AUDIO", "A-LAW");
        } else if (codecs.contains(0)) {
            //U-LAW
            type = 0;
            Log.d("AUDIO", "U-LAW");
        }


        try {
            Log.d("AUDIO", "SEND AUDIO");

            Random r = new Random(System.currentTimeMillis());
            int SSRC = r.nextInt();
            // Starts from the low 32 bits of the clock; each packet adds 160, and int overflow
            // wraps, with only these 32 bits ever written.
            int timeStamp = (int) System.currentTimeMillis();
            // Incremented before each packet, so the first carries 42150; only the low 16 bits are
            // written, so values past 65535 wrap in the header.
            int sequence_number = 42149;
            // Only the first packet this thread sends, tone or voice, gets the marker bit (0x80 in
            // byte 1).
            boolean first = true;

            while(isRecording) {

                // ConcurrentLinkedQueue rejects null, so null here only means no event is waiting.
                String event = events.poll();

                // The tone is loaded before sendTone is set, so this same pass sends it.
                if (event != null) {
                    generateToneByEvent(event);
                    sendTone = true;
                    playTone = true;
                    count = 0;
                }

                //Send DTMF
                if(sendTone) {

                    int j  = 0;
                    for (int i = 0; i < 4; i++) {

                        sequence_number = sequence_number + 1;

                        // -128 is 0x80: RTP version 2 with no padding, extension or CSRC, which
                        // fixes the header at 12 bytes.
                        buffer[i][0] = -128;

                        if(first) {
                            if(type == 0) {
                                buffer[i][1] = (byte) 0x80;
                            }
                            else if(type == 8) {
                                buffer[i][1] = (byte) 0x88;
                            }

                            first = false;
                        }
                        else {
                            if(type == 0)
                                buffer[i][1] = (byte) 0; //G711 U-LAW
                            else if(type ==8)
                                buffer[i][1] = (byte) 0x08; //G711 A-LAW
                        }

                        // Big-endian sequence number: 42150 is 0xA4A6, giving bytes 0xA4 then
                        // 0xA6.
                        int sn = (sequence_number & 0xFF00) >> 8;
                        buffer[i][2] = (byte) sn;
                        sn = (sequence_number & 0xFF);
                        buffer[i][3] = (byte) sn; //SN LSB

                        // 160 ticks per packet is 20 ms at 8 kHz, matching the 160 payload bytes.
                        timeStamp += 160;
                        int v = timeStamp;
                        buffer[i][4] = (byte) ((v & 0xFF000000) >> 24); //Timestamp
                        buffer[i][5] = (byte) ((v & 0x00FF0000) >> 16); //Timestamp
                        buffer[i][6] = (byte) ((v & 0x0000FF00) >> 8); //Timestamp
                        buffer[i][7] = (byte) (v & 0x000000FF); //Timestamp LSB

                        v = SSRC;

                        buffer[i][8] = (byte) ((v & 0xFF000000) >> 24); //SSRC
                        buffer[i][9] = (byte) ((v & 0x00FF0000) >> 16); //SSRC
                        buffer[i][10] = (byte) ((v & 0x0000FF00) >> 8); //SSRC
                        buffer[i][11] = (byte) (v & 0x000000FF); //SSRC

                        // j keeps counting across the four packets, so they carry tone bytes 0 to
                        // 639 in order.
                        for (int k = 12; k < 172; k++) {

                            // Tone bytes are taken as u-law: for PCMA each is converted, for PCMU
                            // it is copied as is.
                            if (type == 8) {
                                buffer[i][k] = (byte) G711.ulaw2alaw(bytesTones[j]);
                            }
                            else {
                                buffer[i][k] = bytesTones[j];
                            }

                            j++;
                        }

                    }

                    sendTone = false;

                    // Each of the four packets is sent twice in a row with the same sequence
                    // numbers and timestamps.
                    for (int i = 0; i < 4; i++) {
                        DatagramPacket pack = new DatagramPacket(buffer[i], buffer[i].length, addr, session.getRtpPort());
                        socket.send(pack);
                    }

                    for (int i = 0; i < 4; i++) {

                        DatagramPacket pack = new DatagramPacket(buffer[i], buffer[i].length, addr, session.getRtpPort());
                        socket.send(pack);
                    }

                    Log.d("AUDIO", "SEND TONE " + event);
                }

                else {

                    // Without permission nothing is read or sent on this pass; the loop only polls
                    // events.
                    if (isAudioRecordPermission()) {

                        // Asks for 640 samples; slots the read leaves unfilled stay zero, because
                        // each sample is cleared right after it is encoded.
                        recorder.read(sData, 0, BufferElements2Rec);

                        cont = 0;
                        // Set once per read, not per packet: after any sample outside -50..50 it
                        // stays false for that and every later packet of the read. Example: packet
                        // 0 all within range and packet 1 holding a 300 means packet 0 is dropped
                        // and packets 1 to 3 are sent.
                        boolean isSilent = true;
                        for (int i = 0; i < 4; i++) {

                            sequence_number = sequence_number + 1;

                            buffer[i][0] = -128;

                            if (first) {
                                if (type == 0) {
                                    buffer[i][1] = (byte) 0x80;
                                } else if (type == 8) {
                                    buffer[i][1] = (byte) 0x88;
                                }

                                first = false;
                            } else {
                                if (type == 0)
                                    buffer[i][1] = (byte) 0; //G711 U-LAW
                                else if (type == 8)
                                    buffer[i][1] = (byte) 0x08; //G711 A-LAW
                            }

                            int sn = (sequence_number & 0xFF00) >> 8;
                            buffer[i][2] = (byte) sn;
                            sn = (sequence_number & 0xFF);
                            buffer[i][3] = (byte) sn; //SN LSB

                            timeStamp += 160;
                            int v = timeStamp;
                            buffer[i][4] = (byte) ((v & 0xFF000000) >> 24); //Timestamp
                            buffer[i][5] = (byte) ((v & 0x00FF0000) >> 16); //Timestamp
                            buffer[i][6] = (byte) ((v & 0x0000FF00) >> 8); //Timestamp
                            buffer[i][7] = (byte) (v & 0x000000FF); //Timestamp LSB

                            v = SSRC;

                            buffer[i][8] = (byte) ((v & 0xFF000000) >> 24); //SSRC
                            buffer[i][9] = (byte) ((v & 0x00FF0000) >> 16); //SSRC
                            buffer[i][10] = (byte) ((v & 0x0000FF00) >> 8); //SSRC
                            buffer[i][11] = (byte) (v & 0x000000FF); //SSRC

                            for (int k = 12; k < 172; k++) {

                                if (isSilent && (-50 <= sData[cont] && sData[cont] <= 50))
                                    isSilent = true;
                                else
                                    isSilent = false;

                                if (type == 8) {
                                    buffer[i][k] = (byte) G711.linear2alaw(sData[cont]);
                                } else if (type == 0) {
                                    buffer[i][k] = (byte) G711.linear2ulaw(sData[cont]);
                                }

                                sData[cont] = 0;
                                cont++;

                            }

                            silence[i] = isSilent;
                        }

                        // Dropped packets had already taken a sequence number and timestamp, so
                        // the far end sees a gap in both.
                        for (int i = 0; i < 4; i++) {

                            if (!silence[i]) {
                                DatagramPacket pack = new DatagramPacket(buffer[i], buffer[i].length, addr, session.getRtpPort());
                                socket.send(pack);
                            }
                        }
                    }
                }

                // The loop never sleeps; pacing of voice comes from the blocking recorder read.
                Thread.yield();
            }

            Log.d("AUDIO", "WRITING AUDIO FINISH");
        }
        catch(Exception e) {
            // Any failure, such as a send on the socket closed by stopCallSession, ends the loop
            // here with only a log.
            Log.d("AUDIO", "EXCEPTION "+e);
            e.printStackTrace();
        }

    }

    /**
     * Receives on the shared socket in rounds of up to eight 1 ms attempts, turns each payload
     * byte into a 16-bit sample and writes to the track in blocks of 1280 samples; a partial block
     * waits in samples for later packets.
     */
    private void playAudio(CallSession session){

        session.getCodecs();
        short samples[] = new short[bufferSize];
        // Reused for every receive, so after a packet arrives byte 1 still holds its header for
        // the type read on the next pass.
        byte buffer[] = new byte[172];
        int count = 0;


        try {

            DatagramPacket pack = new DatagramPacket(buffer, buffer.length);

            count = 0;
            while(isRecording) {

                // Payload type taken from the last received header, without the marker bit
                int type = buffer[1] & 0x7F;

                // type was read once before these attempts, so all eight decode with the type of
                // the packet received before them; on the first pass the buffer is all zeros,
                // giving type 0, u-law.
                for (int resend = 0; resend < 8; resend++) {
                    try {

                        socket.receive(pack);

                        // Packets from any host other than the session's RTP address are skipped;
                        // the port is not compared.
                        if (!addr.equals(pack.getAddress())) {
                            continue;
                        }

                        // Payload is taken to start right after a 12-byte header and to end at the
                        // received length, so shorter packets give fewer samples.
                        int offs = 12;
                        int end = pack.getLength();

                        while (offs < end) {

                            int curSample;

                            // Any payload type other than 0 or 8 is decoded as A-law.
                            if (type == 8) {
                                curSample = G711.alaw2linear(buffer[offs]);
                            }
                            else if (type == 0) {
                                curSample = G711.ulaw2linear(buffer[offs]);
                            }
                            else {
                                curSample = G711.alaw2linear(buffer[offs]);
                            }

                            samples[count++] = ((short) curSample);

                            // AudioTrack.write in stream mode blocks until the track accepts the
                            // block, which holds this loop to playback speed.
                            if (count >= samples.length) {
                                track.write(samples, 0, samples.length);
                                count = 0;
                            }

                            offs++;

                        }

                    }
                    catch (SocketTimeoutException ignore) {
                        // no packet within the socket timeout
                    }

                    if (count >= samples.length) {
                        track.write(samples, 0, samples.length);
                        count = 0;
                    }
                }

                Thread.yield();
            }

            Log.d("AUDIO", "READ AUDIO FINISH");

        } catch (Exception e) {

            // Closing the socket in stopCallSession makes a pending receive throw, which ends this
            // thread here.
            Log.d("AUDIO", " EXCEPTION " + e);
            e.printStackTrace();

        }
    }


	/**
	 * Clears the flag, then waits 100 ms so both loops can exit before the recorder, echo canceler
	 * and track are released and the socket closed. A thread still inside read or receive after
	 * that ends through its own catch. Parts that a failed runCallSession never made are skipped.
	 */
	public void stopCallSession() {
        isRecording = false;

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (null != recorder) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception ex) {
                Log.d("AUDIO", "CallMediaManager", ex);
            }
            // Only the reference is dropped; the writer thread is neither joined nor interrupted.
            recordingThread = null;
        }

        if (null != canceler) {
            canceler.release();
            canceler = null;
        }

        if (null != track) {
            // release also stops playback
            track.release();
            track = null;
        }

        if (null != socket) {
            // The field is left set; a later runCallSession replaces it with a newly bound socket.
            socket.close();
        }
	}

    /**
     * Any thread may queue a name; the writer picks it up on its next pass. A null name throws
     * NullPointerException from the queue, and a name matching no Tone constant fails later, in
     * generateToneByEvent.
     */
    public synchronized void sendEvent(String event) {
        events.offer(event);
    }

    /**
     * Called by the writer just before a tone is sent. valueOf throws IllegalArgumentException for
     * a name matching no Tone constant; it is not caught here, so in the writer loop it ends the
     * loop through that method's catch.
     */
    public void generateToneByEvent(String eventId) {

        ToneGeneratorBytes.Tone event = ToneGeneratorBytes.Tone.valueOf(eventId);
        InputStream fis = null;
        switch(event) {
            case DTMF_0:
                fis = resources.openRawResource(R.raw.zero);
                break;
            case DTMF_1:
                fis = resources.openRawResource(R.raw.one);
                break;
            case DTMF_2:
                fis = resources.openRawResource(R.raw.two);
                break;
            case DTMF_3:
                fis = resources.openRawResource(R.raw.three);
                break;
            case DTMF_4:
                fis = resources.openRawResource(R.raw.four);
                break;
            case DTMF_5:
                fis = resources.openRawResource(R.raw.five);
                break;
            case DTMF_6:
                fis = resources.openRawResource(R.raw.six);
                break;
            case DTMF_7:
                fis = resources.openRawResource(R.raw.seven);
                break;
            case DTMF_8:
                fis = resources.openRawResource(R.raw.eight);
                break;
            case DTMF_9:
                fis = resources.openRawResource(R.raw.nine);
                break;
            case DTMF_S:
                fis = resources.openRawResource(R.raw.star);
                break;
            case DTMF_P:
                fis = resources.openRawResource(R.raw.hash);
                break;

            // Any other Tone constant falls back to the zero tone.
            default:
                fis = resources.openRawResource(R.raw.zero);

        }


        // Skips a fixed 24 bytes one at a time, then makes one read of up to 801 bytes; bytes a
        // short read leaves unfilled keep the previous tone's values.
        try {
            //jumping header bytes
            for(int x = 0; x < 24; x++) {
                fis.read(); //24 bytes to jump to the audio data
            }

            fis.read(bytesTones, 0, bytesTones.length);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends a single RTP packet from the bound socket to the session's RTP address, ahead of the
     * threads' traffic. It needs socket and addr from runCallSession, and its SSRC, timestamp and
     * fixed sequence number are separate from the writer's stream.
     */
    public void sendOpenRTPConnection() {

        ArrayList<Integer> codecs = session.getCodecs();
        short sData[] = new short[BufferElements2Rec];
        byte[][] buffer = new byte[4][172];

        int type = 8;

        if (codecs.contains(8)) {
            //A-LAW PCMA
            type = 8;
            Log.d("AUDIO", "OPEN RTP CONNECTION A-LAW");
        } else if (codecs.contains(0)) {
            //U-LAW PCMU
            type = 0;
            Log.d("AUDIO", "OPEN RTP CONENCTION U-LAW");
        }

        int timeStamp = (int) System.currentTimeMillis();

        Random r = new Random(System.currentTimeMillis());
        int SSRC = r.nextInt();

        // Only the first buffer gets a payload, all bytes 0xFF, and only that buffer is sent
        // below; the other three get headers only.
        for (int k = 0; k < 172; k++) {
            buffer[0][k] = (byte) 0xFF;
        }

        for (int i = 0; i < 4; i++) { // RTP packets

            buffer[i][0] = -128;
            // Marker bit plus payload type 8 or 0 gives 0x88 or 0x80, the same byte the writer
            // puts on its first packet.
            buffer[i][1] = (byte) (0x80 | (type == 8 ? 0x08 : 0x00));
            // Fixed sequence number 0xA4A1, which is 42145.
            buffer[i][2] = (byte) 0xA4;
            buffer[i][3] = (byte) 0xA1; //SN LSB

            timeStamp += 160;
            int v = timeStamp;
            buffer[i][4] = (byte) ((v & 0xFF000000) >> 24); //Timestamp
            buffer[i][5] = (byte) ((v & 0x00FF0000) >> 16); //Timestamp
            buffer[i][6] = (byte) ((v & 0x0000FF00) >> 8); //Timestamp
            buffer[i][7] = (byte) (v & 0x000000FF); //Timestamp LSB

            v = SSRC;

            buffer[i][8] = (byte) ((v & 0xFF000000) >> 24); //SSRC
            buffer[i][9] = (byte) ((v & 0x00FF0000) >> 16); //SSRC
            buffer[i][10] = (byte) ((v & 0x0000FF00) >> 8); //SSRC
            buffer[i][11] = (byte) (v & 0x000000FF); //SSRC

        }

        // Runs once; a send failure is printed and not rethrown, so runCallSession carries on.
        for (int i = 0; i < 1; i++) {
                Log.d("AUDIO", "OPEN RTP CONNECTION " + addr.getHostAddress() + " " + session.getRtpPort());
                DatagramPacket pack = new DatagramPacket(buffer[i], buffer[i].length, addr, session.getRtpPort());
                try {
                    socket.send(pack);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


    }

    /**
     * Read by runCallSession when deciding to create the recorder and by the writer on every pass.
     */
    public boolean isAudioRecordPermission() {
        return audioRecordPermission;
    }

    /**
     * Set it before runCallSession: the recorder is only created there, while the writer reads
     * this value on every pass and reads from the recorder when it is true.
     */
    public void setAudioRecordPermission(boolean audioRecordPermission) {
        this.audioRecordPermission = audioRecordPermission;
    }


}
