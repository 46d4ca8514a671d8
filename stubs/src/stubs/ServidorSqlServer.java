/*
 * Stand-in for the store's SQL Server: a TDS 7.1 listener on 127.0.0.1 that jTDS 1.3.1 connects to.
 * It checks the login against its user, password and database (error 18456 if wrong), answers the
 * SELECT @@MAX_PRECISION batch jTDS sends after login, answers sp_prepare with a bare DONE (jTDS then sends the
 * SQL text as a batch) and answers EXEC SPS_VALIDA_TIQUET 'ticket','rt' with the columns SERIE, SALA, TOTALNETO,
 * NOMBREVENDEDOR, CODVENDEDOR of the matching row of stubs/tickets.csv (none for an unknown ticket).
 * Anything else gets an error reply.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts loopback connections, each served on its own daemon thread, and loads the ticket rows
 * from the CSV once, when the server is built. Each connection checks the first message as a
 * login, then answers every later message with one reply until the client closes.
 */
public class ServidorSqlServer {
    private static final byte[] COLACION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final String[] COLUMNAS = {"SERIE", "SALA", "TOTALNETO", "NOMBREVENDEDOR", "CODVENDEDOR"};
    private static final Pattern VALIDA_TIQUET = Pattern.compile(
            "\\s*EXEC\\s+SPS_VALIDA_TIQUET\\s+'((?:[^']|'')*)'\\s*,\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    private final ServerSocket servidor;
    private final String usuario, contrasena, base;
    private final List<Map<String, String>> tickets = new ArrayList<>();

    private ServidorSqlServer(ServerSocket servidor, String usuario, String contrasena, String base) throws IOException {
        this.servidor = servidor;
        this.usuario = usuario;
        this.contrasena = contrasena;
        this.base = base;
        List<String> lineas = Files.readAllLines(Paths.get("stubs", "tickets.csv"), StandardCharsets.UTF_8);
        String[] cabecera = lineas.get(0).split(",");
        for (String linea : lineas.subList(1, lineas.size())) {
            if (linea.trim().isEmpty()) continue;
            String[] valores = linea.split(",", -1);
            Map<String, String> fila = new HashMap<>();
            for (int i = 0; i < cabecera.length; i++) fila.put(cabecera[i].trim(), valores[i].trim());
            tickets.add(fila);
        }
    }

    public static ServidorSqlServer iniciar(int port, String usuario, String contrasena, String base) {
        try {
            ServidorSqlServer s = new ServidorSqlServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), usuario, contrasena, base);
            Thread aceptar = new Thread(() -> {
                try {
                    while (true) {
                        Socket cliente = s.servidor.accept();
                        Thread t = new Thread(() -> s.atender(cliente), "ServidorSqlServer-cliente");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // socket cerrado por detener()
                }
            }, "ServidorSqlServer");
            aceptar.setDaemon(true);
            aceptar.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int puerto() {
        return servidor.getLocalPort();
    }

    public void detener() {
        try {
            servidor.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        ServidorSqlServer s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 14330, args.length > 1 ? args[1] : "sa",
                args.length > 2 ? args[2] : "sa", args.length > 3 ? args[3] : "tiendas");
        System.out.println("ServidorSqlServer en 127.0.0.1:" + s.puerto());
        Thread.currentThread().join();
    }

    private void atender(Socket cliente) {
        try (Socket c = cliente) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            ByteBuffer login = cuerpo(leer(in));
            String u = campo(login, 40), b = campo(login, 68);
            byte[] clave = new byte[(login.getShort(46) & 0xFFFF) * 2];
            for (int i = 0; i < clave.length; i++) {
                int x = (login.get((login.getShort(44) & 0xFFFF) + i) ^ 0xA5) & 0xFF;
                clave[i] = (byte) ((x << 4) | (x >> 4));
            }
            Respuesta r = new Respuesta();
            if (!u.equalsIgnoreCase(usuario) || !b.equalsIgnoreCase(base)
                    || !new String(clave, StandardCharsets.UTF_16LE).equals(contrasena)) {
                error(r, 18456, 1, 14, "Login failed for user '" + u + "'.");
                enviar(out, r);
                return;
            }
            Respuesta env = new Respuesta().b(1).bvar(base).bvar(base);
            r.b(0xE3).s(env.size()).bytes(env.toByteArray());
            r.b(0xE3).s(8).b(7).b(5).bytes(COLACION).b(0);
            // The login acknowledgement carries a fixed program name and fixed version bytes,
            // whereas a real SQL Server reports its own build.
            Respuesta ack = new Respuesta().b(1).b(0x71).b(0).b(0).b(1).bvar("Microsoft SQL Server").b(10).b(50).b(6).b(0x40);
            r.b(0xAD).s(ack.size()).bytes(ack.toByteArray());
            enviar(out, r.done(0, 0));
            while (true) {
                byte[] mensaje = leer(in);
                ByteBuffer p = cuerpo(mensaje);
                r = new Respuesta();
                if (mensaje[0] == 0x03) {
                    int largo = p.getShort() & 0xFFFF;
                    boolean prepare = largo == 0xFFFF ? p.getShort() == 11 : texto(p, largo).equalsIgnoreCase("sp_prepare");
                    if (prepare) r.done(0, 0);
                    else error(r, 2812, 62, 16, "El servidor de prueba solo atiende sp_prepare como RPC.");
                } else if (mensaje[0] == 0x01) {
                    String sql = texto(p, p.remaining() / 2);
                    Matcher m = VALIDA_TIQUET.matcher(sql);
                    if (sql.trim().toUpperCase().startsWith("SELECT @@MAX_PRECISION")) {
                        r.b(0x81).s(1).s(0).s(1).b(0x30).b(0);
                        r.b(0xD1).b(38).done(0x10, 1);
                    } else if (m.matches()) {
                        consultar(r, m.group(1).replace("''", "'"), m.group(2).replace("''", "'"));
                    } else {
                        error(r, 2812, 62, 16, "El servidor de prueba no atiende: " + sql);
                    }
                } else {
                    error(r, 50000, 1, 16, "Tipo de paquete TDS no atendido: " + mensaje[0]);
                }
                enviar(out, r);
            }
        } catch (IOException e) {
            // el cliente cerro la conexion
        }
    }

    private void consultar(Respuesta r, String ticket, String rt) {
        r.b(0x81).s(COLUMNAS.length);
        for (String col : COLUMNAS) r.s(0).s(1).b(0xE7).s(8000).bytes(COLACION).bvar(col);
        int filas = 0;
        for (Map<String, String> fila : tickets) {
            if (!fila.get("TICKET").equals(ticket.trim()) || !fila.get("RT").equals(rt.trim())) continue;
            r.b(0xD1);
            for (String col : COLUMNAS) {
                byte[] v = fila.get(col).getBytes(StandardCharsets.UTF_16LE);
                r.s(v.length).bytes(v);
            }
            filas++;
        }
        r.done(0x10, filas);
    }

    private static void error(Respuesta r, int numero, int estado, int clase, String mensaje) {
        Respuesta e = new Respuesta().i(numero).b(estado).b(clase).s(mensaje.length()).txt(mensaje).bvar("ServidorSqlServer").bvar("").s(1);
        r.b(0xAA).s(e.size()).bytes(e.toByteArray()).done(0x02, 0);
    }

    /** Reads one TDS message (all its packets): the packet type, then the payload. */
    private static byte[] leer(DataInputStream in) throws IOException {
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        byte[] cab = new byte[8];
        do {
            in.readFully(cab);
            if (datos.size() == 0) datos.write(cab[0]);
            byte[] cuerpo = new byte[((cab[2] & 0xFF) << 8 | (cab[3] & 0xFF)) - 8];
            in.readFully(cuerpo);
            datos.write(cuerpo);
        } while ((cab[1] & 1) == 0);
        return datos.toByteArray();
    }

    private static ByteBuffer cuerpo(byte[] mensaje) {
        return ByteBuffer.wrap(mensaje, 1, mensaje.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** LOGIN7 text field: offset and length in characters at pos and pos + 2. */
    private static String campo(ByteBuffer login, int pos) {
        return texto(login.position(login.getShort(pos) & 0xFFFF), login.getShort(pos + 2) & 0xFFFF);
    }

    private static String texto(ByteBuffer p, int caracteres) {
        byte[] b = new byte[caracteres * 2];
        p.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static void enviar(OutputStream out, Respuesta r) throws IOException {
        int largo = r.size() + 8;
        // Every reply goes out as a single packet marked end of message, however long it is; a
        // real SQL Server splits replies into packets of the negotiated packet size.
        out.write(new byte[]{4, 1, (byte) (largo >> 8), (byte) largo, 0, 0, 1, 0});
        r.writeTo(out);
        out.flush();
    }

    private static class Respuesta extends ByteArrayOutputStream {
        Respuesta b(int v) { write(v); return this; }
        Respuesta s(int v) { return b(v).b(v >> 8); }
        Respuesta i(int v) { return s(v).s(v >> 16); }
        Respuesta bytes(byte[] v) { write(v, 0, v.length); return this; }
        Respuesta txt(String v) { return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }
        Respuesta bvar(String v) { return b(v.length()).txt(v); }
        Respuesta done(int estado, int cuenta) { return b(0xFD).s(estado).s(0).i(cuenta); }
    }
}
