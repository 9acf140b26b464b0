/*
 * Drives the Login screen against the test server that Apoio.servidor starts before each test.
 * ANDROID_ID is fixed before each test so the device token is known, and Apoio.pararFila runs
 * after each test. Every case goes through sincronizar, and success is judged by Home being the
 * next started activity plus the values stored in row 1 of tbl_parametros. Failures are judged by
 * the toast text and by no activity starting.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import br.com.calrezo.coletor.util.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login registers the device for a municipality and opens Home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() throws Exception {
        Apoio.servidor();
        db = new DBManager(app).open();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void parar() throws Exception {
        Apoio.pararFila();
    }

    /** Types the municipality, clicks Sincronizar and waits for the server's answer. */
    private Login sincronizar(String municipio) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.EDIT_MUNICIPIO)).setText(municipio);
        login.findViewById(R.id.BTN_SINCRONIZAR).performClick();
        View progresso = login.findViewById(R.id.VW_PROGRESS);
        Apoio.esperar(() -> progresso.getVisibility() == View.GONE);
        return login;
    }

    /**
     * Yields null while nothing has been stored, which the last test relies on.
     */
    private String parametro(String coluna) {
        return db.getValueFromKey("tbl_parametros", "ID", coluna, "1");
    }

    @Test
    public void registraCampinasGuardaParametrosEAbreHome() throws Exception {
        Login login = sincronizar("Campinas");
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(parametro("APIKEY").isEmpty());
        assertEquals("Campinas", parametro("MUNICIPIO"));
        // Registration fills more than the key and municipality: all three GPS columns must be
        // stored as well.
        assertEquals("10", parametro("GPS_DISTANCIA"));
        assertEquals("3000", parametro("GPS_TIMER"));
        assertEquals("GPS", parametro("GPS_PROVIDER"));
    }

    @Test
    public void semConexaoMostraOErro() throws Exception {
        // Apoio.SEM_CONEXAO is the toast text the tests expect whenever there is no connection.
        Apoio.semConexao(app);
        Login login = sincronizar("Campinas");
        assertEquals(Apoio.SEM_CONEXAO, Apoio.textoDoToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void recusaMunicipioVazioEDesconhecido() throws Exception {
        // Both refusals run in one test, against the same database.
        Login vazio = sincronizar("");
        assertEquals("Preencha o campo Município", Apoio.textoDoToast());
        assertNull(shadowOf(vazio).getNextStartedActivity());

        Login desconhecido = sincronizar("Atlântida");
        assertEquals("Município não encontrado.", Apoio.textoDoToast());
        assertNull(shadowOf(desconhecido).getNextStartedActivity());
        // Neither refusal may leave an APIKEY behind.
        assertNull(parametro("APIKEY"));
    }
}
