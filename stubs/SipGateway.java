package stubs;

/*
 * Stands in for the operator's SIP gateway: a small UDP SIP server on 127.0.0.1 that challenges
 * and checks digest credentials (accounts file), registers one client, answers calls to the
 * numbers of its directory file with SDP (others 404), echoes RTP to its sender, and can ring,
 * cancel, hang up and send OPTIONS/NOTIFY to the registered client. Every answer and request goes
 * to the datagram's source address, never to the address written in Via/Contact.
 *
 * Run: java stubs/SipGateway.java [port=5060] [accounts=stubs/accounts.txt] [directory=stubs/directory.txt]
 * then type: ring <fromNumber> | cancel | bye | options | notify | quit
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SipGateway {

    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)");

    private final DatagramSocket sip;
    private final DatagramSocket rtp;
    private final List<String[]> accounts = new ArrayList<>();
    private final Set<String> directory = new HashSet<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> unclaimed = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(SipGateway::daemon);
    private final SecureRandom random = new SecureRandom();
    private volatile long answerDelay = 500;
    private volatile int rtpCount;
    private volatile boolean verbose;
    private InetSocketAddress client;
    private String[] clientAccount;
    private String lastReinviteSdp;

    /** A call placed by the client (byClient) or by ring(); from, to and uri as the gateway sends them. */
    private static class Call {
        String callId, tag, from, to, uri, via;
        InetSocketAddress peer;
        Msg invite;
        int cseq = 1;
        boolean byClient, established;

        Call(String callId, String tag, String from, String to, String uri, InetSocketAddress peer) {
            this.callId = callId;
            this.tag = tag;
            this.from = from;
            this.to = to;
            this.uri = uri;
            this.peer = peer;
        }
    }

    /** A received SIP message; header names are looked up case-insensitively. */
    private static class Msg {
        final List<String[]> headers = new ArrayList<>();
        final InetSocketAddress source;
        final String first;
        String body = "";

        Msg(String text, InetSocketAddress source) {
            this.source = source;
            int end = text.indexOf("\r\n\r\n");
            if (end >= 0) {
                body = text.substring(end + 4);
                text = text.substring(0, end);
            }
            String[] lines = text.split("\r?\n");
            first = lines[0].trim();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
                }
            }
        }

        String get(String name) {
            return headers.stream().filter(h -> h[0].equalsIgnoreCase(name)).map(h -> h[1]).findFirst().orElse("");
        }

        String cseqMethod() {
            String[] cseq = get("CSeq").split("\\s+");
            return cseq[cseq.length - 1];
        }
    }

    public SipGateway(int port, File accounts, File directory) throws IOException {
        for (String line : lines(accounts)) {
            this.accounts.add(line.split("\\s+"));
        }
        this.directory.addAll(lines(directory));
        sip = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    }

    /** The lines of a file, trimmed, without blank lines and '#' comments. */
    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath()).stream().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).collect(Collectors.toList());
    }

    private static Thread daemon(Runnable loop) {
        Thread thread = new Thread(loop, "sip-gateway");
        thread.setDaemon(true);
        return thread;
    }

    public void start() {
        daemon(this::sipLoop).start();
        daemon(this::rtpLoop).start();
    }

    public void close() {
        timer.shutdownNow();
        sip.close();
        rtp.close();
    }

    public int getPort() {
        return sip.getLocalPort();
    }

    public int rtpPort() {
        return rtp.getLocalPort();
    }

    public void setAnswerDelay(long millis) {
        answerDelay = millis;
    }

    public int rtpCount() {
        return rtpCount;
    }

    public synchronized String lastReinviteSdp() {
        return lastReinviteSdp;
    }

    /** The received first lines, each with " | " and its CSeq method, e.g. "SIP/2.0 200 OK | OPTIONS". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for a received line that starts with prefix; each line satisfies one await only. */
    public boolean await(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (String line : unclaimed) {
                    if (line.startsWith(prefix)) {
                        return unclaimed.remove(line);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    private void sipLoop() {
        byte[] buf = new byte[8192];
        while (!sip.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                sip.receive(packet);
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.isBlank()) {
                    handle(new Msg(text, (InetSocketAddress) packet.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                if (!sip.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Echoes each RTP datagram to its sender. */
    private void rtpLoop() {
        byte[] buf = new byte[2048];
        while (!rtp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                rtp.receive(packet);
                rtpCount++;
                rtp.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    private synchronized void handle(Msg m) {
        String line = m.first + " | " + m.cseqMethod();
        if (verbose) {
            System.out.println("<- " + line);
        }
        synchronized (received) {
            received.add(line);
            unclaimed.add(line);
            received.notifyAll();
        }
        switch (m.first.startsWith("SIP/") ? "response" : m.first.split(" ")[0]) {
            case "response": onResponse(m); break;
            case "REGISTER": onRegister(m); break;
            case "INVITE": onInvite(m); break;
            case "ACK": break;
            case "BYE": onBye(m); break;
            case "CANCEL": onCancel(m); break;
            case "OPTIONS": case "NOTIFY": respond(m, "200 OK", hex(8), "", ""); break;
            default: respond(m, "501 Not Implemented", hex(8), "", "");
        }
    }

    private void onRegister(Msg m) {
        String[] account = verify(m, "REGISTER");
        if (account != null) {
            client = m.source;
            clientAccount = account;
            String expires = m.get("Expires").isEmpty() ? "3600" : m.get("Expires");
            m.headers.add(0, new String[] {"Via", m.get("Via") + ";received=" + ip(m.source) + ";rport=" + m.source.getPort()});
            respond(m, "200 OK", hex(8), "Contact: " + m.get("Contact") + "\r\nExpires: " + expires + "\r\n", "");
        }
    }

    private void onInvite(Msg m) {
        Call call = calls.get(m.get("Call-ID"));
        if (call != null && call.established) {
            lastReinviteSdp = m.body;
            respond(m, "200 OK", call.tag, contact(), sdp());
        } else if (call != null || verify(m, "INVITE") == null) {
            return; // a retransmission of a pending INVITE, or challenged
        } else if (!calls.isEmpty()) {
            respond(m, "486 Busy Here", hex(8), "", "");
        } else if (!directory.contains(user(m.first))) {
            respond(m, "404 Not Found", hex(8), "", "");
        } else {
            acceptInvite(m);
        }
    }

    private void acceptInvite(Msg m) {
        String tag = hex(8);
        String uri = "sip:" + user(m.get("From")) + "@" + ip(m.source) + ":" + m.source.getPort();
        Call call = new Call(m.get("Call-ID"), tag, m.get("To") + ";tag=" + tag, m.get("From"), uri, m.source);
        call.invite = m;
        call.byClient = true;
        calls.put(call.callId, call);
        respond(m, "100 Trying", null, "", "");
        respond(m, "180 Ringing", tag, contact(), "");
        timer.schedule(() -> answer(call), answerDelay, TimeUnit.MILLISECONDS);
    }

    private synchronized void answer(Call call) {
        if (calls.get(call.callId) == call && !call.established) {
            call.established = true;
            respond(call.invite, "200 OK", call.tag, contact(), sdp());
        }
    }

    private void onCancel(Msg m) {
        Call call = calls.get(m.get("Call-ID"));
        respond(m, call == null ? "481 Call/Transaction Does Not Exist" : "200 OK", call == null ? hex(8) : call.tag, "", "");
        if (call != null && call.byClient && !call.established) {
            calls.remove(call.callId);
            respond(call.invite, "487 Request Terminated", call.tag, "", "");
        }
    }

    private void onBye(Msg m) {
        Call call = calls.remove(m.get("Call-ID"));
        respond(m, "200 OK", call == null ? hex(8) : call.tag, "", "");
    }

    /** A final answer to the gateway's INVITE is ACKed; a 2xx establishes the call. */
    private void onResponse(Msg m) {
        int status = Integer.parseInt(m.first.split(" ")[1]);
        if (status < 200 || !m.cseqMethod().equals("INVITE")) {
            return;
        }
        send("ACK sip:" + user(m.get("To")) + "@" + ip(m.source) + ":" + m.source.getPort() + " SIP/2.0\r\n"
                + "Via: " + (status < 300 ? via() : m.get("Via")) + "\r\nMax-Forwards: 70\r\n"
                + "From: " + m.get("From") + "\r\nTo: " + m.get("To") + "\r\nCall-ID: " + m.get("Call-ID") + "\r\n"
                + "CSeq: " + m.get("CSeq").split("\\s+")[0] + " ACK\r\n", "", m.source);
        Call call = calls.get(m.get("Call-ID"));
        if (call != null && !call.byClient && status < 300) {
            call.to = m.get("To");
            call.established = true;
        } else if (call != null && !call.byClient) {
            calls.remove(call.callId);
        }
    }

    /** Sends an INVITE from fromNumber to the registered client. */
    public synchronized void ring(String fromNumber) {
        Call call = newCall(fromNumber);
        call.via = via();
        calls.put(call.callId, call);
        request("INVITE", call, call.via, contact(), sdp());
    }

    /** Cancels the INVITE of ring() that the client has not answered yet. */
    public synchronized void cancel() {
        Call call = latest(c -> !c.byClient && !c.established, "no ringing call");
        calls.remove(call.callId);
        request("CANCEL", call, call.via, "", "");
    }

    /** Hangs up the established call, whichever side placed it. */
    public synchronized void bye() {
        Call call = latest(c -> c.established, "no established call");
        calls.remove(call.callId);
        call.cseq++;
        request("BYE", call, via(), "", "");
    }

    private Call latest(Predicate<Call> which, String none) {
        return calls.values().stream().filter(which).reduce((first, last) -> last).orElseThrow(() -> new IllegalStateException(none));
    }

    public synchronized void options() {
        request("OPTIONS", newCall("gateway"), via(), contact() + "Accept: application/sdp\r\n", "");
    }

    public synchronized void notifyClient() {
        request("NOTIFY", newCall("gateway"), via(), contact() + "Event: keep-alive\r\nSubscription-State: active\r\n", "");
    }

    /** A new dialog from fromUser to the registered client. */
    private Call newCall(String fromUser) {
        if (client == null) {
            throw new IllegalStateException("no registered client");
        }
        String tag = hex(8);
        String domain = clientAccount[3];
        String uri = "sip:" + clientAccount[0] + "@" + ip(client) + ":" + client.getPort();
        return new Call(hex(8) + "@127.0.0.1", tag, "<sip:" + fromUser + "@" + domain + ">;tag=" + tag,
                "<sip:" + clientAccount[0] + "@" + domain + ">", uri, client);
    }

    private void request(String method, Call call, String via, String extra, String body) {
        send(method + " " + call.uri + " SIP/2.0\r\nVia: " + via + "\r\nMax-Forwards: 70\r\n"
                + "From: " + call.from + "\r\nTo: " + call.to + "\r\nCall-ID: " + call.callId + "\r\n"
                + "CSeq: " + call.cseq + " " + method + "\r\n" + extra, body, call.peer);
    }

    /** Answers m at its source, copying Via, From, To (with the tag, if it has none), Call-ID and CSeq. */
    private void respond(Msg m, String status, String tag, String extra, String body) {
        String to = m.get("To");
        if (tag != null && !to.contains("tag=")) {
            to += ";tag=" + tag;
        }
        send("SIP/2.0 " + status + "\r\nVia: " + m.get("Via") + "\r\nFrom: " + m.get("From") + "\r\nTo: " + to + "\r\n"
                + "Call-ID: " + m.get("Call-ID") + "\r\nCSeq: " + m.get("CSeq") + "\r\n" + extra, body, m.source);
    }

    private void send(String head, String body, InetSocketAddress to) {
        if (!body.isEmpty()) {
            head += "Content-Type: application/sdp\r\n";
        }
        byte[] data = (head + "User-Agent: SipGateway stand-in\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
        try {
            sip.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the account of a right digest; else answers 401 (no Authorization) or 403 and returns null. */
    private String[] verify(Msg m, String method) {
        String auth = m.get("Authorization");
        if (auth.isEmpty()) {
            String nonce = hex(16);
            nonces.add(nonce);
            respond(m, "401 Unauthorized", hex(8),
                    "WWW-Authenticate: Digest realm=\"" + realmFor(m) + "\",nonce=\"" + nonce + "\",algorithm=MD5\r\n", "");
            return null;
        }
        Map<String, String> digest = new HashMap<>();
        Matcher matcher = PARAM.matcher(auth.replaceFirst("(?i)^Digest\\s+", ""));
        while (matcher.find()) {
            digest.put(matcher.group(1).toLowerCase(), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        String ha2 = md5(method + ":" + digest.get("uri"));
        Optional<String[]> account = accounts.stream().filter(a -> a[1].equals(digest.get("username"))
                && nonces.contains(digest.get("nonce"))
                && md5(md5(a[1] + ":" + a[3] + ":" + a[2]) + ":" + digest.get("nonce") + ":" + ha2).equals(digest.get("response"))).findFirst();
        if (account.isEmpty()) {
            respond(m, "403 Forbidden", hex(8), "", "");
        }
        return account.orElse(null);
    }

    /** The domain of the account named in From, else of the first account. */
    private String realmFor(Msg m) {
        String user = user(m.get("From"));
        return accounts.stream().filter(a -> a[0].equals(user) || a[1].equals(user)).findFirst().orElse(accounts.get(0))[3];
    }

    private String contact() {
        return "Contact: <sip:gateway@127.0.0.1:" + sip.getLocalPort() + ">\r\n";
    }

    private String via() {
        return "SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + ";branch=z9hG4bK" + hex(8);
    }

    private String sdp() {
        return "v=0\r\no=gateway 1 1 IN IP4 127.0.0.1\r\ns=gateway\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 8 0\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
    }

    /** The user part of a SIP URI inside text: between "sip:" and "@". */
    private static String user(String text) {
        int start = text.indexOf("sip:");
        int at = text.indexOf('@', start);
        return start < 0 || at < 0 ? "" : text.substring(start + 4, at);
    }

    private static String ip(InetSocketAddress address) {
        return address.getAddress().getHostAddress();
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5060;
        File accounts = new File(args.length > 1 ? args[1] : "stubs/accounts.txt");
        File directory = new File(args.length > 2 ? args[2] : "stubs/directory.txt");
        SipGateway gateway = new SipGateway(port, accounts, directory);
        gateway.verbose = true;
        gateway.start();
        System.out.println("SIP gateway on 127.0.0.1:" + gateway.getPort() + ", RTP echo on 127.0.0.1:" + gateway.rtpPort());
        System.out.println("commands: ring <fromNumber>, cancel, bye, options, notify, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "ring": gateway.ring(words.length > 1 ? words[1] : "+5712345678"); break;
                    case "cancel": gateway.cancel(); break;
                    case "bye": gateway.bye(); break;
                    case "options": gateway.options(); break;
                    case "notify": gateway.notifyClient(); break;
                    case "quit": gateway.close(); return;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
        Thread.currentThread().join(); // stdin closed: serve until killed
    }
}
