/*
 * Stand-in for the HTTP survey service that the kiosk app talks to, written from the app's callers.
 * It listens on 127.0.0.1 (port 8765 from main) and answers /api/<NAME>.php?...&token=... with the app's JSON
 * envelope {"meta":{"code",...},"response":{...}}: users and sessions (login, sign-up, validation and password
 * reset, whose links it "mails" by writing them to its log), token refresh (codes 100/101), the home timeline,
 * the place catalogue sync, surveys (read, exit password, ticket checks, saving answers), reports, the
 * promotion game and its coupons. It also serves the files in stubs/files/ that its data names: the pictures
 * under /img/ (with imageSrc's stock/ and size suffixes) and the survey video; and, for the fixed hosts that the
 * code names (media.example, www.imagenes.example), the same files on port 80 and over HTTPS on port 443 with
 * stubs/certificado.p12 (/videos/<videoest>, /recursos/<archivofoto>).
 * Its data starts from stubs/datos.json (or -Dstubs.datos=...) on each start, lives in memory and changes with
 * the calls; every reply is computed from that data and from what the call sends.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicioEncuestas {
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
            "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private final JSONObject datos;
    private final Path archivos;
    private final HttpServer servidor;
    private final List<HttpServer> medios = new ArrayList<>();
    private final ExecutorService hilos = Executors.newFixedThreadPool(4);
    private final List<String> enlaces = new ArrayList<>();
    private final SecureRandom azar = new SecureRandom();
    private final Set<String> averiados = new HashSet<>();

    private ServicioEncuestas(int port) throws IOException, JSONException {
        Path semilla = Paths.get(System.getProperty("stubs.datos", "stubs/datos.json"));
        datos = new JSONObject(new String(Files.readAllBytes(semilla), StandardCharsets.UTF_8));
        archivos = semilla.toAbsolutePath().getParent().resolve("files");
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        servidor.createContext("/", this::atender);
        servidor.setExecutor(hilos);
    }

    /** Loads fresh seed data and starts listening on 127.0.0.1:port. */
    public static ServicioEncuestas iniciar(int port) {
        try {
            ServicioEncuestas s = new ServicioEncuestas(port);
            s.servidor.start();
            try {
                // the fixed hosts that the code names (mapped to 127.0.0.1 by the tests' jdk.net.hosts.file): files only
                SSLContext ssl = s.certificado();
                s.medios.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
                HttpsServer seguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                seguro.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.medios.add(seguro);
            } catch (IOException | GeneralSecurityException e) {
                System.out.println("[ServicioEncuestas] sin puertos 80 y 443 para media.example y www.imagenes.example: " + e);
            }
            for (HttpServer m : s.medios) {
                m.createContext("/", s::medio);
                m.setExecutor(s.hilos);
                m.start();
            }
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/datos.json no es JSON válido", e);
        }
    }

    /** The one certificate for both hosts (stubs/certificado.p12), which the tests trust through surefire's argLine. */
    private SSLContext certificado() throws IOException, GeneralSecurityException {
        char[] clave = "servicio".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(archivos.resolveSibling("certificado.p12").toFile(), clave), clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public void detener() {
        servidor.stop(0);
        for (HttpServer m : medios) m.stop(0);
        hilos.shutdownNow();
    }

    /** The links the real service would have mailed, oldest first: soyvic://app?token=...&modo=... */
    public synchronized List<String> log() {
        return new ArrayList<>(enlaces);
    }

    /** Every session token expires now (the next call answers 100; the refresh token still works). */
    public synchronized void expirarTokens() {
        try {
            for (JSONObject u : objetos(datos.getJSONArray("usuarios"))) {
                if (u.has("token")) u.put("tokenExpira", ahora() - 1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every session and refresh token is forgotten (calls and refreshes answer 101). */
    public synchronized void cerrarSesiones() {
        try {
            for (JSONObject u : objetos(datos.getJSONArray("usuarios"))) {
                u.remove("token");
                u.remove("refreshToken");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on the named API (e.g. "homeAndroid2") answers a signed-in call with meta code 500. */
    public synchronized void averiar(String nombre) {
        averiados.add(nombre);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        iniciar(port);
        System.out.println("Servicio de encuestas en http://127.0.0.1:" + port + "/api/ (Ctrl+C para terminar)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            if (ruta.startsWith("/api/") && ruta.endsWith(".php")) {
                String nombre = ruta.substring(5, ruta.length() - 4);
                Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
                String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject r = api(nombre, ex.getRequestMethod(), q, cuerpo);
                enviar(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
                        (r == null ? error("404", "No existe " + nombre) : r).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                archivo(ex, ruta.substring(1));
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            enviar(ex, 500, "application/json; charset=utf-8", ("{\"meta\":{\"code\":\"500\"},\"response\":{}}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void medio(HttpExchange ex) throws IOException {
        try {
            archivo(ex, ex.getRequestURI().getPath().substring(1));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    private static Map<String, String> parametros(String crudo) {
        Map<String, String> m = new LinkedHashMap<>();
        if (crudo == null) return m;
        for (String par : crudo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            m.put(decodificar(i < 0 ? par : par.substring(0, i)), decodificar(i < 0 ? "" : par.substring(i + 1)));
        }
        return m;
    }

    private static String decodificar(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private synchronized JSONObject api(String nombre, String metodo, Map<String, String> q, String cuerpo) throws JSONException {
        if (nombre.equals("users.handler")) return usuarios(q);
        if (nombre.equals("sauth.refreshtoken")) return refrescar(q.getOrDefault("refresh_token", ""));
        JSONObject u = buscar(datos.getJSONArray("usuarios"), "token", q.getOrDefault("token", ""));
        if (u == null || q.getOrDefault("token", "").isEmpty()) return sinSesion();
        if (u.getLong("tokenExpira") < ahora()) return envoltura("100", "El token expiró", "", new JSONObject());
        if (averiados.contains(nombre)) return error("500", "El servicio no está disponible");
        String op = q.getOrDefault("operacion", "");
        switch (nombre) {
            case "homeAndroid2": return inicio(u);
            case "sincronizaEstados": return catalogo(q);
            case "reportes": return formularioReportes(u);
            case "reportesGrafica": return listaReportes(u, q);
            case "reportesEncuesta": return detalleReporte(u, q.getOrDefault("id", ""));
            case "promociones": return op.equals("leerPromocion") ? promocion(u, q) : error("400", "Operación desconocida");
            case "cupones": return op.equals("crear") ? cupon(u, q) : error("400", "Operación desconocida");
            case "encuesta":
                switch (op) {
                    case "leer": return leer(u, q);
                    case "validarfirma": return validarFirma(u, q.getOrDefault("pass", ""));
                    case "validarArchivoEst": return validarArchivo(u, q);
                    case "guardaEncuesta":
                        return metodo.equals("POST") ? guardar(u, q, cuerpo) : error("400", "guardaEncuesta se envía por POST");
                    default: return error("400", "Operación desconocida");
                }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ envelope and helpers

    private static JSONObject envoltura(String code, String detalle, String mensaje, Object response) throws JSONException {
        JSONObject meta = new JSONObject().put("code", code).put("detail", detalle).put("mensaje", mensaje).put("mensajeMostrar", "");
        return new JSONObject().put("meta", meta).put("response", response);
    }

    private static JSONObject ok(Object response) throws JSONException {
        return envoltura("200", "OK", "", response);
    }

    private static JSONObject error(String code, String mensaje) throws JSONException {
        return envoltura(code, mensaje, mensaje, new JSONObject());
    }

    private static JSONObject sinSesion() throws JSONException {
        return envoltura("101", "Debes iniciar sesión", "", new JSONObject().put("metaToken", "101"));
    }

    private static long ahora() {
        return Instant.now().toEpochMilli();
    }

    private static String hoy() {
        return LocalDateTime.now().format(FECHA);
    }

    private String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        azar.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static List<JSONObject> objetos(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static JSONObject buscar(JSONArray a, String campo, String valor) throws JSONException {
        for (JSONObject o : objetos(a)) if (o.optString(campo).equals(valor)) return o;
        return null;
    }

    private static List<String> cadenas(JSONArray a) throws JSONException {
        List<String> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    private static int entero(String s, int defecto) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defecto;
        }
    }

    private static double numero(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String siguienteId(JSONArray a, String campo, int inicio) throws JSONException {
        int max = inicio - 1;
        for (JSONObject o : objetos(a)) max = Math.max(max, entero(o.optString(campo), 0));
        return String.valueOf(max + 1);
    }

    private static JSONObject copiar(JSONObject base, JSONObject encima) throws JSONException {
        JSONObject r = new JSONObject();
        for (JSONObject o : new JSONObject[]{base, encima}) {
            if (o == null) continue;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                r.put(k, o.get(k));
            }
        }
        return r;
    }

    // ------------------------------------------------------------------ users and sessions

    private JSONObject usuarios(Map<String, String> q) throws JSONException {
        JSONArray lista = datos.getJSONArray("usuarios");
        String email = q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        JSONObject u = email.isEmpty() ? null : buscar(lista, "email", email);
        String pass = q.getOrDefault("pass", "");
        switch (q.getOrDefault("action", "")) {
            case "logInUser": {
                if (u == null || !u.getString("pass").equals(pass)) return error("400", "Correo o contraseña incorrectos");
                if (!u.getBoolean("validado")) return error("400", "Tu cuenta aún no está validada: revisa tu correo");
                nuevaSesion(u);
                boolean completo = !u.optString("nombre").isEmpty() && !u.optString("imagen").isEmpty();
                return ok(new JSONObject().put("token", u.getString("token")).put("refreshToken", u.getString("refreshToken"))
                        .put("uid", u.getString("idreal")).put("name", u.optString("nombre")).put("image", u.optString("imagen"))
                        .put("tokenCMS", "").put("tokenICiudad", "").put("completed", String.valueOf(completo))
                        .put("tipo", u.optString("tipo")).put("est", String.join(",", cadenas(u.getJSONArray("est"))))
                        .put("iusuario", u.getString("idreal")));
            }
            case "signUpUser": {
                String nombre = q.getOrDefault("username", "").trim();
                if (nombre.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pass.length() < 4)
                    return error("400", "Escribe tu nombre, un correo válido y una contraseña de al menos 4 caracteres");
                if (u != null && u.getBoolean("validado")) return error("400", "Ya existe una cuenta con ese correo");
                if (u != null) {
                    JSONObject r = error("400", "Tu registro está pendiente de validar. ¿Quieres que te reenviemos el correo?");
                    r.getJSONObject("meta").put("number", "2057");
                    return r;
                }
                u = new JSONObject().put("idreal", siguienteId(lista, "idreal", 1)).put("nombre", nombre).put("email", email)
                        .put("pass", pass).put("validado", false).put("imagen", "").put("tipo", "2").put("est", new JSONArray());
                lista.put(u);
                enviarEnlace(u, "validaUsuario");
                return ok(new JSONObject().put("uid", u.getString("idreal")));
            }
            case "resendRegisterEmail":
                if (u == null || u.getBoolean("validado")) return error("400", "No hay un registro pendiente con ese correo");
                enviarEnlace(u, "validaUsuario");
                return ok(new JSONObject());
            case "validateUser": {
                JSONObject v = conTokenTemporal(q.getOrDefault("tokenTemporal", ""), "validaUsuario");
                if (v == null) return error("400", "El enlace de validación no es válido o ya se usó");
                v.put("validado", true);
                v.remove("tokenTemporal");
                return ok(new JSONObject());
            }
            case "sendForgotPassEmail":
                if (u == null) return error("400", "No hay una cuenta con ese correo");
                enviarEnlace(u, "recuperaContrasena");
                return ok(new JSONObject());
            case "updateForgotedPass": {
                JSONObject v = conTokenTemporal(q.getOrDefault("tokenTemporal", ""), "recuperaContrasena");
                if (v == null) return error("400", "El enlace para cambiar la contraseña no es válido o ya se usó");
                if (pass.length() < 4) return error("400", "La contraseña debe tener al menos 4 caracteres");
                v.put("pass", pass);
                v.remove("tokenTemporal");
                v.remove("token");
                v.remove("refreshToken");
                return ok(new JSONObject());
            }
            default:
                return error("400", "Acción desconocida");
        }
    }

    private JSONObject conTokenTemporal(String token, String modo) throws JSONException {
        JSONObject u = token.isEmpty() ? null : buscar(datos.getJSONArray("usuarios"), "tokenTemporal", token);
        return u != null && u.optString("modoTemporal").equals(modo) ? u : null;
    }

    private void enviarEnlace(JSONObject u, String modo) throws JSONException {
        String token = aleatorio(16);
        u.put("tokenTemporal", token).put("modoTemporal", modo);
        String enlace = "soyvic://app?token=" + token + "&modo=" + modo;
        enlaces.add(enlace);
        System.out.println("[ServicioEncuestas] correo para " + u.getString("email") + ": " + enlace);
    }

    private void nuevaSesion(JSONObject u) throws JSONException {
        u.put("token", aleatorio(20)).put("tokenExpira", ahora() + datos.getLong("vigenciaTokenSegundos") * 1000)
                .put("refreshToken", aleatorio(20)).put("refreshExpira", ahora() + datos.getLong("vigenciaRefreshSegundos") * 1000);
    }

    private JSONObject refrescar(String refresh) throws JSONException {
        JSONObject u = refresh.isEmpty() ? null : buscar(datos.getJSONArray("usuarios"), "refreshToken", refresh);
        if (u == null || u.getLong("refreshExpira") < ahora()) return sinSesion();
        nuevaSesion(u);
        return ok(new JSONObject().put("token", u.getString("token")).put("refresh_token", u.getString("refreshToken")));
    }

    // ------------------------------------------------------------------ home and catalogue

    private JSONObject establecimiento(JSONObject u, String idreal) throws JSONException {
        if (!cadenas(u.getJSONArray("est")).contains(idreal)) return null;
        return buscar(datos.getJSONArray("establecimientos"), "idreal", idreal);
    }

    private List<JSONObject> establecimientos(JSONObject u) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (String id : cadenas(u.getJSONArray("est"))) {
            JSONObject e = establecimiento(u, id);
            if (e != null) l.add(e);
        }
        return l;
    }

    private JSONObject est(JSONObject estab, JSONObject u) throws JSONException {
        return copiar(datos.getJSONObject("estBase"), estab.getJSONObject("est")).put("iusuarioest", u.getString("idreal"));
    }

    private static JSONObject boton(String texto, String color, String tipo) throws JSONException {
        return new JSONObject().put("tipotimeline", "boton").put("texto", texto).put("color", color).put("tipoBoton", tipo);
    }

    private JSONObject inicio(JSONObject u) throws JSONException {
        JSONArray t = new JSONArray();
        for (JSONObject e : establecimientos(u)) {
            JSONObject est = est(e, u);
            t.put(boton("Encuesta: " + est.getString("nombreest"), est.getString("color1barrasest"), "encuesta").put("id", e.getString("idreal")));
        }
        t.put(boton("Sincronizar estados y colonias", "#455A64", "sincronizar")
                .put("confirmar", "Se descargará el catálogo de estados, municipios y colonias. ¿Continuar?"));
        if (!establecimientos(u).isEmpty()) t.put(boton("Reportes", "#00897B", "directo"));
        JSONObject c = datos.getJSONObject("contacto");
        t.put(boton("Escribir a soporte", "#5D4037", "email").put("email", c.getString("email")));
        t.put(boton("Llamar a soporte", "#5D4037", "telefono").put("telefono", c.getString("telefono")));
        t.put(boton("Compartir la aplicación", "#5D4037", "compartir").put("url", c.getString("compartir")));
        List<JSONObject> recientes = respuestasDe(u);
        for (int i = 0; i < Math.min(5, recientes.size()); i++) t.put(filaReporte(recientes.get(i)));
        return ok(new JSONObject().put("timeline", t));
    }

    private JSONObject catalogo(Map<String, String> q) throws JSONException {
        String ultima = q.getOrDefault("ultima", "").replace('T', ' ').trim();
        if (!ultima.matches("\\d{4}-\\d{2}-\\d{2}.*")) ultima = "";
        int pagina = Math.max(1, entero(q.getOrDefault("pagina", "1"), 1));
        String nueva = ultima;
        JSONObject d = new JSONObject();
        String[][] tablas = {{"estados", "nombreestado"}, {"municipios", "nombremunicipio", "iestadomunicipio"},
                {"colonias", "nombrecolonia", "iestadocolonia", "imunicipiocolonia"}};
        for (String[] tabla : tablas) {
            List<JSONObject> cambiados = new ArrayList<>();
            for (JSONObject o : objetos(datos.getJSONArray(tabla[0]))) {
                String cambio = o.getString("cambio");
                if (cambio.compareTo(nueva) > 0) nueva = cambio;
                if (cambio.compareTo(ultima) <= 0) continue;
                JSONObject fila = new JSONObject().put("idreal", o.getString("idreal"));
                for (int i = 1; i < tabla.length; i++) fila.put(tabla[i], o.getString(tabla[i]));
                cambiados.add(fila);
            }
            int tam = tabla[0].equals("colonias") ? datos.getInt("coloniasPorPagina") : Integer.MAX_VALUE;
            int desde = tabla[0].equals("colonias") ? (pagina - 1) * tam : (pagina == 1 ? 0 : cambiados.size());
            d.put(tabla[0], new JSONArray(cambiados.subList(Math.min(desde, cambiados.size()),
                    (int) Math.min((long) desde + tam, cambiados.size()))));
        }
        d.put("ultima", nueva);
        return ok(new JSONObject()).put("Data", d);
    }

    // ------------------------------------------------------------------ surveys

    private JSONArray preguntas(JSONObject estab) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject p : objetos(estab.getJSONArray("pre"))) r.put(copiar(datos.getJSONObject("preBase"), p));
        return r;
    }

    private JSONObject ticketDe(JSONObject estab, String ticket) throws JSONException {
        return buscar(estab.optJSONArray("tickets"), "ticket", ticket);
    }

    /** Why the ticket can't be used at this establishment, or null when it can. rt and importe are checked when given. */
    private String revisaTicket(JSONObject estab, JSONObject est, String ticket, String rt, String importe) throws JSONException {
        for (JSONObject r : objetos(datos.getJSONArray("respuestas")))
            if (r.getString("idest").equals(estab.getString("idreal")) && r.optString("ticket").equals(ticket))
                return "El ticket " + ticket + " ya fue utilizado";
        if (est.optString("validarlocalest").equals("1")) return null;
        JSONObject t = ticketDe(estab, ticket);
        if (t == null || (!rt.isEmpty() && !t.optString("rt").isEmpty() && !t.optString("rt").equals(rt)))
            return "El ticket " + ticket + " no aparece en el archivo de la tienda";
        if (!importe.isEmpty() && !(Math.abs(numero(importe) - numero(t.getString("importe"))) < 0.005))
            return "El importe no coincide con el del ticket " + ticket;
        return null;
    }

    private JSONObject leer(JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject estab = establecimiento(u, q.getOrDefault("idreal", ""));
        if (estab == null) return error("400", "Esta encuesta no está disponible para tu cuenta");
        u.put("ultimaEst", estab.getString("idreal"));
        JSONObject est = est(estab, u);
        JSONObject r = new JSONObject().put("est", est).put("enc", estab.getJSONObject("enc")).put("emp", estab.getJSONArray("emp"))
                .put("cpre", estab.getJSONArray("cpre")).put("datos", new JSONObject());
        String ticket = q.getOrDefault("ticketProceso", "").trim();
        if (!est.getString("archivoest").isEmpty()) {
            if (ticket.isEmpty()) return ok(r.put("pre", ""));
            String falla = revisaTicket(estab, est, ticket, q.getOrDefault("rtProceso", "").trim(), "");
            if (falla != null) return envoltura("200", "OK", falla, r.put("pre", ""));
            JSONObject t = ticketDe(estab, ticket);
            if (t != null) r.put("datos", new JSONObject().put("nombrecliente", t.getString("nombrecliente"))
                    .put("emailcliente", t.getString("emailcliente")).put("celularcliente", t.getString("celularcliente")));
        }
        return ok(r.put("pre", preguntas(estab)));
    }

    private JSONObject validarFirma(JSONObject u, String pass) throws JSONException {
        JSONObject estab = establecimiento(u, u.optString("ultimaEst"));
        boolean valido = estab != null && estab.getString("clavesalida").equals(pass);
        JSONObject r = ok(new JSONObject().put("firma", new JSONObject().put("validado", String.valueOf(valido))));
        if (!valido) r.getJSONObject("meta").put("mensaje", "La contraseña de salida no es correcta").put("mensajeMostrar", "alert");
        return r;
    }

    private JSONObject validarArchivo(JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject estab = establecimiento(u, q.getOrDefault("idreal", ""));
        if (estab == null) return error("400", "Esta encuesta no está disponible para tu cuenta");
        JSONObject est = est(estab, u);
        String ticket = q.getOrDefault("ticket", "").trim();
        String falla = est.getString("archivoest").isEmpty() ? null
                : ticket.isEmpty() ? "Escribe el número de ticket" : revisaTicket(estab, est, ticket, "", q.getOrDefault("importeticket", "").trim());
        return envoltura("200", "OK", falla == null ? "" : falla, new JSONObject().put("adelanteArchivoEst", String.valueOf(falla == null)));
    }

    private JSONObject guardar(JSONObject u, Map<String, String> q, String cuerpo) throws JSONException {
        JSONObject estab = establecimiento(u, q.getOrDefault("idreal", ""));
        if (estab == null) return error("400", "Esta encuesta no está disponible para tu cuenta");
        JSONObject d;
        try {
            d = new JSONObject(cuerpo).getJSONObject("data");
        } catch (JSONException e) {
            return error("400", "El cuerpo debe ser un JSON con \"data\"");
        }
        JSONObject enc = estab.getJSONObject("enc");
        JSONObject dEnc = d.optJSONObject("enc");
        if (dEnc == null || !dEnc.optString("idreal").equals(enc.getString("idreal")))
            return error("400", "Las respuestas no son de la encuesta " + enc.getString("idreal"));
        JSONArray pre = new JSONArray();
        for (JSONObject p : objetos(d.optJSONArray("pre"))) {
            if (buscar(estab.getJSONArray("pre"), "idreal", p.optString("idreal")) == null)
                return error("400", "La pregunta " + p.optString("idreal") + " no es de esta encuesta");
            JSONObject item = new JSONObject().put("idreal", p.optString("idreal")).put("valor", p.optString("valor"))
                    .put("otrovalor", p.optString("otrovalor"));
            if (p.has("opciones")) item.put("opciones", p.optString("opciones"));
            pre.put(item);
        }
        JSONObject est = est(estab, u);
        JSONObject dTicket = d.optJSONObject("ticket") == null ? new JSONObject() : d.optJSONObject("ticket");
        String ticketProceso = q.getOrDefault("ticketProceso", "").trim();
        String ticket = ticketProceso.isEmpty() ? dTicket.optString("ticket").trim() : ticketProceso;
        JSONObject vacia = new JSONObject().put("idrespuesta", "0").put("pro", new JSONArray()).put("datos", new JSONObject())
                .put("aleatoriores", "").put("extras", "");
        if (!est.getString("archivoest").isEmpty() && !ticket.isEmpty()) {
            String falla = revisaTicket(estab, est, ticket, "", "");
            if (falla != null) return envoltura("200", "OK", falla, vacia);
        }
        JSONObject nombre = d.optJSONObject("nombre") == null ? new JSONObject() : d.optJSONObject("nombre");
        JSONObject t = ticketDe(estab, ticket);
        JSONObject cliente = new JSONObject()
                .put("nombre", primero(nombre.optString("nombrecliente"), t == null ? "" : t.getString("nombrecliente")))
                .put("email", primero(nombre.optString("emailcliente"), t == null ? "" : t.getString("emailcliente")))
                .put("celular", primero(nombre.optString("celularcliente"), t == null ? "" : t.getString("celularcliente")));
        JSONObject atendio = d.optJSONObject("atendio") == null ? new JSONObject() : d.optJSONObject("atendio");
        String idemp = primero(atendio.optString("seleccionadoempleado"), dTicket.optString("idemp"));
        if (buscar(estab.getJSONArray("emp"), "idreal", idemp) == null) idemp = "";
        JSONArray respuestas = datos.getJSONArray("respuestas");
        boolean completa = !q.getOrDefault("completa", "1").equals("0");
        JSONObject r = new JSONObject().put("idrespuesta", siguienteId(respuestas, "idrespuesta", 9001))
                .put("idest", estab.getString("idreal")).put("idenc", enc.getString("idreal")).put("uid", u.getString("idreal"))
                .put("fecha", hoy()).put("completa", completa ? "1" : "0").put("ticket", ticket)
                .put("importe", primero(q.getOrDefault("importe", ""), dTicket.optString("importeticket")))
                .put("rt", primero(d.optString("rt"), q.getOrDefault("rtProceso", ""))).put("sala", q.getOrDefault("sala", ""))
                .put("codVendedor", q.getOrDefault("codVendedor", "")).put("nomVendedor", q.getOrDefault("nomVendedor", ""))
                .put("idemp", idemp).put("otroempleado", atendio.optString("otroempleado")).put("cliente", cliente)
                .put("cp", d.optJSONObject("dicCPest") == null ? new JSONObject() : d.optJSONObject("dicCPest")).put("pre", pre)
                .put("aleatoriores", aleatorio(4)).put("plataforma", q.getOrDefault("plataforma", ""))
                .put("tiemporeal", q.getOrDefault("tiemporealres", q.getOrDefault("estiemporeal", "")));
        respuestas.put(r);
        JSONArray pro = new JSONArray();
        for (JSONObject p : objetos(estab.getJSONArray("promociones"))) {
            if (completa && p.getString("finpro").compareTo(LocalDate.now().toString()) >= 0)
                pro.put(new JSONObject().put("idreal", p.getString("idreal")).put("nombrepro", p.getString("nombrepro"))
                        .put("imagenpro", p.getString("imagenpro")).put("ijuepro", p.getString("ijuepro")));
        }
        if (completa && !estab.optString("urlRespuesta").isEmpty())
            vacia.put("extras", new JSONObject().put("urlRespuesta", estab.getString("urlRespuesta") + "&idrespuesta=" + r.getString("idrespuesta")));
        return ok(vacia.put("idrespuesta", r.getString("idrespuesta")).put("pro", pro).put("aleatoriores", r.getString("aleatoriores"))
                .put("datos", new JSONObject().put("email", cliente.getString("email")).put("nombre", cliente.getString("nombre"))));
    }

    private static String primero(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a.trim() : b == null ? "" : b.trim();
    }

    // ------------------------------------------------------------------ promotions and coupons

    private JSONObject respuestaDe(JSONObject estab, String idres) throws JSONException {
        JSONObject r = buscar(datos.getJSONArray("respuestas"), "idrespuesta", idres);
        return r != null && r.getString("idest").equals(estab.getString("idreal")) ? r : null;
    }

    private JSONObject promocion(JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject estab = establecimiento(u, q.getOrDefault("idreal", ""));
        JSONObject res = estab == null ? null : respuestaDe(estab, q.getOrDefault("idres", ""));
        JSONObject p = estab == null ? null : buscar(estab.getJSONArray("promociones"), "idreal", q.getOrDefault("idpro", ""));
        if (res == null || p == null) return error("400", "La promoción no existe para esta encuesta");
        JSONArray fotos = new JSONArray();
        for (String f : cadenas(p.getJSONArray("fotos"))) fotos.put(new JSONObject().put("archivofoto", f));
        JSONObject pro = new JSONObject();
        for (String k : new String[]{"idreal", "nombrepro", "premio1pro", "premio2pro", "premio3pro", "premio4pro", "juegoperdistepro", "finpro"})
            pro.put(k, p.getString(k));
        return ok(new JSONObject().put("fotos", fotos).put("pro", pro));
    }

    private JSONObject cupon(JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject estab = establecimiento(u, q.getOrDefault("idest", ""));
        JSONObject res = estab == null ? null : respuestaDe(estab, q.getOrDefault("idres", ""));
        JSONObject p = estab == null ? null : buscar(estab.getJSONArray("promociones"), "idreal", q.getOrDefault("idpro", ""));
        if (res == null || p == null) return error("400", "La promoción no existe para esta encuesta");
        if (!res.getString("aleatoriores").equals(q.getOrDefault("aleatoriores", "")) || res.getString("completa").equals("0"))
            return error("400", "El juego no corresponde a esta encuesta");
        JSONArray cupones = datos.getJSONArray("cupones");
        if (buscar(cupones, "idres", res.getString("idrespuesta")) != null)
            return envoltura("200", "OK", "Ya se generó un cupón para esta encuesta", new JSONObject());
        int premio = Math.max(0, Math.min(4, entero(q.getOrDefault("premio", "0"), 0)));
        String texto = p.getString("juegoperdistepro");
        for (int i = premio; i >= 1; i--) {
            if (!p.getString("premio" + i + "pro").isEmpty()) {
                texto = p.getString("premio" + i + "pro");
                break;
            }
        }
        String codigo = premio > 0 ? aleatorio(4).toUpperCase(Locale.ROOT) : "";
        JSONObject c = new JSONObject().put("codigo", codigo).put("idres", res.getString("idrespuesta")).put("idest", estab.getString("idreal"))
                .put("idpro", p.getString("idreal")).put("idjue", q.getOrDefault("idjue", "")).put("email", q.getOrDefault("email", ""))
                .put("premio", String.valueOf(premio)).put("premiotexto", texto).put("vigencia", p.getString("finpro")).put("fecha", hoy());
        cupones.put(c);
        return ok(new JSONObject().put("codigo", codigo).put("vigencia", c.getString("vigencia")));
    }

    // ------------------------------------------------------------------ reports

    private List<JSONObject> respuestasDe(JSONObject u) throws JSONException {
        List<String> mias = cadenas(u.getJSONArray("est"));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : objetos(datos.getJSONArray("respuestas"))) if (mias.contains(r.getString("idest"))) l.add(r);
        l.sort(Comparator.comparing((JSONObject r) -> r.optString("fecha")).thenComparing(r -> entero(r.optString("idrespuesta"), 0)).reversed());
        return l;
    }

    private static JSONObject opcion(String label, String valor) throws JSONException {
        return new JSONObject().put("label", label).put("valor", valor);
    }

    private static JSONObject control(String tipo, String label, String campo, String valor, JSONArray opciones) throws JSONException {
        JSONObject c = new JSONObject().put("tipotimeline", tipo).put("label", label).put("campo", campo).put("valor", valor);
        return opciones == null ? c : c.put("opciones", opciones);
    }

    private JSONObject formularioReportes(JSONObject u) throws JSONException {
        LocalDate hoy = LocalDate.now();
        List<JSONObject> ests = establecimientos(u);
        Set<String> anos = new TreeSet<>(Collections.reverseOrder());
        anos.add(String.valueOf(hoy.getYear()));
        for (JSONObject r : respuestasDe(u)) anos.add(r.getString("fecha").substring(0, 4));
        JSONArray ano = new JSONArray(), mes = new JSONArray(), estOpc = new JSONArray(), encOpc = new JSONArray(), emp = new JSONArray(), usu = new JSONArray();
        for (String a : anos) ano.put(opcion(a, a));
        for (int i = 0; i < 12; i++) mes.put(opcion(MESES[i], String.format("%02d", i + 1)));
        estOpc.put(opcion("Todos", "0"));
        encOpc.put(opcion("Todas", "0"));
        emp.put(opcion("Todos", "0"));
        usu.put(opcion("Todos", "0"));
        Set<String> ids = new HashSet<>();
        for (JSONObject e : ests) {
            String nombre = est(e, u).getString("nombreest");
            estOpc.put(opcion(nombre, e.getString("idreal")));
            encOpc.put(opcion("Encuesta de " + nombre, e.getJSONObject("enc").getString("idreal")));
            for (JSONObject m : objetos(e.getJSONArray("emp"))) emp.put(opcion(m.getString("nombreemp"), m.getString("idreal")));
            ids.add(e.getString("idreal"));
        }
        for (JSONObject o : objetos(datos.getJSONArray("usuarios"))) {
            for (String id : cadenas(o.getJSONArray("est"))) {
                if (ids.contains(id)) {
                    usu.put(opcion(o.getString("nombre"), o.getString("idreal")));
                    break;
                }
            }
        }
        JSONArray t = new JSONArray()
                .put(control("segmented", "Periodo", "periodo", "1", new JSONArray().put(opcion("Día", "0")).put(opcion("Mes", "1"))
                        .put(opcion("Año", "2")).put(opcion("Rango", "4"))))
                .put(control("segmented", "Encuestas", "validadas", "0", new JSONArray().put(opcion("Todas", "0"))
                        .put(opcion("Completas", "1")).put(opcion("Incompletas", "2"))))
                .put(control("fecha", "Día", "fecha", hoy.toString(), null))
                .put(control("picker", "Mes", "mes", String.format("%02d", hoy.getMonthValue()), mes))
                .put(control("picker", "Año", "ano", String.valueOf(hoy.getYear()), ano))
                .put(control("fechaRango", "Del / al", "fechaRango", hoy.toString(), null))
                .put(control("picker", "Establecimiento", "establecimiento", "0", estOpc))
                .put(control("picker", "Encuesta", "encuesta", "0", encOpc))
                .put(control("picker", "Empleado", "empleado", "0", emp))
                .put(control("picker", "Capturó", "usuario", "0", usu))
                .put(control("picker", "Tipo de encuesta", "tipo", "0", new JSONArray().put(opcion("Todas", "0"))
                        .put(opcion("Por pasos", "1")).put(opcion("En una página", "2"))))
                .put(new JSONObject().put("tipotimeline", "boton").put("texto", "Ver reporte").put("color", "#00897B"));
        return ok(new JSONObject().put("timeline", t));
    }

    private static boolean filtro(String valor, String dato) {
        return valor == null || valor.isEmpty() || valor.equals("0") || valor.equals("null") || valor.equals(dato);
    }

    private JSONObject listaReportes(JSONObject u, Map<String, String> q) throws JSONException {
        String periodo = q.getOrDefault("periodo", "");
        String ano = q.getOrDefault("ano", ""), mes = q.getOrDefault("mes", "");
        int tam = datos.getInt("reportesPorPagina");
        int pagina = Math.max(1, entero(q.getOrDefault("pagina", "1"), 1));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : respuestasDe(u)) {
            String dia = r.getString("fecha").substring(0, 10);
            JSONObject estab = buscar(datos.getJSONArray("establecimientos"), "idreal", r.getString("idest"));
            String modo = estab.getJSONObject("enc").getString("modoenc").equals("0") ? "1" : "2";
            String estado = r.getString("completa").equals("0") ? "2" : "1";
            boolean enPeriodo = periodo.equals("0") ? dia.equals(q.getOrDefault("fecha", ""))
                    : periodo.equals("1") ? dia.startsWith(ano + "-" + mes)
                    : periodo.equals("2") ? dia.startsWith(ano + "-")
                    : !periodo.equals("4") || (dia.compareTo(q.getOrDefault("fechaRango", "")) >= 0
                    && dia.compareTo(q.getOrDefault("fechaRango2", "")) <= 0);
            if (enPeriodo && filtro(q.get("establecimiento"), r.getString("idest")) && filtro(q.get("encuesta"), r.getString("idenc"))
                    && filtro(q.get("empleado"), r.getString("idemp")) && filtro(q.get("usuario"), r.getString("uid"))
                    && filtro(q.get("tipo"), modo) && filtro(q.get("validadas"), estado)) l.add(r);
        }
        JSONArray t = new JSONArray();
        for (int i = (pagina - 1) * tam; i < Math.min(l.size(), pagina * tam); i++) t.put(filaReporte(l.get(i)));
        return ok(new JSONObject().put("timeline", t));
    }

    private JSONObject filaReporte(JSONObject r) throws JSONException {
        JSONObject estab = buscar(datos.getJSONArray("establecimientos"), "idreal", r.getString("idest"));
        JSONObject emp = buscar(estab.getJSONArray("emp"), "idreal", r.getString("idemp"));
        Double cal = calificacion(estab, r);
        JSONObject cliente = r.getJSONObject("cliente");
        return new JSONObject().put("tipotimeline", "encuesta").put("id", r.getString("idrespuesta"))
                .put("empleado", emp != null ? emp.getString("nombreemp") : primero(r.getString("otroempleado"), "Sin empleado"))
                .put("ticket", r.getString("ticket").isEmpty() ? "Sin ticket" : "Ticket " + r.getString("ticket"))
                .put("nombrecliente", primero(cliente.getString("nombre"), primero(cliente.getString("email"), "Cliente anónimo"))
                        + (r.getString("completa").equals("0") ? " (incompleta)" : ""))
                .put("fecha", r.getString("fecha")).put("calificacion", cal == null ? "-" : String.format(Locale.ROOT, "%.1f", cal))
                .put("colorcalificacion", color(cal));
    }

    private JSONObject detalleReporte(JSONObject u, String id) throws JSONException {
        JSONObject r = null;
        for (JSONObject o : respuestasDe(u)) if (o.getString("idrespuesta").equals(id)) r = o;
        if (r == null) return error("400", "No existe la encuesta " + id);
        JSONObject estab = buscar(datos.getJSONArray("establecimientos"), "idreal", r.getString("idest"));
        JSONObject c = r.getJSONObject("cliente");
        JSONObject emp = buscar(estab.getJSONArray("emp"), "idreal", r.getString("idemp"));
        Double total = calificacion(estab, r);
        JSONArray t = new JSONArray();
        t.put(new JSONObject().put("tipotimeline", "texto").put("texto", est(estab, u).getString("nombreest") + " · " + r.getString("fecha")
                + " · calificación " + (total == null ? "-" : String.format(Locale.ROOT, "%.1f", total))));
        t.put(new JSONObject().put("tipotimeline", "textopeque").put("texto", "Cliente: " + primero(c.getString("nombre"), "-")
                + " · " + primero(c.getString("email"), "-") + " · " + primero(c.getString("celular"), "-")
                + " · Atendió: " + (emp != null ? emp.getString("nombreemp") : primero(r.getString("otroempleado"), "-"))
                + (r.getString("ticket").isEmpty() ? "" : " · Ticket " + r.getString("ticket") + " $" + r.optString("importe"))));
        for (JSONObject p : objetos(preguntas(estab))) {
            if (p.getString("tipopre").equals("8")) continue;
            JSONObject a = buscar(r.getJSONArray("pre"), "idreal", p.getString("idreal"));
            Double cal = a == null ? null : puntos(p, a);
            t.put(new JSONObject().put("tipotimeline", "respuesta").put("pregunta", p.getString("preguntapre"))
                    .put("valor", a == null ? "" : texto(p, a)).put("sinrespuesta", "Sin respuesta")
                    .put("calpres", cal == null ? "" : String.format(Locale.ROOT, "%.1f", cal)).put("colorcalificacion", color(cal)));
        }
        return ok(new JSONObject().put("timeline", t));
    }

    private static String color(Double cal) {
        return cal == null ? "#9E9E9E" : cal >= 8 ? "#2E7D32" : cal >= 6 ? "#F9A825" : "#C62828";
    }

    private Double calificacion(JSONObject estab, JSONObject r) throws JSONException {
        double suma = 0;
        int n = 0;
        for (JSONObject a : objetos(r.getJSONArray("pre"))) {
            JSONObject p = buscar(preguntas(estab), "idreal", a.getString("idreal"));
            Double c = p == null ? null : puntos(p, a);
            if (c != null) {
                suma += c;
                n++;
            }
        }
        return n == 0 ? null : suma / n;
    }

    /** The options of a choice question that the answer picked (paged: "id,id,"; linear: valor = id). */
    private static List<JSONObject> elegidas(JSONObject p, JSONObject a) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        String opc = a.optString("opciones");
        if (!opc.startsWith("[")) for (String s : opc.replaceAll("[()]", "").split(",")) ids.add(s.trim());
        ids.add(a.optString("valor").trim());
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : objetos(p.optJSONArray("opciones"))) if (ids.contains(o.getString("idreal"))) l.add(o);
        return l;
    }

    /** A question's score out of 10, or null when the question has none or wasn't answered. */
    private static Double puntos(JSONObject p, JSONObject a) throws JSONException {
        String tipo = p.getString("tipopre"), img = p.getString("imagentipre");
        double v = numero(a.optString("valor"));
        if (tipo.equals("3") || tipo.equals("4")) {
            List<JSONObject> l = elegidas(p, a);
            double suma = 0;
            for (JSONObject o : l) suma += numero(o.optString("calopc"));
            return l.isEmpty() || Double.isNaN(suma) ? null : suma / l.size();
        }
        if (!tipo.equals("1") && !tipo.equals("2") || img.equals("sino") || Double.isNaN(v) || v < 0) return null;
        if (tipo.equals("1")) return v <= entero(p.getString("maximopre"), 0) ? v * 10 / Math.max(1, entero(p.getString("maximopre"), 1)) : null;
        if (img.equals("caras")) return v >= 1 && v <= 5 ? (v - 1) * 10 / 4 : null;
        int total = Math.max(1, entero(p.getString("totalopcionestipre"), 1));
        return v >= 1 && v <= total ? v * 10 / total : null;
    }

    /** What the answer says, in words. */
    private static String texto(JSONObject p, JSONObject a) throws JSONException {
        String tipo = p.getString("tipopre"), img = p.getString("imagentipre");
        String valor = a.optString("valor").trim(), otro = a.optString("otrovalor").trim();
        if (valor.equals("-1") || valor.equals("0000-00-00")) valor = "";
        if (tipo.equals("3") || tipo.equals("4")) {
            List<String> textos = new ArrayList<>();
            for (JSONObject o : elegidas(p, a)) textos.add(o.getString("textoopc"));
            valor = textos.isEmpty() ? (valor.matches("\\d*") ? "" : valor) : String.join(", ", textos);
        } else if (!valor.isEmpty() && tipo.equals("2") && img.equals("sino")) {
            valor = valor.equals("2") ? "Sí" : valor.equals("1") ? "No" : valor;
        } else if (!valor.isEmpty() && (tipo.equals("1") || tipo.equals("2"))) {
            String de = tipo.equals("1") ? p.getString("maximopre") : img.equals("caras") ? "5" : p.getString("totalopcionestipre");
            valor = valor + " de " + de;
        }
        return valor.isEmpty() ? otro : otro.isEmpty() ? valor : valor + " · " + otro;
    }

    // ------------------------------------------------------------------ files

    private void archivo(HttpExchange ex, String ruta) throws IOException, JSONException {
        Set<String> nombres;
        synchronized (this) {
            nombres = new HashSet<>();
            nombresDeArchivo(datos, nombres);
        }
        for (String candidato : new String[]{ruta, ruta.substring(ruta.indexOf('/') + 1)}) {
            String limpio = candidato.replace("/stock/", "/").replaceFirst("^stock/", "")
                    .replaceFirst("_(A|B|C|D|s|movHNormal|movHMini|movLM|movLNormal)(\\.[A-Za-z]+)$", "$2");
            Path f = archivos.resolve(limpio.substring(limpio.lastIndexOf('/') + 1));
            if (nombres.contains(limpio) && Files.isRegularFile(f)) {
                enviar(ex, 200, URLConnection.guessContentTypeFromName(limpio), Files.readAllBytes(f));
                return;
            }
        }
        enviar(ex, 404, "text/plain; charset=utf-8", ("No existe /" + ruta).getBytes(StandardCharsets.UTF_8));
    }

    private static void nombresDeArchivo(Object o, Set<String> nombres) {
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) nombresDeArchivo(((JSONObject) o).opt(it.next()), nombres);
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) nombresDeArchivo(((JSONArray) o).opt(i), nombres);
        } else if (o instanceof String && ((String) o).matches("[\\w./-]+\\.(png|jpg|jpeg|gif|mp4)")) {
            nombres.add((String) o);
        }
    }
}
