/*
 * Sends one binary request to the game server by HTTP POST, meant to run on its own thread, and
 * keeps the persisted play statistics. run picks a request code and a fallback error code by
 * requestType; sendRequest calls exchange and splits the reply into a length, a status byte and a
 * body. exchange wraps the request in an encrypted block framed by three 5 bytes and a length, and
 * unwraps the reply the same way. Any failure yields status 6. The static counters are shared by
 * every instance and saved under "hmgs".
 */
package app.golf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.golf.Mid;

public final class ServerSync implements Runnable {

    /**
     * Written into every request header.
     */
    public static byte protocolVersion = 1;
    /**
     * 1 from the start of a type 0 request until it succeeds; it is saved at once, so an upload
     * that fails or never ends leaves 1 in the record.
     */
    public static byte requesting = 0;
    /**
     * Counts successful type 0 requests and skips 0 on wrap, so it stays nonzero after the first
     * success.
     */
    public static byte syncCount = 0;
    /**
     * This and the next three counters build up until a successful type 0 request clears them.
     */
    private static long totalSeconds = 0;
    private static int gamesPlayed = 0;
    private static int gamesWon = 0;
    private static int pointsEarned = 0;
    private int requestType = 0;
    private byte failureCode = 0;
    /**
     * 6 until a reply is parsed and after any failure; 0 marks success.
     */
    public int responseStatus;
    /**
     * The reply body after the status byte, or one byte holding failureCode after a failure; null
     * if the reply had no body and nothing failed.
     */
    public ByteArrayInputStream responseData;
    public ByteArrayOutputStream requestData;
    /**
     * -1 while unknown, then the encrypted length read from the reply, then the decrypted length.
     */
    public long responseLength;
    /**
     * Cleared at each exchange; collects every reply byte as a number, plus the length and any
     * non-200 HTTP code.
     */
    public static StringBuffer debugLog;
    /**
     * The same reply bytes as upper-cased characters after "TXT: ".
     */
    public static StringBuffer debugText;
    public HttpConnection connection;

    static {
        ServerSync.debugLog = new StringBuffer();
        ServerSync.debugText = new StringBuffer();
    }

    public ServerSync(int requestType, ByteArrayOutputStream request) {
        this.connection = null;
        this.responseStatus = 6;
        this.requestType = requestType;
        this.requestData = request;
    }

    @Override
    public final void run() {
        // Type 0 sends code 139, type 2 sends code 1 and type 3 sends code 3, with failure codes
        // -3, -2 and -1 telling them apart in responseData. Any other type sends nothing and
        // leaves status 6 with no data.
        switch (this.requestType) {
            case 0: {
                this.failureCode = -3;
                this.sendRequest((short) 139);
                break;
            }
            case 2: {
                this.failureCode = -2;
                this.sendRequest((short) 1);
                break;
            }
            case 3: {
                this.failureCode = -1;
                this.sendRequest((short) 3);
                break;
            }
        }
    }

    private void sendRequest(short requestCode) {
        try {
            switch (this.requestType) {
                case 0: {
                    // Marked and saved before the network call, so an upload that is cut off stays
                    // recorded.
                    requesting = 1;
                    saveStats();
                    break;
                }
            }
            DataInputStream response = this.exchange(requestCode,
                    this.requestData);
            // The length counts the status byte too, so the body is length - 1 bytes: the error
            // reply {0,0,0,2,6,code} gives length 2, status 6 and a one-byte body holding code.
            int length = response.readInt();
            this.responseStatus = response.read();
            if (this.responseStatus == 0) {
                switch (this.requestType) {
                    case 0: {
                        requesting = 0;
                        // A byte increment: 127 goes to -128, and -1 goes to 0, which is then
                        // bumped to 1.
                        ++syncCount;
                        if (syncCount == 0) {
                            syncCount = 1;
                        }
                        // The counters are cleared only after the server confirms, and the cleared
                        // state is saved.
                        resetStats();
                        saveStats();
                        break;
                    }
                }
            }
            if (length - 1 > 0) {
                // A body longer than the buffered reply counts as a failure.
                if (length - 1 > response.available()) {
                    throw new IOException();
                }
                byte[] body = new byte[length - 1];
                for (int i = 0; i < body.length; ++i) {
                    body[i] = response.readByte();
                }
                this.responseData = new ByteArrayInputStream(body);
            }
            response.close();
        } catch (Exception e) {
            // Any exception, a short reply among them, sets status 6 and replaces the body with
            // this request's failureCode.
            this.responseStatus = 6;
            byte[] error = {this.failureCode};
            this.responseData = new ByteArrayInputStream(error);
        }
    }

    /**
     * Never throws: a non-200 HTTP code gives errorStream(-6) and an exception gives
     * errorStream(-5).
     */
    private DataInputStream exchange(short requestCode,
            ByteArrayOutputStream requestData) {
        ServerSync.debugLog.delete(0, ServerSync.debugLog.length());
        ServerSync.debugText.delete(0, ServerSync.debugText.length());
        ServerSync.debugText.append("TXT: ");
        InputStream input = null;
        OutputStream output = null;
        DataOutputStream dataSender = null;
        byte[] dataBytes = requestData.toByteArray();
        try {
            // The third argument asks Connector to throw on timeouts.
            this.connection = (HttpConnection) Connector.open(Mid.serverUrl, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type",
                    "application/x-www-form-urlencoded");
            // The size field adds the request data to the fixed fields and the string lengths, and
            // it is written first inside the encrypted block.
            int headerSize = 6 + Mid.accountName.length() + 1 + Mid.accountPassword.length()
                    + 1 + Mid.clientInfo.length() + 8;
            int bodySize = headerSize + dataBytes.length;
            ByteArrayOutputStream headerOut = new ByteArrayOutputStream();
            dataSender = new DataOutputStream(headerOut);
            dataSender.writeInt(bodySize);
            // In plain form, the block holds the request code, two zero bytes and the protocol
            // version, then the account name, the password, the client info, the session id and
            // the request data; all of it is encrypted together.
            dataSender.writeShort(requestCode);
            dataSender.writeByte(0);
            dataSender.writeByte(0);
            dataSender.writeByte(ServerSync.protocolVersion);
            dataSender.write(Mid.encodeString(Mid.accountName));
            dataSender.write(Mid.encodeString(Mid.accountPassword));
            dataSender.write(Mid.encodeString(Mid.clientInfo));
            dataSender.writeLong(Mid.sessionId);
            dataSender.write(dataBytes);
            byte[] encrypted = Mid.encrypt(headerOut.toByteArray());
            // Three marker bytes plus the four-byte length: 100 encrypted bytes give a
            // Content-length of 107.
            int contentLength = 7 + encrypted.length;
            this.connection.setRequestProperty("Content-length",
                    String.valueOf(contentLength));
            // payload: three marker bytes (5), the length, then the encrypted block
            ByteArrayOutputStream payloadOut = new ByteArrayOutputStream();
            dataSender = new DataOutputStream(payloadOut);
            dataSender.writeByte(5);
            dataSender.writeByte(5);
            dataSender.writeByte(5);
            dataSender.writeInt(encrypted.length);
            dataSender.write(encrypted);
            output = this.connection
                    .openDataOutputStream();
            byte[] payload = payloadOut.toByteArray();
            output.write(payload, 0, payload.length);
            dataSender.close();
            payloadOut.close();
            requestData.close();
            output.flush();
            output.close();
            int httpCode;
            // A reply is read only for HTTP 200.
            if ((httpCode = this.connection.getResponseCode()) == 200) {
                this.responseLength = -1;
                input = this.connection
                        .openInputStream();
                DataInputStream dataReceiver = new DataInputStream(input);
                // skip until three consecutive marker bytes, followed by the length
                int nextByte;
                int markers = nextByte = 0;
                // The scan stops at the end of the stream or at the third 5 in a row. Any other
                // byte restarts the count, so in 5 5 7 5 5 5 the length is read after the last
                // three.
                while (markers != 3) {
                    if ((nextByte = input.read()) == -1) {
                        break;
                    }
                    ServerSync.debugLog.append(nextByte);
                    ServerSync.debugLog.append(" ");
                    ServerSync.debugText
                            .append(Character.toUpperCase((char) nextByte));
                    if (nextByte != 5) {
                        markers = 0;
                    } else if (++markers == 3) {
                        // dataReceiver wraps the same stream, so this consumes the four bytes
                        // right after the markers.
                        this.responseLength = dataReceiver.readInt();
                    }
                }
                ServerSync.debugLog.append("-LEN " + this.responseLength
                        + " ");
                // -1 here means the stream ended before the markers or the length itself was -1;
                // the bytes left, if any, are returned without decryption.
                if (this.responseLength == -1) {
                    ServerSync.debugLog
                            .append("PWHEADER NOT FOUND");
                    ByteArrayOutputStream remaining = new ByteArrayOutputStream();
                    while ((nextByte = input.read()) != -1) {
                        remaining.write(nextByte);
                        ServerSync.debugLog.append(nextByte);
                        ServerSync.debugLog.append(" ");
                        ServerSync.debugText.append(Character
                                .toUpperCase((char) nextByte));
                    }
                    dataReceiver.close();
                    input.close();
                    ByteArrayInputStream dataIn = new ByteArrayInputStream(
                            remaining.toByteArray());
                    DataInputStream response = new DataInputStream(dataIn);
                    return response;
                }
                // Any other negative length fails and becomes errorStream(-5).
                if (this.responseLength < 0) {
                    throw new IOException();
                }
                ByteArrayOutputStream encryptedOut = new ByteArrayOutputStream();
                // Reads exactly responseLength bytes, and an early end of stream fails.
                for (long i = 0; i < this.responseLength; ++i) {
                    if ((nextByte = input.read()) == -1) {
                        throw new IOException();
                    }
                    byte value = (byte) nextByte;
                    encryptedOut.write(value);
                    // Logs the signed byte value, unlike the 0 to 255 values logged during the
                    // scan.
                    ServerSync.debugLog.append(value);
                    ServerSync.debugLog.append(" ");
                    ServerSync.debugText.append(
                            Character.toUpperCase((char) value));
                }
                byte[] encryptedResponse = encryptedOut.toByteArray();
                byte[] responseBytes = Mid.decrypt(encryptedResponse);
                this.responseLength = responseBytes.length;
                ByteArrayInputStream dataIn = new ByteArrayInputStream(
                        responseBytes);
                dataReceiver.close();
                input.close();
                DataInputStream response = new DataInputStream(dataIn);
                return response;
            }
            // A failure while closing is swallowed but leaves status 6.
            try {
                dataSender.close();
                this.connection.close();
            } catch (Exception e) {
                this.responseStatus = 6;
            }
            ServerSync.debugLog.append(String.valueOf(httpCode));
            return this.errorStream((byte) -6);
        } catch (Exception e) {
            // Close errors are swallowed with status 6, including those from a dataSender that is
            // still null because opening failed.
            try {
                dataSender.close();
                this.connection.close();
            } catch (Exception e1) {
                this.responseStatus = 6;
            }
            return this.errorStream((byte) -5);
        }
    }

    // builds a fake response: length 2, status 6, then the error code
    private DataInputStream errorStream(byte errorCode) {
        byte[] errorResponse = {0, 0, 0, 2, 6, errorCode};
        // sendRequest then replaces this with the one-byte body holding errorCode.
        this.responseData = new ByteArrayInputStream(errorResponse);
        DataInputStream stream = new DataInputStream(this.responseData);
        return stream;
    }

    /**
     * Reloads the saved record before adding, so the sums build on what was stored, then saves
     * again. Time is cut to whole seconds: 2999 ms adds 2.
     */
    public static void addStats(long elapsedMs, int games, int wins,
            int points) {
        loadStats();
        ServerSync.totalSeconds += elapsedMs / 1000L;
        ServerSync.gamesPlayed += games;
        ServerSync.gamesWon += wins;
        ServerSync.pointsEarned += points;
        saveStats();
    }

    /**
     * Leaves requesting and syncCount as they are.
     */
    private static void resetStats() {
        ServerSync.totalSeconds = 0;
        ServerSync.gamesPlayed = 0;
        ServerSync.gamesWon = 0;
        ServerSync.pointsEarned = 0;
    }

    /**
     * 22 bytes: two single bytes, a long and three ints, in the order loadStats reads them.
     */
    public static void writeStats(DataOutputStream stream) throws IOException {
        stream.writeByte(ServerSync.requesting);
        stream.writeByte(ServerSync.syncCount);
        stream.writeLong(ServerSync.totalSeconds);
        stream.writeInt(ServerSync.gamesPlayed);
        stream.writeInt(ServerSync.gamesWon);
        stream.writeInt(ServerSync.pointsEarned);
    }

    /**
     * A failure is only printed; the values in memory stay as they are.
     */
    private static void saveStats() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);
            writeStats(stream);
            Mid.saveRecord("hmgs", out);
            stream.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record or a failed read, such as a record shorter than 22 bytes, sets every value
     * to zero and writes a fresh record.
     */
    public static void loadStats() {
        try {
            DataInputStream stream;
            if ((stream = Mid.loadRecord("hmgs")) != null) {
                ServerSync.requesting = stream.readByte();
                ServerSync.syncCount = stream.readByte();
                ServerSync.totalSeconds = stream.readLong();
                ServerSync.gamesPlayed = stream.readInt();
                ServerSync.gamesWon = stream.readInt();
                ServerSync.pointsEarned = stream.readInt();
            } else {
                ServerSync.requesting = 0;
                ServerSync.syncCount = 0;
                resetStats();
                saveStats();
            }
        } catch (Exception e) {
            ServerSync.requesting = 0;
            ServerSync.syncCount = 0;
            resetStats();
            saveStats();
        }
    }
}
