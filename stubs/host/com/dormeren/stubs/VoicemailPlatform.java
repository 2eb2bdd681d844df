// Stands in for the operator's voicemail platform: the IMAP server on 127.0.0.1 (with the custom
// commands XCLOSE_NUT, XCHANGE_TUI_PWD and XTRANSCRIBE_) that holds one subscriber's mailboxes
// Inbox, Trash and Greetings, and the provisioning side that writes the STATUS and SYNC SMS and
// answers the phone's STATUS, Activate and Deactivate SMS. Every answer is computed from its state.
package com.dormeren.stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.*;
import javax.mail.internet.*;
import javax.mail.util.ByteArrayDataSource;

public final class VoicemailPlatform implements Closeable {

    public static final String HOST = "127.0.0.1";
    public static final String GREETING_ON = "$CNS-Greeting-On";
    private static final String CAPS = "IMAP4rev1 UIDPLUS QUOTA UNSELECT";
    private static final String DOMAIN = "vvm.localhost";
    private static final String[] SYSTEM_FLAGS = {"\\Answered", "\\Flagged", "\\Deleted", "\\Seen", "\\Draft"};
    private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)(\\+?)\\}$");
    private static final Pattern BODY_ITEM = Pattern.compile(
            "(BODY(?:\\.PEEK)?)\\[(.*)\\](?:<(\\d+)(?:\\.(\\d+))?>)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SECTION = Pattern.compile("((?:\\d+\\.)*\\d+)?\\.?(.*)", Pattern.DOTALL);
    private static final Pattern FIELDS = Pattern.compile("HEADER\\.FIELDS(\\.NOT)?\\s*\\((.*)\\)");
    private static final Session MAIL = Session.getInstance(new Properties());

    private final String prefix, number, user, password;
    private String pin, vtc = "D", vt = "1";
    private char status = 'R';
    private int pinMin = 4, pinMax = 8, greetingMax = 30, signatureMax = 10, counter;
    private long quotaLimitKb = 10240;
    private final Map<String, Mailbox> boxes = new LinkedHashMap<>();
    private final Map<String, String> transcripts = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /**
     * One mailbox: its messages in sequence order, UIDVALIDITY (below 2^31) and next UID. The next
     * UID is the account's counter, shared by all mailboxes: the phone keys Inbox and Trash
     * messages by UID alone, so a UID is never given twice in the account.
     */
    private static final class Mailbox {
        final String name;
        final long uidValidity;
        final long[] uidNext;
        final List<Msg> msgs = new ArrayList<>();

        Mailbox(String name, long uidValidity, long[] uidNext) {
            this.name = name;
            this.uidValidity = uidValidity;
            this.uidNext = uidNext;
        }
    }

    /** One stored message: its RFC822 bytes (CRLF lines), internal date, flags and UID. */
    private static final class Msg {
        final byte[] data;
        final Date date;
        final Set<String> flags = new LinkedHashSet<>();
        long uid;
        boolean recent = true;
        private MimeMessage mime;

        Msg(byte[] data, Date date) { this.data = data; this.date = date; }

        MimeMessage mime() throws MessagingException {
            return mime != null ? mime : (mime = new MimeMessage(MAIL, new ByteArrayInputStream(data)));
        }

        String header(String name) throws MessagingException { return mime().getHeader(name, ", "); }

        boolean has(String flag) {
            for (String f : flags) if (f.equalsIgnoreCase(flag)) return true;
            return false;
        }
    }

    /**
     * Starts the platform for one subscriber (status R). clientPrefix is the SMS prefix the phone
     * expects (e.g. "//VVM"), number the platform's SMS number (the phone's destination number),
     * user and password the IMAP account, pin the telephone user interface PIN.
     */
    public VoicemailPlatform(String clientPrefix, String number, String user, String password, String pin)
            throws IOException {
        this.prefix = clientPrefix;
        this.number = number;
        this.user = user;
        this.password = password;
        this.pin = pin;
        // One UIDVALIDITY for the account: the phone keeps a single value for Inbox and Trash.
        long validity = (System.currentTimeMillis() / 1000) % 0x7fff0000L + 1;
        long[] uidNext = {1};
        for (String name : new String[] {"INBOX", "Trash", "Greetings"}) boxes.put(name, new Mailbox(name, validity, uidNext));
        server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        Thread acceptor = new Thread(this::accept, "voicemail-platform-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) s.close();
    }

    public int port() { return server.getLocalPort(); }
    /** The IMAP connections the phone holds open. */
    public int connections() { return clients.size(); }
    public String number() { return number; }
    public synchronized char status() { return status; }
    /** N (new), R (ready), P (provisioned), U (unknown) or B (blocked). */
    public synchronized void setStatus(char status) { this.status = status; }
    public synchronized String pin() { return pin; }

    public synchronized void setPinLength(int min, int max) {
        pinMin = min;
        pinMax = max;
    }

    /** Transcription class sent as vtc: D or B allow XTRANSCRIBE_, A does not. */
    public synchronized void setVtc(String vtc) { this.vtc = vtc; }
    /** The subscriber's text-display setting, sent as vt: 1 (on) or 0. */
    public synchronized void setDisplayText(boolean on) { vt = on ? "1" : "0"; }
    public synchronized void setQuotaLimitKb(long limitKb) { quotaLimitKb = limitKb; }
    /** Storage used by all mailboxes in KB (rounded up), as GETQUOTAROOT reports it. */
    public synchronized long quotaUsedKb() {
        long bytes = 0;
        for (Mailbox b : boxes.values()) for (Msg m : b.msgs) bytes += m.data.length;
        return (bytes + 1023) / 1024;
    }

    /** Text XTRANSCRIBE_ puts in the message with this Message-ID (else one made from its headers). */
    public synchronized void setTranscript(String messageId, String text) { transcripts.put(messageId, text); }

    public synchronized List<Long> uids(String mailbox) {
        List<Long> r = new ArrayList<>();
        for (Msg m : box(mailbox).msgs) r.add(m.uid);
        return r;
    }

    public synchronized Set<String> flags(String mailbox, long uid) { return new LinkedHashSet<>(msg(mailbox, uid).flags); }
    public synchronized byte[] message(String mailbox, long uid) { return msg(mailbox, uid).data.clone(); }
    /** A header of a stored message, e.g. "Message-ID"; null when absent. */
    public synchronized String header(String mailbox, long uid, String name) {
        try {
            return msg(mailbox, uid).header(name);
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets or clears a flag as the telephone interface would (e.g. \Seen after listening). */
    public synchronized void setFlag(String mailbox, long uid, String flag, boolean on) {
        Msg m = msg(mailbox, uid);
        if (on) addFlag(box(mailbox), m, flag);
        else m.flags.removeIf(f -> f.equalsIgnoreCase(flag));
    }

    /** Removes a message as the telephone interface would. */
    public synchronized void remove(String mailbox, long uid) { box(mailbox).msgs.remove(msg(mailbox, uid)); }
    /** Takes the SMS the platform sent on its own (the SYNC ev=MBU after a transcription). */
    public synchronized List<String> takeOutbox() {
        List<String> r = new ArrayList<>(outbox);
        outbox.clear();
        return r;
    }

    /**
     * Deposits a voice message in Inbox (sender null or empty: anonymous; text non-null: a text
     * part) and returns the SYNC SMS the platform sends for it.
     */
    public synchronized String depositVoicemail(String sender, int durationSeconds, byte[] audio, String text) {
        Date now = new Date();
        boolean known = sender != null && !sender.isEmpty();
        try {
            MimeMessage mm = newMessage(now, null);
            if (known) {
                mm.setHeader("From", sender + "@" + DOMAIN);
                mm.setHeader("Sender", sender + "@" + DOMAIN);
            }
            mm.setHeader("To", number + "@" + DOMAIN);
            mm.setSubject("Voice message");
            mm.setHeader("Message-Context", "Voice-message");
            mm.setHeader("Content-Duration", String.valueOf(durationSeconds));
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(audioPart(audio, "voicemail" + counter + ".amr"));
            if (text != null) mp.addBodyPart(textPart(text));
            Mailbox inbox = box("INBOX");
            Msg m = add(inbox, new Msg(bytes(mm, mp), now));
            return prefix + ":SYNC:ev=NM;id=" + m.uid + ";c=" + unseen(inbox) + ";t=v;s=" + (known ? sender : "")
                    + ";dt=" + new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.US).format(now) + ";l=" + durationSeconds;
        } catch (MessagingException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deposits a greeting recorded through the telephone interface (voiceSignature: the name
     * greeting) and returns the SYNC SMS that tells the phone of it.
     */
    public synchronized String depositGreeting(boolean voiceSignature, byte[] audio, boolean active) {
        Date now = new Date();
        try {
            MimeMessage mm = newMessage(now, null);
            mm.setHeader("X-CNS-Greeting-Type", voiceSignature ? "voice-signature" : "normal-greeting");
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(audioPart(audio, "greeting" + counter + ".amr"));
            Mailbox greetings = box("Greetings");
            Msg m = add(greetings, new Msg(bytes(mm, mp), now));
            if (active) addFlag(greetings, m, GREETING_ON);
            return prefix + ":SYNC:ev=GU";
        } catch (MessagingException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The STATUS SMS for the current state. */
    public synchronized String statusSms() {
        return prefix + ":STATUS:st=" + status + ";rc=0;srv=" + HOST + ";ipt=" + port() + ";u=" + user + ";pw="
                + password + ";dn=" + number + ";pw_len=" + pinMin + "-" + pinMax + ";g_len=" + greetingMax
                + ";vs_len=" + signatureMax + ";vtc=" + vtc + ";vt=" + vt;
    }

    /**
     * Handles an SMS the phone sent to the platform ("STATUS", "Activate:pv=..;ct=..",
     * "Deactivate:pv=..;ct=..") and returns the SMS the platform sends back.
     */
    public synchronized List<String> onClientSms(String text) {
        String body = text.startsWith(prefix + ":") ? text.substring(prefix.length() + 1) : text;
        String command = body.split(":", 2)[0];
        if (command.equals("Activate")) {
            if (status == 'P') status = 'N';
        } else if (command.equals("Deactivate")) {
            status = 'P';
        } else if (!command.equals("STATUS")) {
            return List.of();
        }
        return List.of(statusSms());
    }

    /** Gives the account a new UIDVALIDITY and renumbers its messages from UID 1. */
    public synchronized void renumber() {
        long[] uidNext = {1};
        for (Mailbox old : new ArrayList<>(boxes.values())) {
            Mailbox b = new Mailbox(old.name, old.uidValidity + 1, uidNext);
            for (Msg m : old.msgs) add(b, m);
            boxes.put(old.name, b);
        }
    }

    // ---- state ----

    private Mailbox box(String name) { return boxes.get(name.equalsIgnoreCase("INBOX") ? "INBOX" : name); }

    private Msg msg(String mailbox, long uid) {
        for (Msg m : box(mailbox).msgs) if (m.uid == uid) return m;
        throw new IllegalArgumentException("no message " + uid + " in " + mailbox);
    }

    private static Msg add(Mailbox b, Msg m) {
        m.uid = b.uidNext[0]++;
        b.msgs.add(m);
        return m;
    }

    private static int unseen(Mailbox b) { return (int) b.msgs.stream().filter(m -> !m.has("\\Seen")).count(); }

    /** Adds a flag; a greeting turned on turns off every other greeting: callers hear one. */
    private static void addFlag(Mailbox b, Msg m, String flag) {
        if (m.has(flag) || flag.equalsIgnoreCase("\\Recent")) return;
        for (String f : SYSTEM_FLAGS) flag = f.equalsIgnoreCase(flag) ? f : flag;
        if (flag.equalsIgnoreCase(GREETING_ON) && b.name.equals("Greetings")) {
            for (Msg o : b.msgs) o.flags.removeIf(f -> f.equalsIgnoreCase(GREETING_ON));
        }
        m.flags.add(flag);
    }

    /** A new message (or one parsed from data) whose Message-ID is kept or made once. */
    private MimeMessage newMessage(Date date, byte[] data) throws MessagingException {
        final String id = data != null ? new Msg(data, date).header("Message-ID")
                : "<" + ++counter + "." + date.getTime() + "@" + DOMAIN + ">";
        MimeMessage mm = new MimeMessage(MAIL, new ByteArrayInputStream(data != null ? data : new byte[0])) {
            @Override
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", id);
            }
        };
        if (data == null) mm.setSentDate(date);
        return mm;
    }

    private static MimeBodyPart audioPart(byte[] audio, String fileName) throws MessagingException {
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(audio, "audio/amr")));
        p.setFileName(fileName);
        p.setDisposition(Part.ATTACHMENT);
        return p;
    }

    private static MimeBodyPart textPart(String text) throws MessagingException {
        MimeBodyPart p = new MimeBodyPart();
        p.setText(text, "utf-8");
        p.setHeader("X-SwVvmg-Part-Type", "text");
        return p;
    }

    private static byte[] bytes(MimeMessage mm, Multipart mp) throws MessagingException, IOException {
        mm.setContent(mp);
        mm.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mm.writeTo(out);
        return out.toByteArray();
    }

    /** The message with its text parts replaced by the transcription, same Message-ID. */
    private byte[] transcribed(Msg m) throws MessagingException, IOException {
        MimeMessage mm = newMessage(m.date, m.data);
        String text = transcripts.get(mm.getMessageID()), from = mm.getHeader("From", null);
        if (text == null) {
            text = "Voice message from " + (from == null ? "an unknown caller" : from.split("@")[0]) + ", "
                    + mm.getHeader("Content-Duration", null) + " seconds.";
        }
        MimeMultipart mp = (MimeMultipart) mm.getContent();
        for (int i = mp.getCount() - 1; i >= 0; i--) {
            String[] type = mp.getBodyPart(i).getHeader("X-SwVvmg-Part-Type");
            if (type != null && "text".equalsIgnoreCase(type[0])) mp.removeBodyPart(i);
        }
        mp.addBodyPart(textPart(text));
        return bytes(mm, mp);
    }

    // ---- IMAP server ----

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> new Conn(s).run(), "voicemail-imap-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One IMAP connection: its login, selected mailbox and its own view (sequence numbers). */
    private final class Conn {
        final Socket sock;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in;
        boolean auth, rw;
        Mailbox sel;
        List<Msg> view;

        Conn(Socket sock) { this.sock = sock; }

        void run() {
            try (Socket s = sock) {
                in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                line("* OK [CAPABILITY " + CAPS + "] Voicemail platform ready");
                flush(out);
                for (List<Object> cmd; (cmd = readCommand(out)) != null; flush(out)) {
                    if (cmd.size() < 2) {
                        line("* BAD Missing command");
                        continue;
                    }
                    String name = str(cmd.get(1)).toUpperCase(Locale.ROOT), result;
                    List<Object> args = cmd.subList(2, cmd.size());
                    if (name.equals("UID") && !args.isEmpty()) {
                        name = "UID " + str(args.get(0)).toUpperCase(Locale.ROOT);
                        args = args.subList(1, args.size());
                    }
                    synchronized (VoicemailPlatform.this) {
                        try {
                            result = handle(name, args);
                        } catch (Exception e) {
                            result = "BAD " + String.valueOf(e).replaceAll("[\r\n]+", " ");
                        }
                        updates(!name.matches("FETCH|STORE|SEARCH"));
                    }
                    line(str(cmd.get(0)) + " " + result);
                    if (name.equals("LOGOUT")) {
                        flush(out);
                        return;
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                clients.remove(sock);
            }
        }

        // -- input: atoms and quoted strings as String, literals as byte[], lists as List --

        private String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) return null;
            String s = b.toString(StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        private List<Object> readCommand(OutputStream out) throws IOException {
            StringBuilder text = new StringBuilder();
            List<byte[]> literals = new ArrayList<>();
            for (String line; (line = readLine()) != null;) {
                Matcher m = LITERAL.matcher(line);
                if (!m.find()) return parse(text.append(line).toString(), literals.iterator());
                text.append(line, 0, m.start()).append('\u0001');
                if (m.group(2).isEmpty()) {
                    out.write("+ Ready for literal data\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                literals.add(in.readNBytes(Integer.parseInt(m.group(1))));
            }
            return null;
        }

        private List<Object> parse(String s, Iterator<byte[]> literals) {
            Deque<List<Object>> stack = new ArrayDeque<>();
            List<Object> cur = new ArrayList<>();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '(') {
                    List<Object> l = new ArrayList<>();
                    cur.add(l);
                    stack.push(cur);
                    cur = l;
                } else if (c == ')') {
                    cur = stack.isEmpty() ? cur : stack.pop();
                } else if (c == '\u0001') {
                    cur.add(literals.next());
                } else if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; i < s.length() && s.charAt(i) != '"'; i++) b.append(s.charAt(i += s.charAt(i) == '\\' ? 1 : 0));
                    cur.add(b.toString());
                } else if (c != ' ') {
                    int start = i, depth = 0;
                    for (; i < s.length() && (depth > 0 || (c = s.charAt(i)) != ' ' && c != '(' && c != ')'); i++)
                        depth += s.charAt(i) == '[' ? 1 : s.charAt(i) == ']' ? -1 : 0;
                    cur.add(s.substring(start, i--));
                }
            }
            while (!stack.isEmpty()) cur = stack.pop();
            return cur;
        }

        // -- output --

        private void put(String s) { buf.writeBytes(s.getBytes(StandardCharsets.UTF_8)); }
        private void line(String s) { put(s + "\r\n"); }

        private void literal(byte[] b) { put("{" + b.length + "}\r\n"); buf.writeBytes(b); }

        private void flush(OutputStream out) throws IOException {
            buf.writeTo(out);
            out.flush();
            buf.reset();
        }

        // -- commands --

        @SuppressWarnings("unchecked")
        private String handle(String name, List<Object> a) throws Exception {
            switch (name) {
                case "CAPABILITY" -> line("* CAPABILITY " + CAPS);
                case "LOGOUT" -> line("* BYE Voicemail platform logging out");
                case "LOGIN" -> auth = user.equals(str(a.get(0))) && password.equals(str(a.get(1)));
                default -> { }
            }
            if (name.matches("CAPABILITY|NOOP|LOGOUT") || name.equals("LOGIN") && auth) return "OK " + name + " completed";
            if (!auth) return name.equals("LOGIN") ? "NO [AUTHENTICATIONFAILED] Invalid credentials" : "NO Not authenticated";
            switch (name) {
                case "LIST", "LSUB" -> { return list(name, str(a.get(0)) + str(a.get(1))); }
                case "SELECT", "EXAMINE" -> { return select(str(a.get(0)), name.equals("SELECT")); }
                case "STATUS" -> { return status(str(a.get(0)), (List<Object>) a.get(1)); }
                case "APPEND" -> { return append(a); }
                case "GETQUOTAROOT", "GETQUOTA" -> {
                    if (name.equals("GETQUOTAROOT")) line("* QUOTAROOT " + quote(str(a.get(0))) + " \"\"");
                    line("* QUOTA \"\" (STORAGE " + quotaUsedKb() + " " + quotaLimitKb + ")");
                    return "OK " + name + " completed";
                }
                case "XCLOSE_NUT" -> {
                    if (status != 'N' && status != 'R') return "NO Subscriber is not a new user";
                    status = 'R';
                    return "OK New user tutorial closed";
                }
                case "XCHANGE_TUI_PWD" -> { return changePin(params(a)); }
                default -> {
                    if (sel == null) return "BAD No mailbox selected";
                }
            }
            boolean byUid = name.startsWith("UID ");
            switch (byUid ? name.substring(4) : name) {
                case "FETCH" -> { return fetch(a, byUid); }
                case "STORE" -> { return store(a, byUid); }
                case "COPY" -> { return copy(a, byUid); }
                case "SEARCH" -> { return search(a, byUid); }
                case "XTRANSCRIBE_" -> { return transcribe(params(a)); }
                case "EXPUNGE" -> {
                    if (!rw) return "NO Mailbox is read-only";
                    sel.msgs.removeIf(m -> m.has("\\Deleted"));
                }
                case "CLOSE", "UNSELECT" -> {
                    if (rw && name.equals("CLOSE")) sel.msgs.removeIf(m -> m.has("\\Deleted"));
                    sel = null;
                    view = null;
                }
                default -> { return "BAD Unknown command " + name; }
            }
            return "OK " + name + " completed";
        }

        /** Tells this connection what others changed: EXPUNGE (where allowed) and EXISTS. */
        private void updates(boolean expunges) {
            if (sel == null) return;
            for (int i = view.size() - 1; expunges && i >= 0; i--) {
                if (!sel.msgs.contains(view.get(i))) {
                    view.remove(i);
                    line("* " + (i + 1) + " EXPUNGE");
                }
            }
            int before = view.size();
            for (Msg m : sel.msgs) if (!view.contains(m)) view.add(m);
            if (view.size() != before) line("* " + view.size() + " EXISTS");
        }

        private String list(String cmd, String pattern) {
            if (pattern.isEmpty()) line("* " + cmd + " (\\Noselect) \"/\" \"\"");
            StringBuilder rx = new StringBuilder();
            for (char c : pattern.toCharArray()) rx.append(c == '*' ? ".*" : c == '%' ? "[^/]*" : Pattern.quote("" + c));
            for (Mailbox b : boxes.values()) {
                if (!pattern.isEmpty() && Pattern.compile(rx.toString(), b.name.equals("INBOX")
                        ? Pattern.CASE_INSENSITIVE : 0).matcher(b.name).matches())
                    line("* " + cmd + " (\\HasNoChildren) \"/\" " + quote(b.name));
            }
            return "OK " + cmd + " completed";
        }

        private String select(String name, boolean readWrite) {
            sel = box(name);
            view = sel == null ? null : new ArrayList<>(sel.msgs);
            if (sel == null) return "NO No such mailbox";
            rw = readWrite;
            Set<String> keywords = new LinkedHashSet<>(List.of(SYSTEM_FLAGS));
            int recent = 0, firstUnseen = 0;
            for (int i = 0; i < view.size(); i++) {
                Msg m = view.get(i);
                keywords.addAll(m.flags);
                recent += m.recent ? 1 : 0;
                m.recent &= !rw;
                firstUnseen = firstUnseen == 0 && !m.has("\\Seen") ? i + 1 : firstUnseen;
            }
            line("* FLAGS (" + String.join(" ", keywords) + ")");
            line("* OK [PERMANENTFLAGS (" + String.join(" ", SYSTEM_FLAGS) + " \\*)] Flags permitted");
            line("* " + view.size() + " EXISTS");
            line("* " + recent + " RECENT");
            if (firstUnseen > 0) line("* OK [UNSEEN " + firstUnseen + "] First unseen");
            line("* OK [UIDVALIDITY " + sel.uidValidity + "] UIDs valid");
            line("* OK [UIDNEXT " + sel.uidNext[0] + "] Predicted next UID");
            return rw ? "OK [READ-WRITE] SELECT completed" : "OK [READ-ONLY] EXAMINE completed";
        }

        private String status(String name, List<Object> items) {
            Mailbox b = box(name);
            if (b == null) return "NO No such mailbox";
            List<String> r = new ArrayList<>();
            for (Object o : items) {
                String item = str(o).toUpperCase(Locale.ROOT);
                long v = item.equals("MESSAGES") ? b.msgs.size() : item.equals("UIDNEXT") ? b.uidNext[0]
                        : item.equals("UIDVALIDITY") ? b.uidValidity : item.equals("UNSEEN") ? unseen(b)
                        : item.equals("RECENT") ? b.msgs.stream().filter(m -> m.recent).count() : -1;
                if (v < 0) return "BAD Unknown status item " + item;
                r.add(item + " " + v);
            }
            line("* STATUS " + quote(name) + " (" + String.join(" ", r) + ")");
            return "OK STATUS completed";
        }

        private String append(List<Object> a) throws Exception {
            Mailbox b = box(str(a.get(0)));
            Date date = new Date();
            if (a.size() > 2 && a.get(a.size() - 2) instanceof String)
                date = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.US).parse(str(a.get(a.size() - 2)).trim());
            if (b == null) return "NO [TRYCREATE] No such mailbox";
            Msg m = add(b, new Msg((byte[]) a.get(a.size() - 1), date));
            if (a.size() > 2 && a.get(1) instanceof List) for (Object f : (List<?>) a.get(1)) addFlag(b, m, str(f));
            return "OK [APPENDUID " + b.uidValidity + " " + m.uid + "] APPEND completed";
        }

        private String changePin(Map<String, String> p) {
            String newPin = p.get("PWD");
            if (!pin.equals(p.get("OLD_PWD"))) {
                line("* CNS1 Old password is wrong");
                return "NO Old password is wrong";
            }
            if (newPin == null || !newPin.matches("\\d{" + pinMin + "," + pinMax + "}")) {
                line("* CNS1 New password must have " + pinMin + " to " + pinMax + " digits");
                return "NO New password refused";
            }
            pin = newPin;
            return "OK Password changed";
        }

        /** Replaces the message by one with the transcription (new UID, same Message-ID). */
        private String transcribe(Map<String, String> p) throws Exception {
            if (!vtc.trim().equalsIgnoreCase("D") && !vtc.trim().equalsIgnoreCase("B")) {
                line("* CNS4 Transcription on demand not subscribed");
                return "NO Transcription not available";
            }
            Msg found = null;
            for (Msg m : sel.msgs) found = String.valueOf(m.uid).equals(p.get("UID")) ? m : found;
            if (found == null) {
                line("* CNS4 No such message");
                return "NO No such message";
            }
            Msg t = new Msg(transcribed(found), found.date);
            t.flags.addAll(found.flags);
            t.recent = found.recent;
            sel.msgs.remove(found);
            add(sel, t);
            outbox.add(prefix + ":SYNC:ev=MBU;c=" + unseen(box("INBOX")));
            return "OK Transcription done";
        }

        @SuppressWarnings("unchecked")
        private String fetch(List<Object> a, boolean byUid) throws Exception {
            List<String> items = new ArrayList<>();
            boolean marks = false;
            for (Object o : a.get(1) instanceof List ? (List<Object>) a.get(1) : List.of(a.get(1))) {
                String item = str(o), macro = item.toUpperCase(Locale.ROOT);
                items.addAll(macro.equals("ALL") ? List.of("FLAGS", "INTERNALDATE", "RFC822.SIZE", "ENVELOPE")
                        : macro.equals("FAST") ? List.of("FLAGS", "INTERNALDATE", "RFC822.SIZE")
                        : macro.equals("FULL") ? List.of("FLAGS", "INTERNALDATE", "RFC822.SIZE", "ENVELOPE", "BODY")
                        : List.of(item));
                marks |= macro.equals("RFC822") || macro.equals("RFC822.TEXT") || macro.startsWith("BODY[");
            }
            if (byUid && items.stream().noneMatch(i -> i.equalsIgnoreCase("UID"))) items.add(0, "UID");
            for (int seq : seqs(str(a.get(0)), byUid)) {
                Msg m = view.get(seq - 1);
                boolean seen = marks && rw && !m.has("\\Seen");
                if (seen) addFlag(sel, m, "\\Seen");
                put("* " + seq + " FETCH (");
                for (int i = 0; i < items.size(); i++) fetchItem(m, items.get(i), i == 0 ? "" : " ");
                put((seen && !items.contains("FLAGS") ? " FLAGS " + flagList(m) : "") + ")\r\n");
            }
            return "OK FETCH completed";
        }

        private void fetchItem(Msg m, String item, String sep) throws Exception {
            String upper = item.toUpperCase(Locale.ROOT);
            put(sep);
            switch (upper) {
                case "UID" -> put("UID " + m.uid);
                case "FLAGS" -> put("FLAGS " + flagList(m));
                case "INTERNALDATE" -> put("INTERNALDATE \"" + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).format(m.date) + "\"");
                case "RFC822.SIZE" -> put("RFC822.SIZE " + m.data.length);
                case "ENVELOPE" -> put("ENVELOPE " + envelope(m));
                case "BODY", "BODYSTRUCTURE" -> put(upper + " " + structure(m.mime()));
                case "RFC822", "RFC822.HEADER", "RFC822.TEXT" -> {
                    put(upper + " ");
                    literal(section(m, upper.equals("RFC822") ? "" : upper.substring(7)));
                }
                default -> fetchBody(m, item);
            }
        }

        private void fetchBody(Msg m, String item) throws Exception {
            Matcher bm = BODY_ITEM.matcher(item);
            if (!bm.matches()) throw new IllegalArgumentException("Unknown fetch item " + item);
            byte[] b = section(m, bm.group(2));
            String name = "BODY[" + bm.group(2) + "]";
            if (bm.group(3) != null) {
                int origin = Math.min(Integer.parseInt(bm.group(3)), b.length);
                long end = bm.group(4) == null ? b.length : origin + Long.parseLong(bm.group(4));
                b = Arrays.copyOfRange(b, origin, (int) Math.min(end, b.length));
                name += "<" + bm.group(3) + ">";
            }
            put(name + " ");
            literal(b);
        }

        private String store(List<Object> a, boolean byUid) {
            if (!rw) return "NO Mailbox is read-only";
            String op = str(a.get(1)).toUpperCase(Locale.ROOT);
            List<String> flags = new ArrayList<>();
            for (Object o : a.subList(2, a.size())) for (Object f : o instanceof List ? (List<?>) o : List.of(o)) flags.add(str(f));
            for (int seq : seqs(str(a.get(0)), byUid)) {
                Msg m = view.get(seq - 1);
                if (!op.startsWith("+")) m.flags.removeIf(f -> !op.startsWith("-") || flags.stream().anyMatch(f::equalsIgnoreCase));
                for (String f : op.startsWith("-") ? List.<String>of() : flags) addFlag(sel, m, f);
                if (!op.endsWith(".SILENT")) line("* " + seq + " FETCH (FLAGS " + flagList(m) + (byUid ? " UID " + m.uid : "") + ")");
            }
            return "OK STORE completed";
        }

        private String copy(List<Object> a, boolean byUid) {
            Mailbox target = box(str(a.get(1)));
            if (target == null) return "NO [TRYCREATE] No such mailbox";
            List<String> from = new ArrayList<>(), to = new ArrayList<>();
            for (int seq : seqs(str(a.get(0)), byUid)) {
                Msg m = view.get(seq - 1), c = add(target, new Msg(m.data, m.date));
                for (String f : m.flags) addFlag(target, c, f);
                from.add(String.valueOf(m.uid));
                to.add(String.valueOf(c.uid));
            }
            return from.isEmpty() ? "OK COPY completed" : "OK [COPYUID " + target.uidValidity + " "
                    + String.join(",", from) + " " + String.join(",", to) + "] COPY completed";
        }

        private String search(List<Object> a, boolean byUid) throws Exception {
            List<Object> criteria = !a.isEmpty() && str(a.get(0)).equalsIgnoreCase("CHARSET") ? a.subList(2, a.size()) : a;
            StringBuilder r = new StringBuilder("* SEARCH");
            for (int i = 0; i < view.size(); i++) {
                boolean ok = true;
                for (Iterator<Object> it = criteria.iterator(); it.hasNext();) ok &= matches(view.get(i), i + 1, it);
                if (ok) r.append(' ').append(byUid ? view.get(i).uid : i + 1);
            }
            line(r.toString());
            return "OK SEARCH completed";
        }

        /** Evaluates one search key (consuming its arguments) against a message. */
        @SuppressWarnings("unchecked")
        private boolean matches(Msg m, int seq, Iterator<Object> it) throws Exception {
            Object t = it.next();
            boolean ok = true;
            if (t instanceof List) {
                for (Iterator<Object> sub = ((List<Object>) t).iterator(); sub.hasNext();) ok &= matches(m, seq, sub);
                return ok;
            }
            String key = str(t).toUpperCase(Locale.ROOT);
            switch (key) {
                case "ALL" -> { return true; }
                case "NOT" -> { return !matches(m, seq, it); }
                case "OR" -> { return matches(m, seq, it) | matches(m, seq, it); }
                case "HEADER" -> { return contains(m.header(str(it.next())), str(it.next())); }
                case "SUBJECT", "FROM", "TO", "CC" -> { return contains(m.header(key), str(it.next())); }
                case "BODY", "TEXT" -> { return contains(new String(m.data, StandardCharsets.UTF_8), str(it.next())); }
                case "KEYWORD", "UNKEYWORD" -> { return m.has(str(it.next())) == key.equals("KEYWORD"); }
                case "UID" -> { return inSet(str(it.next()), m.uid, maxUid()); }
                case "RECENT" -> { return m.recent; }
                default -> { }
            }
            for (String f : SYSTEM_FLAGS) {
                String n = f.substring(1).toUpperCase(Locale.ROOT);
                if (key.equals(n) || key.equals("UN" + n)) return m.has(f) == key.equals(n);
            }
            if (key.matches("[0-9*:,]+")) return inSet(key, seq, view.size());
            throw new IllegalArgumentException("Unsupported search key " + key);
        }

        private long maxUid() { return view.isEmpty() ? 0 : view.get(view.size() - 1).uid; }

        private List<Integer> seqs(String set, boolean byUid) {
            List<Integer> r = new ArrayList<>();
            for (int i = 0; i < view.size(); i++)
                if (inSet(set, byUid ? view.get(i).uid : i + 1, byUid ? maxUid() : view.size())) r.add(i + 1);
            return r;
        }
    }

    // ---- IMAP formatting ----

    private static boolean inSet(String set, long v, long star) {
        for (String range : set.split(",")) {
            String[] p = range.split(":");
            long lo = p[0].equals("*") ? star : Long.parseLong(p[0]);
            long hi = p.length < 2 ? lo : p[1].equals("*") ? star : Long.parseLong(p[1]);
            if (v >= Math.min(lo, hi) && v <= Math.max(lo, hi)) return true;
        }
        return false;
    }

    private static boolean contains(String value, String part) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String str(Object o) { return o instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : String.valueOf(o); }
    /** KEY=value arguments of the custom commands. */
    private static Map<String, String> params(List<Object> a) {
        Map<String, String> p = new HashMap<>();
        for (Object o : a) {
            String[] kv = str(o).split("=", 2);
            p.put(kv[0].toUpperCase(Locale.ROOT), kv.length > 1 ? kv[1] : "");
        }
        return p;
    }

    private static String flagList(Msg m) {
        List<String> f = new ArrayList<>(m.flags);
        if (m.recent) f.add("\\Recent");
        return "(" + String.join(" ", f) + ")";
    }

    private static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    /** An nstring: NIL, a quoted string or (for CR, LF or 8-bit text) a literal. */
    private static String nstr(String s) {
        if (s == null) return "NIL";
        return s.matches("[\\x20-\\x7e\\t]*") ? quote(s) : "{" + s.getBytes(StandardCharsets.UTF_8).length + "}\r\n" + s;
    }

    private static String envelope(Msg m) throws MessagingException {
        String from = m.header("From"), sender = m.header("Sender"), replyTo = m.header("Reply-To");
        return "(" + nstr(m.header("Date")) + " " + nstr(m.header("Subject")) + " " + addresses(from) + " "
                + addresses(sender == null ? from : sender) + " " + addresses(replyTo == null ? from : replyTo) + " "
                + addresses(m.header("To")) + " " + addresses(m.header("Cc")) + " " + addresses(m.header("Bcc"))
                + " " + nstr(m.header("In-Reply-To")) + " " + nstr(m.header("Message-ID")) + ")";
    }

    private static String addresses(String header) throws MessagingException {
        if (header == null) return "NIL";
        StringBuilder r = new StringBuilder("(");
        for (InternetAddress a : InternetAddress.parseHeader(header, false)) {
            String address = a.getAddress();
            int at = address.lastIndexOf('@');
            r.append("(").append(nstr(a.getPersonal())).append(" NIL ")
                    .append(nstr(at < 0 ? address : address.substring(0, at))).append(" ")
                    .append(at < 0 ? "NIL" : nstr(address.substring(at + 1))).append(")");
        }
        return r.append(")").toString();
    }

    /** BODYSTRUCTURE of a part, with the extension data (disposition) JavaMail reads. */
    private static String structure(Part p) throws Exception {
        ContentType ct = new ContentType(p.getContentType());
        List<String> params = new ArrayList<>();
        for (Enumeration<String> e = ct.getParameterList().getNames(); e.hasMoreElements();) {
            String n = e.nextElement();
            params.add(quote(n.toUpperCase(Locale.ROOT)) + " " + quote(ct.getParameter(n)));
        }
        String plist = params.isEmpty() ? "NIL" : "(" + String.join(" ", params) + ")";
        if (ct.match("multipart/*")) {
            StringBuilder r = new StringBuilder("(");
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) r.append(structure(mp.getBodyPart(i)));
            return r + " " + quote(ct.getSubType()) + " " + plist + " NIL NIL)";
        }
        byte[] raw = raw(p);
        String encoding = ((MimePart) p).getEncoding(), disposition = p.getDisposition() == null ? "NIL"
                : "(" + quote(p.getDisposition()) + (p.getFileName() == null ? " NIL"
                        : " (\"FILENAME\" " + quote(p.getFileName()) + ")") + ")";
        int lines = 0;
        for (byte b : raw) lines += b == '\n' ? 1 : 0;
        return "(" + quote(ct.getPrimaryType()) + " " + quote(ct.getSubType()) + " " + plist + " "
                + nstr(((MimePart) p).getContentID()) + " " + nstr(p.getDescription()) + " "
                + quote(encoding == null ? "7BIT" : encoding.toUpperCase(Locale.ROOT)) + " " + raw.length
                + (ct.match("text/*") ? " " + lines : "") + " NIL " + disposition + " NIL)";
    }

    private static byte[] raw(Part p) throws Exception {
        try (InputStream in = p instanceof MimeBodyPart ? ((MimeBodyPart) p).getRawInputStream()
                : ((MimeMessage) p).getRawInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The bytes of a FETCH section: "", HEADER, TEXT, HEADER.FIELDS[.NOT] (..), n[.n][.MIME]. */
    private static byte[] section(Msg m, String spec) throws Exception {
        Matcher sm = SECTION.matcher(spec.trim());
        sm.matches();
        String path = sm.group(1), rest = sm.group(2).toUpperCase(Locale.ROOT).trim();
        int split = m.data.length;
        for (int i = 0; i + 3 < m.data.length && split == m.data.length; i++)
            if (m.data[i] == '\r' && m.data[i + 1] == '\n' && m.data[i + 2] == '\r' && m.data[i + 3] == '\n') split = i + 4;
        if (path == null && rest.isEmpty()) return m.data;
        if (path == null && rest.equals("HEADER")) return Arrays.copyOf(m.data, split);
        if (path == null && rest.equals("TEXT")) return Arrays.copyOfRange(m.data, split, m.data.length);
        MimePart part = m.mime();
        for (String n : path == null ? new String[0] : path.split("\\.")) {
            Object content = part.getContent();
            if (content instanceof Multipart) part = (MimePart) ((Multipart) content).getBodyPart(Integer.parseInt(n) - 1);
        }
        if (rest.isEmpty()) return raw(part);
        Matcher fm = FIELDS.matcher(rest);
        if (!rest.equals("MIME") && !rest.equals("HEADER") && !fm.matches())
            throw new IllegalArgumentException("Unsupported section " + spec);
        String[] names = fm.matches() ? fm.group(2).trim().replace("\"", "").split("\\s+") : null;
        Enumeration<String> e = names == null ? part.getAllHeaderLines()
                : fm.group(1) == null ? part.getMatchingHeaderLines(names) : part.getNonMatchingHeaderLines(names);
        StringBuilder b = new StringBuilder();
        while (e.hasMoreElements()) b.append(e.nextElement()).append("\r\n");
        return b.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
