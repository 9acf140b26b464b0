/*
 * Checks the Home menu against rows written straight into tbl_parametros. Before each test the
 * database is opened and the static Home.strMunicipio is set to null, so a value left by an
 * earlier test cannot keep Home open. One test reads the header text and follows each menu button
 * to the activity it starts. Another covers the tap sequence on the message text that opens
 * VistoriaParametros, including how its 4 s window behaves across a pause and resume. The last
 * shows Home finishing when no municipality is stored.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import br.com.calrezo.coletor.util.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The main menu shows token and municipality, opens the four areas and the parameters. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
        Home.strMunicipio = null;
    }

    /**
     * Clicks the view and returns the class name of the next started activity.
     * getNextStartedActivity consumes that intent, so successive calls each see only their own
     * click. A click that starts nothing makes this throw on null.
     */
    private String abreAoClicar(Home home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mostraTokenEMunicipioEAbreAsAreas() {
        // The header shows this ANDROID_ID value after "Token:".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "token-abc");
        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        parametros.put("MUNICIPIO", "Vila Verde");
        db.insertData("tbl_parametros", parametros);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertFalse(home.isFinishing());
        String versao = ((TextView) home.findViewById(R.id.TXT_HOME_VERSAO)).getText().toString();
        assertTrue(versao, versao.contains("Token:token-abc") && versao.contains("Registrado para: Vila Verde"));

        assertEquals(PatrimonioArboreo.class.getName(), abreAoClicar(home, R.id.BTN_PATRIMONIO_ARBOREO));
        assertEquals(VistoriaAvulsa.class.getName(), abreAoClicar(home, R.id.BTN_VISTORIA_AVUSA));
        assertEquals(VistoriaAgendada.class.getName(), abreAoClicar(home, R.id.BTN_MINHAS_VISTORIAS));
        assertEquals(Configuracoes.class.getName(), abreAoClicar(home, R.id.BTN_CONFIGURACOES));

        TextView mensagem = home.findViewById(R.id.TXT_HOME_MENSAGEM);
        // Ten taps start nothing, and the eleventh tap, made by abreAoClicar below, opens
        // VistoriaParametros. The threshold therefore lies between 10 and 11 taps inside the
        // window.
        for (int i = 0; i < 10; i++) {
            mensagem.performClick();
        }
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(VistoriaParametros.class.getName(), abreAoClicar(home, R.id.TXT_HOME_MENSAGEM));
    }

    /** Each resume restarts the 4 s tap window instead of adding a second reset chain. */
    @Test
    public void voltarATelaReiniciaAJanelaDosToques() {
        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        parametros.put("MUNICIPIO", "Vila Verde");
        db.insertData("tbl_parametros", parametros);
        ActivityController<Home> tela = Robolectric.buildActivity(Home.class).setup();
        // Two seconds pass before the pause and resume, so the window restarted on resume ends 2 s
        // later than the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.pause().resume();
        TextView mensagem = tela.get().findViewById(R.id.TXT_HOME_MENSAGEM);
        for (int i = 0; i < 6; i++) {
            mensagem.performClick();
        }
        // At 4.5 s the window from the first resume has run out. The window restarted at 2 s lasts
        // until 6 s, so the 6 earlier taps must still count. Adding 4 more taps makes 10, which
        // starts nothing, and the eleventh opens VistoriaParametros.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        for (int i = 0; i < 4; i++) {
            mensagem.performClick();
        }
        assertNull(shadowOf(tela.get()).getNextStartedActivity());
        assertEquals(VistoriaParametros.class.getName(), abreAoClicar(tela.get(), R.id.TXT_HOME_MENSAGEM));
    }

    @Test
    public void semMunicipioFecha() {
        // With no tbl_parametros row and strMunicipio null, Home finishes during setup.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertTrue(home.isFinishing());
    }
}
