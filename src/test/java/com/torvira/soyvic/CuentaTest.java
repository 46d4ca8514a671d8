/*
 * Robolectric tests that run sign-in, registration, password recovery, logout and notification
 * consent through the app's activities, with a ServicioEncuestas started before each test and
 * stopped after it. Entries of its log() are the links the tests open through SplashActivity, as a
 * tapped email link would arrive. The helpers build each screen through its full lifecycle, type
 * into fields by id, tap buttons, and wait with Espera.hasta until a reply has arrived. Session
 * state is checked through UserLog and SharedPreferences, and OneSignal consent is reset after
 * each test.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.torvira.soyvic.Framework.UserLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ServicioEncuestas;

/** Sign-in and the account screens, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    /**
     * The account that most tests sign in with, using the password "clave123".
     */
    private static final String ANA = "ana@encuestas.example";
    private ServicioEncuestas servicio;
    /**
     * UserLog over the application context reads the session that the activities store, so the
     * tests check it directly.
     */
    private final UserLog ul = new UserLog(RuntimeEnvironment.getApplication());

    @Before
    public void inicia() {
        // The port number is the one in Constants.API_URL.
        servicio = ServicioEncuestas.iniciar(8765);
    }

    @After
    public void detiene() {
        servicio.detener();
        OneSignal.provideUserConsent(false); // OneSignal holds consent in a static map until it writes it: leave it as found
    }

    private static <T extends Activity> T abre(Class<T> clase, Intent intento) {
        // setup() runs create, start, postCreate, resume and visible, so views exist and onCreate
        // work is done before a test touches them.
        return Robolectric.buildActivity(clase, intento).setup().get();
    }

    private static LoginActivity login() {
        // A plain login screen; a link opens the same screen with TipoStart "externo" instead (see
        // desdeEnlace).
        return abre(LoginActivity.class, new Intent().putExtra("TipoStart", "normal"));
    }

    private static void escribe(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the account in a new login screen, taps B_enviar; returns the screen it opens (null if none). */
    private static Intent entra(String email, String pass, boolean recordar) {
        // The toast is reset first, so the wait below cannot end on a toast left by an earlier
        // attempt.
        ShadowToast.reset();
        LoginActivity a = login();
        escribe(a, R.id.ET_email, email);
        escribe(a, R.id.ET_password, pass);
        ((CheckBox) a.findViewById(R.id.chk_id)).setChecked(recordar);
        a.findViewById(R.id.B_enviar).performClick();
        // A successful sign-in starts a screen and a failed one shows a toast; either ends the
        // wait.
        Espera.hasta(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        // getNextStartedActivity consumes the intent and returns null when only a toast appeared.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Activity desdeEnlace(String enlace) {
        // The link goes in as ACTION_VIEW data, the way a tapped link reaches SplashActivity.
        SplashActivity splash = abre(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)));
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        // SplashActivity must forward the link marked "externo"; the login screen is then built
        // from that same intent.
        assertEquals("externo", siguiente.getStringExtra("TipoStart"));
        return abre(LoginActivity.class, siguiente);
    }

    /** Waits for the service's reply: the screen's spinner (a ProgressDialog) is gone; returns the dialog left on top. */
    private static AlertDialog respuesta() {
        // ProgressDialog extends AlertDialog, so the wait ends once the latest dialog is some
        // other AlertDialog or the spinner has been dismissed.
        Espera.hasta(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog registra(String nombre, String email, String pass, String repite) {
        // Each call opens a new registration screen.
        return registra(abre(RegistroActivity.class, new Intent()), nombre, email, pass, repite);
    }

    /**
     * This overload reuses a screen, so a second submission on it sees the state left by the
     * first.
     */
    private static AlertDialog registra(RegistroActivity r, String nombre, String email, String pass, String repite) {
        escribe(r, R.id.ET_nombre, nombre);
        escribe(r, R.id.ET_email, email);
        escribe(r, R.id.ET_password, pass);
        escribe(r, R.id.ET_passwordR, repite);
        r.findViewById(R.id.B_registrar).performClick();
        return respuesta();
    }

    /** Taps a dialog's button (the app uses both framework and support AlertDialogs) and runs its listener. */
    private static void pulsa(Dialog d, int boton) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(boton)
                : ((android.support.v7.app.AlertDialog) d).getButton(boton)).performClick();
        // Idling the main looper runs whatever the click posted, such as a follow-up request or
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entrarAbreMainYGuardaLaSesion() {
        Intent main = entra(ANA, "clave123", false);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // After a sign-in the stored user id is "1"; after a failed one it is "0".
        assertEquals("1", ul.GetIdUser());
        assertFalse(ul.GetToken().isEmpty() || ul.GetTokenRefresh().isEmpty());
        // With "remember me" off, no value stored in soyvicUser may equal the password.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("soyvicUser", Context.MODE_PRIVATE).getAll().containsValue("clave123"));
    }

    @Test
    public void recuerdameYClaveIncorrecta() {
        // With recordar checked, the next login screen is filled in with the email and password
        // and the box stays checked.
        entra(ANA, "clave123", true);
        LoginActivity otra = login();
        assertEquals(ANA, texto(otra, R.id.ET_email));
        assertEquals("clave123", texto(otra, R.id.ET_password));
        assertTrue(((CheckBox) otra.findViewById(R.id.chk_id)).isChecked());
        // A wrong password opens nothing, shows the error toast, and clears both the remembered
        // email and the stored user id.
        assertNull(entra(ANA, "mala", false));
        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(login(), R.id.ET_email));
        assertEquals("0", ul.GetIdUser());
    }

    @Test
    public void registroNuevoYReenvioDelPendiente() {
        // A valid new account shows the "Registro" dialog and adds one entry to the service log.
        AlertDialog d = registra("Carla", "carla@encuestas.example", "carla123", "carla123");
        assertEquals("Registro", shadowOf(d).getTitle());
        assertEquals(1, servicio.log().size());
        RegistroActivity r = abre(RegistroActivity.class, new Intent());
        // Mismatched passwords first bring up the form error dialog; its positive button closes
        // it, and the same screen is then submitted again.
        pulsa(registra(r, "Beto", "beto@encuestas.example", "beto1234", "beto1235"), DialogInterface.BUTTON_POSITIVE);
        d = registra(r, "Beto", "beto@encuestas.example", "beto1234", "beto1234");
        // This account gets "Reenviar email" instead of "Registro"; its negative button asks for
        // the email again, which adds the second log entry and the toast.
        assertEquals("Reenviar email", shadowOf(d).getTitle());
        assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown()); // also after a form mistake
        pulsa(d, DialogInterface.BUTTON_NEGATIVE);
        respuesta();
        assertEquals("Se envio un email a tu correo electronico para finalizar el registro", ShadowToast.getTextOfLatestToast());
        assertEquals(2, servicio.log().size());
    }

    @Test
    public void registroRevisaElFormularioSinEnviar() {
        AlertDialog d = registra("C", "carla@", "123", "123");
        // Every field error is listed in one dialog, one per line; the password mismatch message
        // keeps its trailing newline.
        assertEquals("El nombre es muy corto\nFormato de email incorrecto\nLa contraseña es muy corta", shadowOf(d).getMessage());
        d = registra("Carla", "carla@encuestas.example", "carla123", "carla124");
        assertEquals("La contraseñas no coinciden\n", shadowOf(d).getMessage());
        // An invalid form sends nothing, so the log stays empty.
        assertTrue(servicio.log().isEmpty());
    }

    @Test
    public void enlaceDeValidacionCompletaElRegistro() {
        // Until the validation link is opened, signing in with the new account fails.
        registra("Carla", "carla@encuestas.example", "pan de elote 7", "pan de elote 7");
        assertNull(entra("carla@encuestas.example", "pan de elote 7", false));
        // log().get(0) is the link that the registration produced.
        Activity a = desdeEnlace(servicio.log().get(0));
        AlertDialog d = respuesta();
        assertEquals("Registro completo", shadowOf(d).getTitle());
        pulsa(d, DialogInterface.BUTTON_POSITIVE);
        // Confirming "Registro completo" finishes the screen, and the same credentials then reach
        // Main.
        assertTrue(a.isFinishing());
        assertEquals(Main.class.getName(), entra("carla@encuestas.example", "pan de elote 7", false).getComponent().getClassName());
    }

    @Test
    public void olvideMiContrasenaYEnlaceParaCambiarla() {
        LoginActivity a = login();
        a.findViewById(R.id.TV_olvide).performClick();
        Dialog f = ShadowDialog.getLatestDialog();
        ((EditText) f.findViewById(R.id.ET_emailforgot)).setText(ANA);
        f.findViewById(R.id.B_enviar).performClick();
        respuesta();
        assertFalse(f.isShowing());
        String enlace = servicio.log().get(0);
        // The recovery link ends in modo=recuperaContrasena, and opening it brings up the new
        // password dialog.
        assertTrue(enlace.endsWith("modo=recuperaContrasena"));

        desdeEnlace(enlace);
        Dialog n = ShadowDialog.getLatestDialog();
        ((EditText) n.findViewById(R.id.ET_Npass)).setText("Tostado+27");
        ((EditText) n.findViewById(R.id.ET_Rpass)).setText("Tostado+28");
        n.findViewById(R.id.B_enviarR).performClick();
        // The mismatch toast is checked at once, without waiting for a reply.
        assertEquals("Las contraseñas no son iguales!", ShadowToast.getTextOfLatestToast());
        ((EditText) n.findViewById(R.id.ET_Rpass)).setText("Tostado+27");
        n.findViewById(R.id.B_enviarR).performClick();
        respuesta();
        assertEquals("La contraseña de restableció correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(n.isShowing());

        // From then on only the new password signs in.
        assertEquals(Main.class.getName(), entra(ANA, "Tostado+27", false).getComponent().getClassName());
        assertNull(entra(ANA, "clave123", false));
        a.findViewById(R.id.TV_olvide).performClick(); // other login screens opened since: the dialog still opens on this one
        // The dialog's context is a wrapper whose base context must be the first login screen, not
        // one opened later by entra.
        assertEquals(a, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void cerrarSesionVuelveAlLogin() {
        entra(ANA, "clave123", false);
        // notifica "1" marks consent as already answered, so Main stays open instead of going to
        // politicasActivity.
        ul.setNotifica("1");
        Main m = abre(Main.class, new Intent());
        m.findViewById(R.id.IB_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pulsa(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the logout opens LoginActivity, finishes Main, and clears the user id and
        // token.
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
        assertEquals("0", ul.GetIdUser());
        assertEquals("", ul.GetToken());

        SplashActivity s = abre(SplashActivity.class, new Intent());
        // After a second of splash time with no session, SplashActivity goes to LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    private static Activity mainAbrePoliticas() {
        // With notifica "0", Main opens politicasActivity and finishes itself; the consent screen
        // is built from that intent.
        Main m = abre(Main.class, new Intent());
        Intent p = shadowOf(m).getNextStartedActivity();
        assertEquals(politicasActivity.class.getName(), p.getComponent().getClassName());
        assertTrue(m.isFinishing());
        return abre(politicasActivity.class, p);
    }

    private static void mainSeQueda(Activity desde) {
        // Once answered, the consent screen goes to Main, and a new Main neither starts another
        // screen nor finishes.
        assertEquals(Main.class.getName(), shadowOf(desde).getNextStartedActivity().getComponent().getClassName());
        assertTrue(desde.isFinishing());
        Main m = abre(Main.class, new Intent());
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(m.isFinishing());
    }

    @Test
    public void consentimientoDeNotificaciones() {
        entra(ANA, "clave123", false);
        Activity p = mainAbrePoliticas();
        p.findViewById(R.id.B_NO).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining and then confirming stores notifica "1" and leaves OneSignal consent off.
        pulsa(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", ul.getNotifica());
        assertTrue(Espera.hasta(() -> !OneSignal.userProvidedPrivacyConsent())); // read again while OneSignal's writer thread moves it to disk
        mainSeQueda(p);

        entra(ANA, "clave123", false); // the login screen sets notifica back to "0"
        p = mainAbrePoliticas();
        // Accepting grants consent, which after the write is also found in OneSignal's preferences
        // under ONESIGNAL_USER_PROVIDED_CONSENT.
        p.findViewById(R.id.B_aceptar).performClick();
        assertTrue(Espera.hasta(OneSignal::userProvidedPrivacyConsent));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // OneSignal writes the answer where the next start reads it
        assertTrue(Espera.hasta(() -> RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
                .getBoolean("ONESIGNAL_USER_PROVIDED_CONSENT", false)));
        mainSeQueda(p);
    }
}
