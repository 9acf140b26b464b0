/*
 * Checks what VistoriaMapa puts on its osmdroid map when opened from the BTN_MAPA button of the
 * standalone and scheduled inspection lists. Points are inserted straight into tbl_pontos, keyed
 * by CODIGO_VISTORIA and TIPO_VISTORIA. The test reads back the Marker overlays in order, plus the
 * map centre, as four-decimal strings. The expected order puts the newest point first, and a
 * scheduled inspection's own location comes before its points.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map of an inspection's points, opened from the rows' BTN_MAPA. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaMapaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void abrirBanco() {
        db = new DBManager(app).open();
    }

    private void ponto(String codigo, int tipo, String latitude, String longitude) {
        ContentValues ponto = new ContentValues();
        ponto.put("CODIGO_VISTORIA", codigo);
        ponto.put("TIPO_VISTORIA", tipo);
        ponto.put("LATITUDE", latitude);
        ponto.put("LONGITUDE", longitude);
        db.insertData("tbl_pontos", ponto);
    }

    /** Taps BTN_MAPA on the list's first row and opens the map it asks for, without fetching tiles. */
    private VistoriaMapa abrirMapa(Class<? extends Activity> tela, String tipo) {
        Activity lista = Robolectric.buildActivity(tela).setup().get();
        ListView lv = lista.findViewById(R.id.lv);
        shadowOf(lv).populateItems();
        lv.getChildAt(0).findViewById(R.id.BTN_MAPA).performClick();
        Intent pedido = shadowOf(lista).getNextStartedActivity();
        assertEquals(tipo, pedido.getStringExtra("_tipo"));
        // The map is built in create, so tile downloads can be turned off here, before start and
        // resume put it on screen.
        ActivityController<VistoriaMapa> c = Robolectric.buildActivity(VistoriaMapa.class, pedido).create();
        c.get().map.setUseDataConnection(false);
        c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private List<String> marcadores(VistoriaMapa mapa) {
        List<String> posicoes = new ArrayList<>();
        // Only Marker overlays count, and the list keeps their overlay order.
        mapa.map.getOverlays().stream().filter(o -> o instanceof Marker)
                .forEach(o -> posicoes.add(texto(((Marker) o).getPosition())));
        return posicoes;
    }

    private static String texto(IGeoPoint p) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, and four
        // decimals match the inserted strings; for example, -22.901 prints as "-22.9010".
        return String.format(java.util.Locale.ROOT, "%.4f,%.4f", p.getLatitude(), p.getLongitude());
    }

    @Test
    public void mostraOsPontosDaAvulsaEDaAgendadaCentradoNoPrimeiro() {
        ContentValues avulsa = new ContentValues();
        avulsa.put("DESCRICAO", "Poda");
        // The first row of tbl_vistorias_avulsas, so ID 1, which matches the points'
        // CODIGO_VISTORIA "1" and the list's first row.
        db.insertData("tbl_vistorias_avulsas", avulsa);
        ponto("1", 1, "-22.9000", "-47.0600");
        ponto("1", 1, "-22.9010", "-47.0610");
        VistoriaMapa mapa = abrirMapa(VistoriaAvulsa.class, "1");
        // The second point inserted comes first, and the map is centred on it.
        assertEquals(List.of("-22.9010,-47.0610", "-22.9000,-47.0600"), marcadores(mapa));
        assertEquals("-22.9010,-47.0610", texto(mapa.map.getMapCenter()));

        ContentValues agendada = new ContentValues();
        agendada.put("DESCRICAO", "Calçada");
        agendada.put("LATITUDE", "-22.8000");
        agendada.put("LONGITUDE", "-47.1000");
        // The scheduled inspection also gets ID 1, so only TIPO_VISTORIA 2 tells its points apart
        // from the standalone ones.
        db.insertData("tbl_vistorias", agendada);
        ponto("1", 2, "-22.8010", "-47.1010");
        ponto("1", 2, "-22.8020", "-47.1020");
        mapa = abrirMapa(VistoriaAgendada.class, "2");
        // The inspection's own LATITUDE and LONGITUDE come first, then its points newest first;
        // the type-1 points above are not shown.
        assertEquals(List.of("-22.8000,-47.1000", "-22.8020,-47.1020", "-22.8010,-47.1010"), marcadores(mapa));
        assertEquals("-22.8000,-47.1000", texto(mapa.map.getMapCenter()));
    }

    @Test
    public void semPontosAbreSemMarcador() {
        ContentValues avulsa = new ContentValues();
        avulsa.put("DESCRICAO", "Poda");
        db.insertData("tbl_vistorias_avulsas", avulsa);
        // A standalone inspection without points still opens the map, with no marker at all.
        assertEquals(List.of(), marcadores(abrirMapa(VistoriaAvulsa.class, "1")));
    }
}
