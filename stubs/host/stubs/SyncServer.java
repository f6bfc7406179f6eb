/*
 * Stand-in for the company's sync server, which is not available. It speaks the app's protocol
 * on 127.0.0.1 only and does the work from the data it holds: master data, settings (remote_param)
 * and talonario counters (gva43) seeded from stubs/server-seed.sql into an in-memory H2 database;
 * device registrations; and an inbox of the documents the devices upload (rx_* tables) and of
 * their error logs (rx_errors).
 *
 *   mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SyncServer \
 *       -Dexec.arguments=--port,5000,--udp,29999,--seed,stubs/server-seed.sql,--lease-days,30
 * (exec.arguments, comma-separated: in the same run as test-compile, -Dexec.args would also reach
 * the pom's "sh android-res.sh" exec step.)
 *
 * Tests in the same JVM: SyncServer.start(port, udpPort, seedFile) (0 = any free port, udpPort < 0 =
 * no UDP), port(), secretFor(androidId), db() / query(sql, args...), stop().
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsadex.lib.Tea;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers the app's line-based TCP protocol on loopback from a private in-memory H2 database
 * seeded from a SQL file. Each connection reads JSON command lines and replies with
 * length-prefixed gzip frames. A device must pass a control block, checked with the secret issued
 * at REG_APP_P1, before table downloads, and uploads need an active, unexpired lease. Uploaded
 * documents land in rx_ tables keyed by device, new clients merge into gva14, and talonario
 * counters only move forward. An optional UDP socket answers FIND_SERVER.
 */
public final class SyncServer {

    /** SYNC_ENDPOINT / SQL_JSON_TEMP path -> table (the app's local table name). */
    private static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();
    static {
        String[] e = {"/vendedores", "gva23", "/clientes", "gva14", "/cuenta_corriente", "ctacte",
                "/articulos", "sta11", "/articulos_kit", "sta03", "/precios", "gva17",
                "/listas_precios", "gva10", "/condicion_ventas", "gva01", "/renglon_condicion_venta", "gva01_det",
                "/familia_grupos", "sta29", "/transportes", "gva24", "/depositos", "sta22",
                "/perfil_ventas", "gva51", "/talonarios", "gva43", "/provincias", "gva18",
                "/zonas", "gva05", "/saldos_stock", "sta19"};
        for (int i = 0; i < e.length; i += 2) ENDPOINTS.put(e[i], e[i + 1]);
    }

    /** Uploaded table -> its key within one device (the inbox table is rx_<table>). */
    private static final Map<String, String[]> UPLOAD_KEYS = new LinkedHashMap<>();
    static {
        UPLOAD_KEYS.put("gva14", new String[]{"cod_client"});
        UPLOAD_KEYS.put("gva21", new String[]{"nro_pedido"});
        UPLOAD_KEYS.put("gva03", new String[]{"nro_pedido", "n_renglon"});
        UPLOAD_KEYS.put("gva45", new String[]{"n_comp", "n_renglon"});
        UPLOAD_KEYS.put("gva21_da", new String[]{"nro_pedido"});
        UPLOAD_KEYS.put("recibo_enc", new String[]{"uuid"});
        UPLOAD_KEYS.put("recibo_det", new String[]{"uuid", "renglon"});
        UPLOAD_KEYS.put("seguimiento", new String[]{"cod_seguimiento"});
        UPLOAD_KEYS.put("seguimiento_cliente", new String[]{"cod_seguimiento", "cod_client"});
    }

    private static final String CONTROL_ERROR = "REG_APP_CONTROL_ERROR";
    private static final byte[] TEA_KEY = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_SALT = Base64.getDecoder().decode("1234");
    private static final DateTimeFormatter LEASE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
    private static final String SECRET_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int READ_TIMEOUT_MS = 120_000;
    private static final int MAX_LINE = 64 * 1024;
    private static final int MAX_FRAME = 32 * 1024 * 1024;
    private static final int ROWS_PER_PAGE = 500;
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final JdbcDataSource admin = new JdbcDataSource();
    private final JdbcDataSource reader = new JdbcDataSource();
    private final Connection keepOpen;
    private final int leaseDays;
    private final SecureRandom random = new SecureRandom();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket tcp;
    private DatagramSocket udp;

    private SyncServer(String seedFile, int leaseDays) throws IOException, SQLException {
        this.leaseDays = leaseDays;
        String url = "jdbc:h2:mem:syncserver" + INSTANCES.incrementAndGet() + "_" + Long.toHexString(random.nextLong());
        admin.setURL(url + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        admin.setUser("sa");
        admin.setPassword("");
        keepOpen = admin.getConnection();
        List<String> lines = Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8);
        try (Statement st = keepOpen.createStatement()) {
            for (int i = 0; i < lines.size(); i++) {
                String sql = lines.get(i).trim();
                if (sql.isEmpty() || sql.startsWith("--")) continue;
                if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new SQLException(seedFile + ":" + (i + 1) + ": " + e.getMessage(), e);
                }
            }
            st.execute("CREATE TABLE devices (android_id varchar PRIMARY KEY, device_name varchar DEFAULT '', secret varchar NOT NULL,"
                    + " status varchar NOT NULL, lease_until timestamp, created timestamp, last_seen timestamp)");
            st.execute("CREATE TABLE rx_errors (id bigint AUTO_INCREMENT PRIMARY KEY, device_id varchar, texto varchar, received_at timestamp)");
            for (Map.Entry<String, String[]> u : UPLOAD_KEYS.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE rx_" + u.getKey() + " (device_id varchar NOT NULL, received_at timestamp");
                for (String k : u.getValue()) ddl.append(", \"").append(k).append("\" varchar");
                st.execute(ddl.append(")").toString());
            }
            // SQL_QUERY runs as a user that may only read the master data.
            String readerPassword = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            try (PreparedStatement ps = keepOpen.prepareStatement("CREATE USER reader PASSWORD ?")) {
                ps.setString(1, readerPassword);
                ps.execute();
            }
            st.execute("GRANT SELECT ON " + String.join(", ", ENDPOINTS.values()) + " TO reader");
            reader.setURL(url);
            reader.setUser("reader");
            reader.setPassword(readerPassword);
        }
    }

    public static SyncServer start(int port, int udpPort, String seedFile) throws IOException, SQLException {
        return start(port, udpPort, seedFile, 30);
    }

    /** Seeds a fresh in-memory database and listens on 127.0.0.1; returns once listening. */
    public static SyncServer start(int port, int udpPort, String seedFile, int leaseDays) throws IOException, SQLException {
        skipPrngFix();
        SyncServer s = new SyncServer(seedFile, leaseDays);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.tcp = new ServerSocket(port, 50, loopback);
        if (udpPort >= 0) {
            s.udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
            daemon("sync-udp", s::udpLoop);
        }
        daemon("sync-accept", s::acceptLoop);
        log("listening on 127.0.0.1:" + s.port() + (s.udp != null ? ", UDP FIND_SERVER on 127.0.0.1:" + s.udp.getLocalPort() : ""));
        return s;
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp == null ? -1 : udp.getLocalPort();
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        if (udp != null) udp.close();
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        try (Statement st = keepOpen.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    /** The pairing secret issued by the last REG_APP_P1 of that device, or null. */
    public String secretFor(String androidId) {
        List<Map<String, String>> r = query("select secret from devices where android_id = ?", androidId);
        return r.isEmpty() ? null : r.get(0).get("secret");
    }

    /** A new connection (admin) to the server's database; the caller closes it. */
    public Connection db() throws SQLException {
        return admin.getConnection();
    }

    /** Runs a query with parameters; each row maps lower-case column labels to getString values. */
    public List<Map<String, String>> query(String sql, Object... args) {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            List<Map<String, String>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                daemon("sync-conn", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        sockets.add(s);
        try (Socket sock = s) {
            sock.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            String validated = null; // device that passed DATOS_SERVIDOR_JSON on this connection
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                JsonObject env = JsonParser.parseString(line).getAsJsonObject();
                String cmd = str(env, "comando");
                String datos = str(env, "datos");
                String device = str(env, "device_id");
                log(cmd + (device.isEmpty() ? "" : " device=" + device) + (datos.startsWith("/") ? " " + datos : ""));
                switch (cmd) {
                    case "PRUEBA_SERVIDOR":
                        send(out, "PRUEBA_SERVIDOR_OK");
                        break;
                    case "REG_APP_P1":
                        issueSecret(device.isEmpty() ? datos : device);
                        break;
                    case "REG_APP_P2": {
                        byte[] ctrl = readFrame(in);
                        if (ctrl == null) return;
                        send(out, control(device.isEmpty() ? datos : device, ctrl));
                        break;
                    }
                    case "DATOS_SERVIDOR_JSON": {
                        byte[] ctrl = readFrame(in); // EOF here: the device has no valid local record
                        if (ctrl == null) return;
                        String reply = control(device, ctrl);
                        send(out, reply);
                        if (!reply.equals(CONTROL_ERROR)) {
                            validated = device;
                            send(out, remoteParam());
                        }
                        break;
                    }
                    case "SYNC_ENDPOINT":
                    case "SQL_JSON_TEMP":
                        if (!device.equals(validated)) return;
                        sendTable(out, datos, cmd.equals("SQL_JSON_TEMP"));
                        break;
                    case "SQL_QUERY":
                        if (!sqlQuery(in, out)) return;
                        break;
                    case "GRABAR_PEDIDO":
                        if (!receive(in, out, device, "PEDIDO", "gva14", "gva21", "gva03", "gva45", "gva21_da")) return;
                        break;
                    case "GRABAR_RECIBO":
                        if (!receive(in, out, device, "RECIBO", "recibo_enc", "recibo_det")) return;
                        break;
                    case "GRABAR_CRM":
                        if (!receive(in, out, device, "CRM", "seguimiento", "seguimiento_cliente")) return;
                        break;
                    case "ERROR_SYNC": {
                        send(out, "DATOS_ERROR_SYNC");
                        byte[] errlog = readFrame(in);
                        if (errlog == null) return;
                        update("insert into rx_errors (device_id, texto, received_at) values (?, ?, ?)",
                                device, teaText(errlog, StandardCharsets.ISO_8859_1), now());
                        break;
                    }
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            log("connection closed: " + e);
        } finally {
            sockets.remove(s);
        }
    }

    // ---------------------------------------------------------------- registration

    private void issueSecret(String device) {
        if (device.isEmpty()) return;
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 8; i++) secret.append(SECRET_CHARS.charAt(random.nextInt(SECRET_CHARS.length())));
        update("merge into devices (android_id, secret, status, lease_until, created) key (android_id) values (?, ?, 'pending', null, ?)",
                device, secret.toString(), now());
        System.out.println("REG_APP_P1: device " + device + " asks to register; its key is " + secret);
    }

    /** Checks a control block (REG_APP_P2 / DATOS_SERVIDOR_JSON); the reply is the new encrypted record or REG_APP_CONTROL_ERROR. */
    private String control(String device, byte[] block) {
        String secret = secretFor(device);
        if (secret == null) return CONTROL_ERROR;
        try {
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(secret, AES_SALT);
            String plain = AesCbcWithIntegrity.decryptString(
                    new AesCbcWithIntegrity.CipherTextIvMac(new String(block, StandardCharsets.US_ASCII).trim()), keys);
            JsonObject c = JsonParser.parseString(plain).getAsJsonObject();
            String uuid = str(c, "UUID");
            if (uuid.isEmpty() || !device.equals(str(c, "FingerPrint"))) return CONTROL_ERROR;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = hex(mac.doFinal((device + ":" + uuid).getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    str(c, "HMAC256").toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
                return CONTROL_ERROR;
            }
            String name = str(c, "device_name");
            if (name.length() > 64) name = name.substring(0, 64); // the record must fit in 245 bytes
            LocalDateTime until = LocalDateTime.now().plusDays(leaseDays).withNano(0);
            update("update devices set device_name = ?, status = 'active', lease_until = ?, last_seen = ? where android_id = ?",
                    name, Timestamp.valueOf(until), now(), device);
            JsonObject record = new JsonObject();
            record.addProperty("device_name", name);
            record.addProperty("secretkey", secret);
            record.addProperty("date", until.format(LEASE_FORMAT));
            return AesCbcWithIntegrity.encrypt(record.toString().getBytes(StandardCharsets.UTF_8), keys).toString();
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            log("control block rejected for " + device + ": " + e);
            return CONTROL_ERROR;
        }
    }

    private boolean leaseValid(String device) {
        return !query("select 1 from devices where android_id = ? and status = 'active' and lease_until > ?", device, now()).isEmpty();
    }

    // ---------------------------------------------------------------- downloads

    private String remoteParam() throws SQLException {
        JsonObject rp = new JsonObject();
        rp.addProperty("comando", "DATOS_SERVIDOR_JSON_OK");
        try (Connection c = db(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("select * from remote_param")) {
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        addValue(rp, md.getColumnLabel(i), rs, i, md.getColumnType(i));
                    }
                }
            }
            rp.addProperty("cotizacion", 0); // licence option "cotizacion": not enabled on this server
            String clave = rp.has("clave_parametros") ? rp.get("clave_parametros").getAsString() : "";
            rp.addProperty("clave_parametros", clave.isEmpty() ? "" : hex(new Tea(TEA_KEY).encrypt(clave.getBytes(StandardCharsets.UTF_8))));
            JsonArray talonarios = new JsonArray();
            try (ResultSet rs = st.executeQuery("select comprob, talonario, proximo from gva43 order by talonario")) {
                while (rs.next()) {
                    JsonObject t = new JsonObject();
                    t.addProperty("comprob", rs.getString(1));
                    t.addProperty("talonario", rs.getInt(2));
                    t.addProperty("proximo", rs.getInt(3));
                    talonarios.add(t);
                }
            }
            rp.add("talonarios", talonarios);
        }
        return rp.toString();
    }

    /** SYNC_ENDPOINT: header, pages, SQL_JSON_END. SQL_JSON_TEMP: SQL_JSON_TEMP_OK, header, NDJSON. */
    private void sendTable(DataOutputStream out, String endpoint, boolean temp) throws IOException, SQLException {
        String table = ENDPOINTS.get(endpoint);
        if (table == null && temp) {
            send(out, "SQL_JSON_TEMP_ERROR");
            return;
        }
        JsonArray columns = new JsonArray();
        List<JsonObject> rows = new ArrayList<>();
        if (table != null) {
            try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    JsonObject col = new JsonObject();
                    col.addProperty("DisplayName", md.getColumnLabel(i));
                    col.addProperty("FieldNo", md.getColumnLabel(i));
                    col.addProperty("DataType", typeName(md.getColumnType(i)));
                    columns.add(col);
                }
                while (rs.next()) {
                    JsonObject row = new JsonObject();
                    for (int i = 1; i <= md.getColumnCount(); i++) addValue(row, md.getColumnLabel(i), rs, i, md.getColumnType(i));
                    rows.add(row);
                }
            }
        }
        JsonObject header = new JsonObject();
        header.addProperty("RecordCount", rows.size());
        if (!temp) header.addProperty("Rows4Page", ROWS_PER_PAGE);
        header.add("Columns", columns);
        if (temp) {
            send(out, "SQL_JSON_TEMP_OK");
            send(out, header.toString());
            StringBuilder ndjson = new StringBuilder();
            for (JsonObject r : rows) ndjson.append(r).append('\n');
            send(out, ndjson.toString());
            return;
        }
        send(out, header.toString());
        for (int p = 0; p < rows.size(); p += ROWS_PER_PAGE) {
            JsonArray page = new JsonArray();
            for (JsonObject r : rows.subList(p, Math.min(rows.size(), p + ROWS_PER_PAGE))) page.add(r);
            JsonObject msg = new JsonObject();
            msg.add("rows", page);
            send(out, msg.toString());
        }
        send(out, "SQL_JSON_END");
    }

    /** SQL_QUERY: a Tea-encrypted SELECT, run read-only, answered in table_data XML. */
    private boolean sqlQuery(InputStream in, DataOutputStream out) throws IOException {
        send(out, "GET_SQL_QUERY");
        byte[] frame = readFrame(in);
        if (frame == null) return false;
        String sql = teaText(frame, StandardCharsets.UTF_8).trim();
        if (!sql.regionMatches(true, 0, "select", 0, 6)) {
            send(out, "SQL_QUERY_ERROR");
            return true;
        }
        String xml;
        try (Connection c = reader.getConnection(); Statement st = c.createStatement()) {
            c.setReadOnly(true);
            st.setQueryTimeout(10);
            st.setMaxRows(10_000);
            try (ResultSet rs = st.executeQuery(sql)) {
                xml = tableData(rs);
            }
        } catch (SQLException e) {
            log("SQL_QUERY refused: " + e.getMessage());
            send(out, "SQL_QUERY_ERROR");
            return true;
        }
        send(out, "SQL_QUERY_OK");
        send(out, xml);
        return true;
    }

    private static String tableData(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        StringBuilder defcol = new StringBuilder("<defcol>");
        for (int i = 1; i <= n; i++) {
            defcol.append("<col><title>").append(xml(md.getColumnLabel(i))).append("</title><type>")
                    .append(typeName(md.getColumnType(i))).append("</type></col>");
        }
        defcol.append("</defcol>");
        StringBuilder data = new StringBuilder("<data_row>");
        int count = 0;
        while (rs.next()) {
            data.append("<row>");
            for (int i = 1; i <= n; i++) {
                String v = rs.getString(i);
                data.append("<col><value>").append(xml(v == null ? "" : v)).append("</value></col>");
            }
            data.append("</row>");
            count++;
        }
        data.append("</data_row>");
        return "<?xml version=\"1.0\"?><table_data><header><param><colcount>" + n + "</colcount><rowcount>" + count
                + "</rowcount></param></header>" + defcol + data + "</table_data>";
    }

    // ---------------------------------------------------------------- uploads

    /** GRABAR_x: DATOS_x, one Tea(table_data XML) frame per table, then x_OK once stored. */
    private boolean receive(InputStream in, DataOutputStream out, String device, String what, String... tables) throws Exception {
        if (!leaseValid(device)) {
            send(out, CONTROL_ERROR);
            return false;
        }
        send(out, "DATOS_" + what);
        List<List<String[]>> docs = new ArrayList<>();
        for (int i = 0; i < tables.length; i++) {
            byte[] frame = readFrame(in);
            if (frame == null) return false;
            docs.add(parseTableData(teaText(frame, StandardCharsets.UTF_8)));
        }
        try {
            store(device, tables, docs);
            send(out, what + "_OK");
        } catch (Exception e) {
            log(what + " not stored: " + e);
            send(out, what + "_ERROR");
        }
        return true;
    }

    /** Rows of one table_data document; element 0 holds the column titles. */
    private static List<String[]> parseTableData(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        List<String[]> doc = new ArrayList<>();
        NodeList titles = d.getElementsByTagName("title");
        String[] names = new String[titles.getLength()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.item(i).getTextContent().trim().toLowerCase(Locale.ROOT);
            if (!names[i].matches("[a-z_][a-z0-9_]{0,62}") || names[i].equals("device_id") || names[i].equals("received_at")) {
                throw new IllegalArgumentException("bad column name " + names[i]);
            }
        }
        doc.add(names);
        NodeList rows = d.getElementsByTagName("row");
        for (int r = 0; r < rows.getLength(); r++) {
            NodeList values = ((Element) rows.item(r)).getElementsByTagName("value");
            String[] row = new String[names.length];
            for (int i = 0; i < names.length; i++) row[i] = i < values.getLength() ? values.item(i).getTextContent() : "";
            doc.add(row);
        }
        return doc;
    }

    private synchronized void store(String device, String[] tables, List<List<String[]>> docs) throws SQLException {
        try (Connection c = db()) {
            c.setAutoCommit(false);
            try {
                for (int t = 0; t < tables.length; t++) {
                    List<String[]> doc = docs.get(t);
                    String[] cols = doc.get(0);
                    String[] keys = UPLOAD_KEYS.get(tables[t]);
                    Map<String, Integer> at = new HashMap<>();
                    for (int i = 0; i < cols.length; i++) at.put(cols[i], i);
                    for (String k : keys) {
                        if (doc.size() > 1 && !at.containsKey(k)) throw new IllegalArgumentException(tables[t] + " without " + k);
                    }
                    String rx = "rx_" + tables[t];
                    try (Statement st = c.createStatement()) {
                        for (String col : cols) st.execute("ALTER TABLE " + rx + " ADD COLUMN IF NOT EXISTS \"" + col + "\" varchar");
                    }
                    StringBuilder sql = new StringBuilder("MERGE INTO " + rx + " (device_id, received_at");
                    for (String col : cols) sql.append(", \"").append(col).append('"');
                    sql.append(") KEY (device_id");
                    for (String k : keys) sql.append(", \"").append(k).append('"');
                    sql.append(") VALUES (?, ?").append(", ?".repeat(cols.length)).append(')');
                    try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                        for (String[] row : doc.subList(1, doc.size())) {
                            ps.setString(1, device);
                            ps.setTimestamp(2, now());
                            for (int i = 0; i < cols.length; i++) ps.setString(i + 3, row[i]);
                            ps.executeUpdate();
                        }
                    }
                    for (String[] row : doc.subList(1, doc.size())) {
                        if (tables[t].equals("gva14")) {
                            addClient(c, cols, row);
                        } else if (tables[t].equals("gva21")) {
                            advance(c, value(row, at, "t_comp"), value(row, at, "talon_ped"), value(row, at, "n_comp"));
                        } else if (tables[t].equals("recibo_enc")) {
                            String tc = value(row, at, "t_comp");
                            advance(c, tc.isEmpty() ? "REC" : tc, value(row, at, "talonario"), value(row, at, "n_comp"));
                        }
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /** A new or modified client from a device becomes (or updates) a client of the master data. */
    private static void addClient(Connection c, String[] cols, String[] row) throws SQLException {
        Map<String, Integer> types = new LinkedHashMap<>();
        try (ResultSet rs = c.getMetaData().getColumns(null, null, "gva14", null)) {
            while (rs.next()) types.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < cols.length; i++) {
            Integer type = types.get(cols[i]);
            if (type == null || cols[i].equals("estado")) continue;
            names.add(cols[i]);
            values.add(isNumeric(type) ? number(row[i]) : row[i]);
        }
        if (!names.contains("cod_client")) return;
        names.add("estado");
        values.add("");
        String sql = "MERGE INTO gva14 (" + String.join(", ", names) + ") KEY (cod_client) VALUES (?" + ", ?".repeat(names.size() - 1) + ")";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        }
    }

    /** proximo = max(proximo, last 8 digits of n_comp + 1) for (comprob, talonario). */
    private static void advance(Connection c, String comprob, String talonario, String nComp) throws SQLException {
        if (nComp.length() < 8 || !nComp.substring(nComp.length() - 8).matches("[0-9]{8}") || talonario.isEmpty()) return;
        long next = Long.parseLong(nComp.substring(nComp.length() - 8)) + 1;
        try (PreparedStatement ps = c.prepareStatement(
                "update gva43 set proximo = greatest(proximo, ?) where comprob = ? and talonario = ?")) {
            ps.setLong(1, next);
            ps.setString(2, comprob);
            ps.setInt(3, number(talonario).intValue());
            ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- UDP

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!"FIND_SERVER".equals(str(JsonParser.parseString(msg).getAsJsonObject(), "comando"))) continue;
                JsonObject r = new JsonObject();
                r.addProperty("comando", "FIND_SERVER_OK");
                r.addProperty("ip", udp.getLocalAddress().getHostAddress());
                r.addProperty("port", String.valueOf(port()));
                byte[] reply = r.toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                log("FIND_SERVER from " + p.getSocketAddress());
            } catch (IOException e) {
                if (udp.isClosed()) return;
            } catch (RuntimeException ignored) {
                // not a JSON envelope
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** gz framing: int32 big-endian length, then the gzip of the UTF-8 text. */
    private static void send(DataOutputStream out, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        out.writeInt(b.size());
        b.writeTo(out);
        out.flush();
    }

    /** One CRLF-terminated line (CR dropped), or null at EOF. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (b.size() >= MAX_LINE) throw new IOException("line too long");
            b.write(ch);
        }
        if (ch == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** A client frame: the decimal length on its own line, then that many bytes; null at EOF. */
    private static byte[] readFrame(InputStream in) throws IOException {
        String len = readLine(in);
        if (len == null) return null;
        int n = Integer.parseInt(len.trim());
        if (n < 0 || n > MAX_FRAME) throw new IOException("bad frame length " + n);
        byte[] data = new byte[n];
        new DataInputStream(in).readFully(data);
        return data;
    }

    private static String teaText(byte[] data, Charset cs) {
        byte[] p = new Tea(TEA_KEY).decrypt(data);
        int n = p.length;
        while (n > 0 && p[n - 1] == 0) n--;
        return new String(p, 0, n, cs);
    }

    private void update(String sql, Object... args) {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addValue(JsonObject o, String name, ResultSet rs, int i, int type) throws SQLException {
        Object v = rs.getObject(i);
        if (v == null) {
            o.addProperty(name, "");
        } else if (v instanceof byte[]) {
            o.addProperty(name, Base64.getEncoder().encodeToString((byte[]) v));
        } else if (isNumeric(type)) {
            o.addProperty(name, (Number) v);
        } else {
            o.addProperty(name, v.toString());
        }
    }

    private static boolean isNumeric(int type) {
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    private static String typeName(int type) {
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return "integer";
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return "double";
            case Types.BLOB: case Types.BINARY: case Types.VARBINARY: return "blob";
            default: return "varchar";
        }
    }

    private static Double number(String s) {
        try {
            return s.trim().isEmpty() ? 0d : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    private static String value(String[] row, Map<String, Integer> at, String col) {
        Integer i = at.get(col);
        return i == null || row[i] == null ? "" : row[i].trim();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Timestamp now() {
        return Timestamp.valueOf(LocalDateTime.now());
    }

    private static void log(String msg) {
        System.out.println("[SyncServer] " + msg);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * AesCbcWithIntegrity runs its PRNG fix (which reads android.os.Build) once before first use;
     * that fix only matters on Android 4.1-4.3 and cannot run on a plain JVM, so mark it done.
     */
    private static void skipPrngFix() {
        try {
            Field f = AesCbcWithIntegrity.class.getDeclaredField("prngFixed");
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 5000;
        int udpPort = 29999;
        String seed = "stubs/server-seed.sql";
        int leaseDays = 30;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--udp": udpPort = Integer.parseInt(args[i + 1]); break;
                case "--seed": seed = args[i + 1]; break;
                case "--lease-days": leaseDays = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SyncServer s = start(port, udpPort, seed, leaseDays);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
