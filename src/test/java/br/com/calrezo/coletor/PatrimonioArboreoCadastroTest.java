/*
 * Tests the tree registration form with fine location granted and the GPS provider enabled before
 * each test. The first test walks the validation count down: three empty fields at first, then one
 * after a simulated GPS fix fills latitude and longitude. A full save then finishes the screen and
 * writes one tbl_arvores row. The second test checks that tearing the screen down leaves nothing
 * scheduled on the main looper.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.calrezo.coletor.util.DBManager;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Record a tree with its GPS fix, code and spinner choices. */
@RunWith(RobolectricTestRunner.class)
public class PatrimonioArboreoCadastroTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private String texto(PatrimonioArboreoCadastro tela, int id) {
        return ((EditText) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void gravaArvoreComFixEAvisaCamposVazios() {
        PatrimonioArboreoCadastro tela = Robolectric.buildActivity(PatrimonioArboreoCadastro.class).setup().get();
        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        // The count is part of the text, with the plural form here and the singular form for one
        // field below.
        assertEquals("Existem 3 campos não preenchidos.", Apoio.textoDoToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5505);
        fix.setLongitude(-46.6333);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling lets the location update reach the coordinate fields before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The coordinates appear exactly as the fix gave them, with no added decimals.
        assertEquals("-23.5505", texto(tela, R.id.EDIT_LATITUDE));
        assertEquals("-46.6333", texto(tela, R.id.EDIT_LONGITUDE));

        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        assertEquals("Existe 1 campo não preenchido.", Apoio.textoDoToast());
        assertFalse(tela.isFinishing());
        // A refused save keeps the screen open and writes no tree.
        assertTrue(db.getListagemArvores().isEmpty());

        ((EditText) tela.findViewById(R.id.EDIT_CODIGO)).setText("ARV-7");
        ((Spinner) tela.findViewById(R.id.SPI_ESPECIE)).setSelection(1);
        ((Spinner) tela.findViewById(R.id.SPI_RISCO)).setSelection(2);
        tela.findViewById(R.id.BTN_GRAVAR).performClick();
        // Spinner positions are stored as text: ESPECIE index 1 saves as Sibipiruna and RISCO
        // index 2 as Alto. Reordering those lists changes what is stored and breaks the checks
        // below.
        assertTrue(tela.isFinishing());

        List<HashMap<String, String>> arvores = db.getListagemArvores();
        assertEquals(1, arvores.size());
        HashMap<String, String> arvore = arvores.get(0);
        assertEquals("ARV-7", arvore.get("CODIGO"));
        assertEquals("-23.5505", arvore.get("LATITUDE"));
        assertEquals("-46.6333", arvore.get("LONGITUDE"));
        assertEquals("Sibipiruna", arvore.get("ESPECIE"));
        assertEquals("Alto", arvore.get("RISCO"));
        // PORTE was never set, so Pequeno is the value its spinner holds by default.
        assertEquals("Pequeno", arvore.get("PORTE"));
    }

    @Test
    public void fecharATelaParaOPiscarDoGps() {
        ActivityController<PatrimonioArboreoCadastro> tela = Robolectric.buildActivity(PatrimonioArboreoCadastro.class).setup();
        // The screen runs for 2 s so that any repeating GPS task is under way before teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Duration.ZERO means nothing is left scheduled on the main looper. Every delayed task the
        // screen posted must be gone once it is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
