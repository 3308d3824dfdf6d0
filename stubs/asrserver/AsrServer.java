// Stands for the speech-recognition server (host nls-gateway.example, port 13100, WebSocket): hears the tone speech (tonespeech) in the audio it is sent and answers with its text.
package asrserver;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import tonespeech.ToneSpeech;

public final class AsrServer {
    public static final int PORT = 13100;
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Silence after speech that ends a sentence: half a second of PCM. */
    private static final int END_SILENCE_BYTES = ToneSpeech.SAMPLE_RATE;

    private static ServerSocket server;

    private AsrServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "asr-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "asr-server");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = readHeaders(in);
            String token = headers.get("x-nls-token");
            if (token == null || token.isEmpty() || headers.get("sec-websocket-key") == null) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers.get("sec-websocket-key") + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();

            ByteArrayOutputStream speech = new ByteArrayOutputStream();
            boolean started = false;
            boolean begun = false;
            int silence = 0;
            while (true) {
                // The FIN bit is never read and continuation frames (opcode 0) are ignored, so a
                // fragmented message is lost. An RFC 6455 server reassembles fragments.
                int b0 = in.read();
                if (b0 < 0) {
                    return;
                }
                int opcode = b0 & 0x0f;
                int b1 = in.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = in.readUnsignedShort();
                } else if (len == 127) {
                    len = in.readLong();
                }
                byte[] mask = new byte[4];
                // Unmasked client frames are accepted and read as they are, whereas RFC 6455
                // requires a server to close the connection on an unmasked client frame.
                if ((b1 & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    send(out, 8, new byte[0]);
                    return;
                } else if (opcode == 9) {
                    send(out, 10, payload);
                } else if (opcode == 1) {
                    String name = JSONObject.parseObject(new String(payload, StandardCharsets.UTF_8))
                        .getJSONObject("header").getString("name");
                    if ("StartRecognition".equals(name)) {
                        started = true;
                        speech.reset();
                        begun = false;
                        silence = 0;
                        send(out, 1, message("RecognitionStarted", null));
                    }
                } else if (opcode == 2 && started) {
                    boolean sound = ToneSpeech.hasSound(payload);
                    if (sound && !begun) {
                        begun = true;
                        send(out, 1, message("SentenceBegin", null));
                    }
                    if (begun) {
                        speech.write(payload);
                        silence = sound ? 0 : silence + payload.length;
                        if (silence >= END_SILENCE_BYTES) {
                            send(out, 1, message("RecognitionCompleted", ToneSpeech.hear(speech.toByteArray())));
                            started = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static byte[] message(String name, String result) {
        JSONObject header = new JSONObject();
        header.put("name", name);
        JSONObject message = new JSONObject();
        message.put("header", header);
        if (result != null) {
            JSONObject payload = new JSONObject();
            payload.put("result", result);
            message.put("payload", payload);
        }
        return message.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static synchronized void send(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        }
        out.write(payload);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                String headerLine = line.toString().trim();
                if (headerLine.isEmpty()) {
                    break;
                }
                int colon = headerLine.indexOf(':');
                if (colon > 0) {
                    headers.put(headerLine.substring(0, colon).trim().toLowerCase(), headerLine.substring(colon + 1).trim());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        return headers;
    }
}
