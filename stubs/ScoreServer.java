// A STAND-IN for the game's score server, not the real one (the real server is not part of this
// project). It speaks the protocol the client code reads and writes (app.golf.ServerSync for the
// framing, GameCanvas for the requests and the status codes, z.playw.golf.Mid for the
// cipher and the string format) and answers from what it has stored, in memory, since it started.
//
// Run (JDK 17 single-file launch):  java stubs/ScoreServer.java PORT [GAME_ID [VERSION ...]]
// It binds to 127.0.0.1:PORT. GAME_ID defaults to "golf" and VERSION to "1.0", the values in
// src/main/jad/golf.jad; uploads from another game id or version get status 1.
//
// POST (any path), the score requests. Body: 05 05 05 | int32 E | E bytes encrypted with Mid's
// cipher, holding int32 size (ignored: the client counts one byte too many) | int16 code | 0 | 0 |
// version 1 | account name | password | client info (Mid.encodeString strings) | int64 session id
// | request data. A player is known by account name + password + session id.
//   code 3   login check: registered -> 4 + the name; otherwise 0 with no body.
//   code 1   register the name in the data (raw bytes): not 1..14 of A-Z 0-9 -> 5; this player's
//            own name -> 0; the player has another name -> 4 + that name; the name is another
//            player's -> 3 + a free name made from it (2 if none); otherwise stored -> 0.
//   code 139 u8 list type | stats (u8 requesting, u8 sync count, int64 seconds, int32 games,
//            int32 wins, int32 points) | 05 | game id | version | int32 points. Wrong game id or
//            version -> 1; unregistered -> 2; else the stats are added (a resent batch, same sync
//            count with requesting set, adds only its growth), points > 0 update the player's
//            best, and the answer is 0 + a score list: count, int32 the player's rank (0 = none),
//            then per entry int32 rank, name, 3-byte tag (games played, 3 digits), int64 best.
//            List type 3 gives up to 8 entries around the player, any other the top 8.
// Every answer is HTTP 200: 05 05 05 | int32 E' | E' bytes encrypted, holding int32 (1 + body
// length) | u8 status | body. Malformed input gets status 6 with one code byte: 1 bad framing or
// method, 2 short or malformed block, 3 unknown request code, 4 wrong fixed bytes or protocol
// version.
// GET /link?dat=HEX (Mid.linkUrl) decodes the platform-link payload and describes it as text.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    /** Mid's cipher key; both ends must use the same one. */
    static final String CIPHER_KEY = "fairway:7Qk2-bunker:x9Lm";
    static final int LIST_SIZE = 8;
    static final int NO_SYNC = -1;

    static final class Player {
        final String identity;
        String name;
        long games;
        int lastSync = NO_SYNC;
        long lastGames;
        int best;
        long bestTime;

        Player(String identity, String name) {
            this.identity = identity;
            this.name = name;
        }
    }

    /** A malformed request: answered with status 6 and this code byte. */
    static final class Malformed extends Exception {
        final int code;

        Malformed(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final String gameId;
    final List<String> versions;
    final Map<String, Player> byIdentity = new HashMap<>();
    final Map<String, Player> byName = new HashMap<>();

    ScoreServer(String gameId, List<String> versions) {
        this.gameId = gameId;
        this.versions = versions;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ScoreServer.java PORT [GAME_ID [VERSION ...]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String gameId = args.length > 1 ? args[1] : "golf";
        List<String> versions = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("1.0");
        ScoreServer scores = new ScoreServer(gameId, versions);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", scores::handle);
        server.createContext("/link", scores::handleLink);
        server.start();
        System.out.println("stand-in score server on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (game id " + gameId + ", versions " + versions + ")");
    }

    // ---- the score requests ----

    synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Malformed(1, "method " + exchange.getRequestMethod());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            status = answer(unframe(request), new DataOutputStream(answer));
            body = answer.toByteArray();
        } catch (Malformed e) {
            System.out.println("malformed request (" + e.getMessage() + "): status 6, code " + e.code);
            status = 6;
            body = new byte[] {(byte) e.code};
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 6;
            body = new byte[] {2};
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(1 + body.length);
        out.writeByte(status);
        out.write(body);
        byte[] reply = frame(encrypt(plain.toByteArray()));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(reply);
        }
    }

    /** Checks the marker and the length, and returns the decrypted block. */
    static byte[] unframe(byte[] request) throws Malformed {
        if (request.length < 7 || request[0] != 5 || request[1] != 5 || request[2] != 5) {
            throw new Malformed(1, "no 05 05 05 marker");
        }
        int length = ((request[3] & 0xFF) << 24) | ((request[4] & 0xFF) << 16) | ((request[5] & 0xFF) << 8)
                | (request[6] & 0xFF);
        if (length != request.length - 7) {
            throw new Malformed(1, "length " + length + " but " + (request.length - 7) + " bytes");
        }
        return decrypt(Arrays.copyOfRange(request, 7, request.length));
    }

    static byte[] frame(byte[] encrypted) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(encrypted.length);
        out.write(encrypted);
        return framed.toByteArray();
    }

    /** Parses the decrypted block, writes the body of the answer and returns its status. */
    int answer(byte[] block, DataOutputStream body) throws Malformed, IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
        int code;
        Player player;
        String who;
        byte[] data;
        try {
            in.readInt(); // size: counts the 5 fixed bytes as 6, so the block length is used instead
            code = in.readShort();
            int zero1 = in.readUnsignedByte();
            int zero2 = in.readUnsignedByte();
            int protocol = in.readUnsignedByte();
            if (zero1 != 0 || zero2 != 0 || protocol != 1) {
                throw new Malformed(4, "fixed bytes " + zero1 + " " + zero2 + " version " + protocol);
            }
            String account = readString(in);
            String password = readString(in);
            String clientInfo = readString(in);
            long session = in.readLong();
            data = in.readAllBytes();
            who = account + "/" + Long.toHexString(session) + " (" + clientInfo + ")";
            player = byIdentity.get(account + '\0' + password + '\0' + session);
            if (code == 1 && player == null) {
                player = new Player(account + '\0' + password + '\0' + session, null);
            }
        } catch (EOFException e) {
            throw new Malformed(2, "block ends early");
        }
        int status;
        switch (code) {
            case 3:
                status = loginCheck(player, body);
                break;
            case 1:
                status = register(player, data, body);
                break;
            case 139:
                status = upload(player, data, body);
                break;
            default:
                throw new Malformed(3, "request code " + code);
        }
        System.out.println("code " + code + " from " + who + ": status " + status);
        return status;
    }

    int loginCheck(Player player, DataOutputStream body) throws IOException {
        if (player == null || player.name == null) {
            return 0;
        }
        body.write(encodeString(player.name));
        return 4;
    }

    int register(Player player, byte[] data, DataOutputStream body) throws IOException {
        String name = new String(data, StandardCharsets.ISO_8859_1);
        if (!name.matches("[A-Z0-9]{1,14}")) {
            return 5;
        }
        if (name.equals(player.name)) {
            return 0;
        }
        if (player.name != null) {
            body.write(encodeString(player.name));
            return 4;
        }
        if (byName.containsKey(name)) {
            String free = freeName(name);
            if (free == null) {
                return 2;
            }
            body.write(encodeString(free));
            return 3;
        }
        player.name = name;
        byIdentity.put(player.identity, player);
        byName.put(name, player);
        return 0;
    }

    /** The name with the lowest number from 2 up appended (cut to stay within 14) that is free. */
    String freeName(String name) {
        for (int n = 2; n < 100000; ++n) {
            String suffix = Integer.toString(n);
            String base = name.length() + suffix.length() > 14 ? name.substring(0, 14 - suffix.length()) : name;
            if (!byName.containsKey(base + suffix)) {
                return base + suffix;
            }
        }
        return null;
    }

    int upload(Player player, byte[] data, DataOutputStream body) throws Malformed, IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int listType, requesting, syncCount, points;
        long[] batch = new long[4];
        String gameId, version;
        try {
            listType = in.readUnsignedByte();
            requesting = in.readUnsignedByte();
            syncCount = in.readUnsignedByte();
            batch[0] = in.readLong();
            batch[1] = in.readInt();
            batch[2] = in.readInt();
            batch[3] = in.readInt();
            if (in.readUnsignedByte() != 5) {
                throw new Malformed(2, "no 05 after the stats");
            }
            gameId = readString(in);
            version = readString(in);
            points = in.readInt();
        } catch (EOFException e) {
            throw new Malformed(2, "upload ends early");
        }
        if (in.available() > 0) {
            throw new Malformed(2, in.available() + " bytes after the points");
        }
        if (batch[0] < 0 || batch[1] < 0 || batch[2] < 0 || batch[3] < 0) {
            throw new Malformed(2, "negative stats");
        }
        if (!gameId.equals(this.gameId) || !versions.contains(version)) {
            return 1;
        }
        if (player == null) {
            return 2;
        }
        // The client sends totals since its last confirmed upload. If the reply was lost it sends
        // the same sync count again with requesting set and the totals grown since: add only that.
        // Of the totals only the games are kept, for the list's tag.
        boolean resent = requesting == 1 && syncCount == player.lastSync;
        player.games += resent ? Math.max(0, batch[1] - player.lastGames) : batch[1];
        player.lastSync = syncCount;
        player.lastGames = batch[1];
        if (points > player.best) {
            player.best = points;
            player.bestTime = System.currentTimeMillis();
        }
        writeList(player, listType, body);
        return 0;
    }

    /** Players with a score, best first (the earlier of equal scores first). */
    List<Player> ranking() {
        List<Player> ranked = new ArrayList<>();
        for (Player p : byIdentity.values()) {
            if (p.best > 0) {
                ranked.add(p);
            }
        }
        ranked.sort((a, b) -> a.best != b.best ? Integer.compare(b.best, a.best)
                : a.bestTime != b.bestTime ? Long.compare(a.bestTime, b.bestTime) : a.name.compareTo(b.name));
        return ranked;
    }

    void writeList(Player player, int listType, DataOutputStream body) throws IOException {
        List<Player> ranked = ranking();
        int own = ranked.indexOf(player);
        int start = 0;
        if (listType == 3 && own >= 0) {
            start = Math.max(0, Math.min(own - LIST_SIZE / 2 + 1, ranked.size() - LIST_SIZE));
        }
        int end = Math.min(ranked.size(), start + LIST_SIZE);
        body.writeByte(end - start);
        if (end == start) {
            return;
        }
        body.writeInt(own + 1);
        for (int i = start; i < end; ++i) {
            Player p = ranked.get(i);
            body.writeInt(i + 1);
            body.write(encodeString(p.name));
            body.write(String.format("%03d", Math.min(999, p.games)).getBytes(StandardCharsets.US_ASCII));
            body.writeLong(p.best);
        }
    }

    // ---- the platform link ----

    void handleLink(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text;
        int code = 200;
        try {
            if (query == null || !query.startsWith("dat=")) {
                throw new IllegalArgumentException("no dat parameter");
            }
            byte[] payload = decrypt(hexToBytes(query.substring(4)));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if (payload.length < 8) {
                throw new IllegalArgumentException("payload of " + payload.length + " bytes");
            }
            int prefix = in.readShort();
            byte[] middle = new byte[payload.length - 8];
            in.readFully(middle);
            text = "link request: prefix " + prefix + ", data " + bytesToHex(middle) + ", then "
                    + in.readUnsignedByte() + " " + in.readUnsignedByte() + " " + in.readInt() + "\n";
        } catch (RuntimeException | IOException e) {
            code = 400;
            text = "bad link request: " + e.getMessage() + "\n";
        }
        System.out.print(text);
        byte[] reply = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(reply);
        }
    }

    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    static String bytesToHex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }

    // ---- Mid's string format and cipher, the same on both ends ----

    /** One byte per character, then 0 (Mid.encodeString). */
    static byte[] encodeString(String s) {
        byte[] result = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            result[i] = (byte) (c == 0 || c > 255 ? '?' : c);
        }
        return result;
    }

    /** Bytes up to a 0 byte (Mid.readString); the end of the data before it throws. */
    static String readString(InputStream input) throws IOException {
        StringBuilder text = new StringBuilder();
        int value;
        while ((value = input.read()) != 0) {
            if (value == -1) {
                throw new EOFException();
            }
            text.append((char) value);
        }
        return text.toString();
    }

    static byte[] encrypt(byte[] data) {
        return cipher(data, true);
    }

    static byte[] decrypt(byte[] data) {
        return cipher(data, false);
    }

    /** Mid.cipher: XOR with key byte + position + a state fed from the encrypted bytes. */
    static byte[] cipher(byte[] data, boolean encrypting) {
        byte[] result = new byte[data.length];
        int state = CIPHER_KEY.length();
        for (int i = 0; i < data.length; ++i) {
            int mask = (CIPHER_KEY.charAt(i % CIPHER_KEY.length()) + state * 13 + i) & 0xFF;
            result[i] = (byte) (data[i] ^ mask);
            int encrypted = (encrypting ? result[i] : data[i]) & 0xFF;
            state = (state * 31 + encrypted) & 0xFFFF;
        }
        return result;
    }
}
