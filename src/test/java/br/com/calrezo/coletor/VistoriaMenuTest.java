/*
 * Checks VistoriaMenu, the screen that shows an inspection's header and records GPS points for it.
 * Fixes are pushed through the shadow LocationManager, and time moves only by idling the main
 * looper. This lets the test control both when a fix arrives and when the screen's timed work
 * runs. It checks the current-point button and the auto-point mode that stores a point for each
 * new fix. It also checks that closing the screen stops location updates and leaves nothing
 * scheduled.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import br.com.calrezo.coletor.util.DBManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The inspection menu shows its header and stores the manual point and the auto-points. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
        // These static fields outlive a single screen, so they are cleared to keep a position from
        // an earlier test from passing for a fix.
        VistoriaMenu.strLatitude = null;
        VistoriaMenu.strLongitude = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and GPS enabled, the screen can register for location
        // updates without a prompt.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double latitude, double longitude) {
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(latitude);
        local.setLongitude(longitude);
        local.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered at that moment, so the screen
        // only receives it once it has registered.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(local);
    }

    /** Stores standalone inspection 1 and returns the Intent that opens its menu. */
    private Intent avulsaNoMenu() {
        // The first row in the table, so ID 1, which is the _codigo the menu is opened with.
        ContentValues avulsa = new ContentValues();
        avulsa.put("DATAHORA", "01/02/2024 10:00:00");
        avulsa.put("DESCRICAO", "Poda na praça");
        db.insertData("tbl_vistorias_avulsas", avulsa);
        Intent intent = new Intent(app, VistoriaMenu.class).putExtra("_tipo", "avulsa").putExtra("_codigo", "1");
        return intent;
    }

    private void esperar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    @Test
    public void gravaPontoAtualEAutoPontosACadaNovoFix() {
        Intent intent = avulsaNoMenu();
        // A screen opened earlier and closed later keeps its own connection to itself.
        ActivityController<VistoriaAvulsa> lista = Robolectric.buildActivity(VistoriaAvulsa.class).setup();
        VistoriaMenu tela = Robolectric.buildActivity(VistoriaMenu.class, intent).setup().get();
        // The list is destroyed only after the menu has opened, and the menu must still read and
        // write the database afterwards.
        lista.pause().stop().destroy();
        // The header shows the code followed by the type in parentheses.
        assertEquals("1 (Avulsa)", ((TextView) tela.findViewById(R.id.txt_protocolo)).getText().toString());
        assertEquals("Poda na praça", ((TextView) tela.findViewById(R.id.txt_descricao)).getText().toString());

        esperar(2);
        fix(-23.5, -46.6);
        esperar(3);
        // Within three seconds of the fix the screen shows its latitude.
        assertEquals("-23.5", ((TextView) tela.findViewById(R.id.txt_latitude)).getText().toString());
        tela.findViewById(R.id.BTN_PONTOATUAL).performClick();
        // getListaPontos takes the code and then the type; here that is standalone inspection 1
        // with type 1.
        List<HashMap<String, String>> pontos = db.getListaPontos("1", "1");
        assertEquals(1, pontos.size());
        assertEquals("-23.5", pontos.get(0).get("latitude"));
        assertEquals("-46.6", pontos.get(0).get("longitude"));

        tela.findViewById(R.id.BTN_AUTOPONTO).performClick();
        esperar(3);
        // Starting auto-point stores the fix already known, giving a second point.
        assertEquals(2, db.getListaPontos("1", "1").size());
        esperar(6);
        // Six more seconds without a new fix add nothing, so auto-point stores a point per fix,
        // not per time.
        assertEquals(2, db.getListaPontos("1", "1").size());
        fix(-23.51, -46.61);
        esperar(3);
        pontos = db.getListaPontos("1", "1");
        assertEquals(3, pontos.size());
        // The newest fix is the first entry, as the list is ordered newest first.
        assertEquals("-23.51", pontos.get(0).get("latitude"));
        assertEquals("-46.61", pontos.get(0).get("longitude"));
    }

    @Test
    public void fecharATelaParaOsLacosEOGps() {
        Intent intent = avulsaNoMenu();
        ActivityController<VistoriaMenu> tela = Robolectric.buildActivity(VistoriaMenu.class, intent).setup();
        esperar(3);
        LocationManager gps = app.getSystemService(LocationManager.class);
        // Three seconds after opening, the screen has exactly one location listener.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        tela.pause().stop().destroy();
        esperar(10);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        // Duration.ZERO here means no task is pending on the main looper, so the screen's
        // repeating work stopped along with it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
