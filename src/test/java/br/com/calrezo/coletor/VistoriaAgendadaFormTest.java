/*
 * Drives the scheduled-inspection flow end to end through real activities on Robolectric. A row
 * stored directly in tbl_vistorias must appear in the VistoriaAgendada list, and its BTN_EDITAR
 * must open VistoriaAgendadaForm for that row's ID. That form must refuse an empty report, then
 * store a filled one in RELATO_VISTORIA. The list, the form and the test share the database opened
 * through DBManager, so each step reads what the previous one wrote.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.calrezo.coletor.util.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** List the scheduled inspections and write an inspection's report. */
@RunWith(RobolectricTestRunner.class)
public class VistoriaAgendadaFormTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        // Opened before any activity is built, so the test can seed rows and later read back what
        // the form stored.
        db = new DBManager(app).open();
    }

    @Test
    public void listaEGravaRelatoERecusaRelatoVazio() {
        ContentValues vistoria = new ContentValues();
        vistoria.put("PROTOCOLO", "2024/77");
        vistoria.put("CODIGO", 77);
        vistoria.put("DATAHORA", "01/02/2024 10:00:00");
        vistoria.put("DESCRICAO", "Árvore caída");
        vistoria.put("RELATO_SOLICITANTE", "Caiu sobre a calçada");
        // The table starts empty, so this row gets ID 1; the extra and the read-back below use
        // that ID, not the CODIGO value 77.
        db.insertData("tbl_vistorias", vistoria);

        VistoriaAgendada lista = Robolectric.buildActivity(VistoriaAgendada.class).setup().get();
        ListView lv = lista.findViewById(R.id.lv);
        assertEquals(1, lv.getAdapter().getCount());
        View linha = lv.getAdapter().getView(0, null, lv);
        assertEquals("Árvore caída", ((TextView) linha.findViewById(R.id.txt_titulo)).getText().toString());
        assertEquals("2024/77", ((TextView) linha.findViewById(R.id.txt_codigo)).getText().toString());
        linha.findViewById(R.id.BTN_EDITAR).performClick();
        Intent editar = shadowOf(lista).getNextStartedActivity();
        assertEquals(VistoriaAgendadaForm.class.getName(), editar.getComponent().getClassName());
        // The form is addressed by the row's ID as a string, which is why this is "1" rather than
        // the CODIGO value.
        assertEquals("1", editar.getStringExtra("_codigo"));

        VistoriaAgendadaForm form = Robolectric.buildActivity(VistoriaAgendadaForm.class, editar).setup().get();
        assertEquals("Árvore caída", ((TextView) form.findViewById(R.id.txt_descricao)).getText().toString());
        form.findViewById(R.id.BTN_GRAVAR).performClick();
        // With the report field still empty, saving shows this toast and leaves the form open.
        assertEquals("O Relato da Vistoria é de preenchimento obrigatório!", Apoio.textoDoToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.EDIT_RELATO_VISTORIA)).setText("Árvore removida");
        form.findViewById(R.id.BTN_GRAVAR).performClick();
        assertTrue(form.isFinishing());
        // A finishing form and the new text under ID 1 show that the report went to the same row
        // that was listed.
        assertEquals("Árvore removida", db.getValueFromKey("tbl_vistorias", "ID", "RELATO_VISTORIA", "1"));
    }
}
