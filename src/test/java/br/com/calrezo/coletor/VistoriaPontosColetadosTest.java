/*
 * Checks VistoriaPontosColetados, which lists the points of one inspection chosen by the _tipo and
 * _codigo extras, shows their count, and deletes them after a confirmation. The four points stored
 * here differ in code or type. This lets the test show that listing, counting and deleting touch
 * only the matching points.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.calrezo.coletor.util.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The collected points of one inspection, with their count, and deleting them all. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaPontosColetadosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
    }

    /**
     * Stores a point with a fixed time and longitude; only the code, type and latitude change
     * between calls.
     */
    private void gravarPonto(int vistoria, int tipo, String latitude) {
        ContentValues ponto = new ContentValues();
        ponto.put("DATAHORA", "01/02/2024 10:00:00");
        ponto.put("CODIGO_VISTORIA", vistoria);
        ponto.put("TIPO_VISTORIA", tipo);
        ponto.put("LATITUDE", latitude);
        ponto.put("LONGITUDE", "-46.6");
        db.insertData("tbl_pontos", ponto);
    }

    @Test
    public void listaContaEExcluiSoOsPontosDaVistoria() {
        // Two points match inspection 5 with type 1; the third has another type, and the fourth
        // another code.
        gravarPonto(5, 1, "-23.1");
        gravarPonto(5, 1, "-23.2");
        gravarPonto(5, 2, "-23.3");
        gravarPonto(6, 1, "-23.4");

        // _tipo "avulsa" selects the type-1 points.
        Intent intent = new Intent(app, VistoriaPontosColetados.class).putExtra("_tipo", "avulsa").putExtra("_codigo", "5");
        VistoriaPontosColetados tela = Robolectric.buildActivity(VistoriaPontosColetados.class, intent).setup().get();
        TextView total = tela.findViewById(R.id.txt_total_pontos_obtidos);
        // Only the two matching points are counted.
        assertEquals("2 ponto(s) obtido(s) através do auto-ponto.", total.getText().toString());
        ListView lista = tela.findViewById(R.id.lv);
        assertEquals(2, lista.getAdapter().getCount());
        TextView latitude = lista.getAdapter().getView(1, null, lista).findViewById(R.id.txt_latitude);
        // Row 1 holds the first point inserted, so the list is newest first.
        assertEquals("-23.1", latitude.getText().toString());

        tela.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion posted by the confirmation before the counts below.
        shadowOf(Looper.getMainLooper()).idle();

        // The count label is updated on the same screen after the deletion.
        assertEquals("0 ponto(s) obtido(s) através do auto-ponto.", total.getText().toString());
        assertEquals(0, db.getListaPontos("5", "1").size());
        // The points of another type or another inspection remain.
        assertEquals(1, db.getListaPontos("5", "2").size());
        assertEquals(1, db.getListaPontos("6", "1").size());
    }
}
