// Stand-in for the payment gateway: the REST service that api.TerminalApi calls, which cannot be
// reached here. It is not the real service. It serves the SDK's calls on 127.0.0.1 (okhttp3
// MockWebServer) and does the gateway's work from what it receives, keeping what it was sent for
// the tests to read. Point the SDK at it with System.setProperty("terminal.gateway.url", url()).
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class GatewayStub extends Dispatcher {

    /** error_code answered for a charge the decline rule refuses (HTTP 402). */
    public static final int DECLINED = 3001;

    /** One request as received: method, path with query, and body text. */
    public static class Received {
        public String method;
        public String path;
        public String body;

        boolean isTo(String pathEnd) {
            return path.split("\\?")[0].endsWith(pathEnd);
        }
    }

    /** An approved charge as the gateway keeps it and lists it (TransactionResponseDTO's names). */
    public static class Charge {
        public String id;
        @SerializedName("order_id")
        public String order;
        public BigDecimal amount;
        public String description;
        public String authorization;
        @SerializedName("read_mode")
        public String readMode;
        @SerializedName("gateway_card_present")
        public String gatewayCardPresent;
        public Card card = new Card();
        @SerializedName("hex_sign")
        public String signature;
        @SerializedName("use_card_points")
        public boolean points;
        public String status;
        public String terminal;
        public String tc;
    }

    public static class Card {
        @SerializedName("card_number")
        public String number;
    }

    // Merchant account, as the run sets it
    public String merchantName = "COMERCIO DE PRUEBA";
    public int slot = 1;
    public String keyName = "LLAVE01";
    /** Card-present processor of the merchant; sent with the slot and as gateway_card_present. */
    public String processor;
    /** Firmware offered to the terminal; update_version is true when its version differs. */
    public String firmwareVersion;
    public byte[] firmware = new byte[0];
    /** Issuer answer for chip charges: scripts and key renewal ("1"/"2"), null for none. */
    public String issuerScript71;
    public String issuerScript72;
    public String requiresNewKey;
    /** Decline rule of the run, e.g. c -> c.amount.compareTo(new BigDecimal("1000")) > 0. */
    public Predicate<Charge> decline = c -> false;

    // What it received and keeps
    public final List<Received> received = new CopyOnWriteArrayList<>();
    public final List<Charge> charges = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reverses = new CopyOnWriteArrayList<>();
    public final List<JsonObject> capacities = new CopyOnWriteArrayList<>();
    public final List<JsonObject> vouchers = new CopyOnWriteArrayList<>();
    public final List<JsonObject> terminalKeys = new CopyOnWriteArrayList<>();
    public final JsonArray bines = new JsonArray();

    private final String auth;
    private final String merchantId;
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private RSAPublicKey rsaKey;
    private int sequence;

    /** The merchant's API key and id; the Basic header must carry the key as "key:". */
    public GatewayStub(String apiKey, String merchantId) {
        this.auth = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8));
        this.merchantId = merchantId;
        server.setDispatcher(this);
    }

    /** Starts on 127.0.0.1 and returns the base URL. */
    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void close() throws IOException {
        server.shutdown();
    }

    /** Requests received whose path (without query) ends with the given text. */
    public int count(String pathEnd) {
        int n = 0;
        for (Received r : received) {
            if (r.isTo(pathEnd)) n++;
        }
        return n;
    }

    /** The JSON body of the last request whose path (without query) ends with the given text. */
    public JsonObject lastBody(String pathEnd) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).isTo(pathEnd)) return JsonParser.parseString(received.get(i).body).getAsJsonObject();
        }
        throw new AssertionError("no request to " + pathEnd);
    }

    public Charge find(String id) {
        for (Charge c : charges) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** Adds a BIN to the table the gateway hands out. */
    public void addBin(String bin, String bankCode, String bank, String pointsType) {
        JsonObject b = new JsonObject();
        b.addProperty("id_bin", bines.size() + 1);
        b.addProperty("bin", bin);
        b.addProperty("bank_code", bankCode);
        b.addProperty("bank", bank);
        b.addProperty("brand", bin.startsWith("4") ? "VISA" : bin.startsWith("5") ? "MASTERCARD" : "OTRA");
        b.addProperty("points_type", pointsType);
        b.addProperty("is_bbva_wallet", false);
        bines.add(b);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        Received r = new Received();
        r.method = request.getMethod();
        r.path = request.getPath();
        r.body = request.getBody().readUtf8();
        received.add(r);
        HttpUrl url = request.getRequestUrl();
        List<String> seg = url.pathSegments();
        if (!auth.equals(request.getHeader("Authorization")) || seg.size() < 4 || !merchantId.equals(seg.get(1))) {
            return error(401, 1002, "The api key or merchant id are invalid");
        }
        JsonObject in = r.body.isEmpty() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
        // terminals/{ptid}/<call> or terminals_with_out_ptid/<call...>
        String call = "terminals".equals(seg.get(2)) ? seg.get(seg.size() - 1) : String.join("/", seg.subList(3, seg.size()));
        switch (r.method + " " + call) {
            case "GET rsa_key":
                return json(200, rsaKeys());
            case "POST merchant":
                return json(200, merchant(in));
            case "POST keys":
                return json(200, terminalKeys(seg.get(3), in));
            case "POST charges":
                return charge(seg.get(3), in);
            case "GET charges":
                return json(200, gson.toJsonTree(charges));
            case "POST reverses":
                reverses.add(in);
                for (Charge c : charges) {
                    if (c.order != null && c.order.equals(str(in, "order_id"))) c.status = "reversed";
                }
                return new MockResponse().setResponseCode(204);
            case "POST terminal_capacity":
                return record(capacities, str(in, "transactionId"), in, "tc");
            case "POST send_voucher":
                return record(vouchers, str(in, "transaction_id"), in, null);
            case "GET firmware/D180":
                return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(firmware));
            case "GET bines":
                return json(200, bines);
            default:
                if (call.matches("charges/[^/]+/refund") && "POST".equals(r.method)) {
                    return refund(seg.get(4));
                }
                return error(404, 1005, "The requested resource doesn't exist");
        }
    }

    private MockResponse charge(String ptId, JsonObject in) {
        JsonObject card = in.has("encrypted_card") ? in.getAsJsonObject("encrypted_card") : new JsonObject();
        Charge c = new Charge();
        c.order = str(in, "order_id");
        c.amount = in.has("amount") ? in.get("amount").getAsBigDecimal() : null;
        c.description = str(in, "description");
        c.readMode = str(card, "read_mode");
        c.signature = str(card, "hex_sign");
        c.points = in.has("use_card_points") && in.get("use_card_points").getAsBoolean();
        c.card.number = mask(pan(card));
        c.terminal = ptId;
        if (c.amount == null || c.card.number == null) {
            return error(400, 1001, "amount and encrypted_card are required");
        }
        if (decline.test(c)) {
            JsonObject gateway = new JsonObject();
            gateway.addProperty("code", "05");
            JsonObject transaction = new JsonObject();
            transaction.add("gateway_response", gateway);
            transaction.addProperty("gateway_code", "05");
            JsonObject body = errorBody(402, DECLINED, "The card was declined");
            body.add("transaction", transaction);
            return json(402, body);
        }
        sequence++;
        c.id = String.format("tr%08d", sequence);
        c.authorization = String.format("%06d", sequence);
        c.status = "completed";
        c.gatewayCardPresent = processor;
        charges.add(c);
        JsonObject out = gson.toJsonTree(c).getAsJsonObject();
        JsonObject emv = card.has("emv_tags") ? card.getAsJsonObject("emv_tags") : null;
        if (emv != null && emv.has("cryptogram")) {
            // Issuer authentication data: 8 bytes answering the card's cryptogram, then ARC "00"
            JsonObject data = new JsonObject();
            data.addProperty("issuerAuthData", hex(sha256(emv.get("cryptogram").getAsString())).substring(0, 16) + "3030");
            data.addProperty("issuerScript71", issuerScript71);
            data.addProperty("issuerScript72", issuerScript72);
            data.addProperty("requiresNewKey", requiresNewKey);
            out.add("emv_terminal_data", data);
        }
        return json(200, out);
    }

    private MockResponse refund(String id) {
        Charge c = find(id);
        if (c == null) {
            return error(404, 1005, "The transaction doesn't exist");
        }
        c.status = "refunded";
        return json(200, gson.toJsonTree(c));
    }

    /** Terminal capacity and vouchers: recorded for a known transaction, 404 otherwise. */
    private MockResponse record(List<JsonObject> list, String transactionId, JsonObject in, String tcKey) {
        Charge c = transactionId == null ? null : find(transactionId);
        if (c == null) {
            return error(404, 1005, "The transaction doesn't exist");
        }
        if (tcKey != null) c.tc = str(in, tcKey);
        list.add(in);
        return new MockResponse().setResponseCode(200);
    }

    private JsonObject merchant(JsonObject in) {
        JsonObject slotJson = new JsonObject();
        slotJson.addProperty("slot_key", String.valueOf(slot));
        slotJson.addProperty("processor", processor);
        slotJson.addProperty("key_name", keyName);
        JsonObject out = new JsonObject();
        out.addProperty("merchant_name", merchantName);
        out.add("slot_key", slotJson);
        out.addProperty("update_version", firmwareVersion != null && !firmwareVersion.equals(str(in, "version")));
        out.addProperty("update_bines", !in.has("count_bines") || in.get("count_bines").getAsInt() != bines.size());
        return out;
    }

    /** The merchant's RSA public key (modulus in hex, exponent 010001) for its slot. */
    private JsonArray rsaKeys() {
        try {
            if (rsaKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsaKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] modulus = rsaKey.getModulus().toByteArray();
        String hex = hex(modulus);
        JsonObject key = new JsonObject();
        key.addProperty("key_name", keyName);
        key.addProperty("rsa", modulus[0] == 0 ? hex.substring(2) : hex);
        key.addProperty("slot_key", slot);
        JsonArray keys = new JsonArray();
        keys.add(key);
        return keys;
    }

    /**
     * New working key for the terminal: 16-byte key, KSN (10 bytes), its check value (3DES of
     * zeros, 3 bytes) and the CRC32 of the text new_key + ksn + check_value + "00" that the SDK
     * sends to the PIN pad before it.
     */
    private JsonObject terminalKeys(String ptId, JsonObject in) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        String newKey = hex(key);
        String ksn = String.format("FFFF%08X%08X", ptId.hashCode(), terminalKeys.size() + 1);
        byte[] k24 = new byte[24];
        System.arraycopy(key, 0, k24, 0, 16);
        System.arraycopy(key, 0, k24, 16, 8);
        String checkValue;
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            checkValue = hex(des.doFinal(new byte[8])).substring(0, 6);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CRC32 crc = new CRC32();
        crc.update((newKey + ksn + checkValue + "00").getBytes(StandardCharsets.US_ASCII));
        JsonObject out = new JsonObject();
        out.addProperty("new_key", newKey);
        out.addProperty("ksn", ksn);
        out.addProperty("crc32", String.format("%08X", crc.getValue()));
        out.addProperty("original_check_value", checkValue);
        out.addProperty("check_value", checkValue);
        JsonObject entry = in.deepCopy();
        entry.add("answer", out);
        terminalKeys.add(entry);
        return out;
    }

    /** PAN from the card's track 2 (PAN=YYMMSSS... or PAN D YYMM...), else its BIN. */
    private static String pan(JsonObject card) {
        String track2 = str(card, "track2_op");
        if (track2 != null && !track2.isEmpty()) return track2.split("[=D]")[0];
        return str(card, "bin");
    }

    /** First 6 and last 4 digits kept, as the SDK compares them on a refund. */
    private static String mask(String pan) {
        if (pan == null || pan.length() <= 10) return pan;
        return pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject errorBody(int status, int code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("category", status == 402 ? "gateway" : "request");
        body.addProperty("error_code", code);
        body.addProperty("description", description);
        body.addProperty("http_code", status);
        return body;
    }

    private MockResponse error(int status, int code, String description) {
        return json(status, errorBody(status, code, description));
    }

    private MockResponse json(int status, JsonElement body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
