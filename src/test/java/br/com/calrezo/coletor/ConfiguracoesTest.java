/*
 * Drives the Configuracoes screen under Robolectric. Each test types a PIN, clicks the receive
 * button and checks which scheduled inspections end up in the local database. Setup registers the
 * device with the test server through Apoio.postar and stores the returned apikey in row 1 of
 * tbl_parametros, so the screen has a key to send. Apoio.pararFila runs after every test. The
 * cases cover a successful receive followed by a repeat that must add nothing, a missing
 * connection, and a PIN that is refused.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;

import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Configuracoes receives the collector's scheduled inspections and confirms them. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() throws Exception {
        db = new DBManager(app).open();
        // The municipality posted here matches the MUNICIPIO stored below. getString throws if the
        // answer has no apikey field, which fails setup before any test runs.
        JSONObject registro = Apoio.postar(new JSONObject().put("route", "Registro").put("token", "x").put("municipio", "Campinas"));
        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        parametros.put("MUNICIPIO", "Campinas");
        parametros.put("APIKEY", registro.getString("apikey"));
        db.insertData("tbl_parametros", parametros);
    }

    @After
    public void parar() throws Exception {
        Apoio.pararFila();
    }

    /**
     * Builds a fresh activity through its whole lifecycle, so each call reads tbl_parametros
     * again. The helper does not wait for the receive to end, so each caller waits on isFinishing
     * or on the progress view.
     */
    private Configuracoes receber(String pin) {
        Configuracoes tela = Robolectric.buildActivity(Configuracoes.class).setup().get();
        ((EditText) tela.findViewById(R.id.EDIT_PIN)).setText(pin);
        tela.findViewById(R.id.BTN_RECEBER_DADOS).performClick();
        return tela;
    }

    @Test
    public void recebeVistoriasConfirmaENaoRecebeDeNovo() throws Exception {
        Configuracoes primeira = receber("1234");
        // A successful receive ends with the screen finishing, and the database is read only after
        // that.
        Apoio.esperar(primeira::isFinishing);
        ArrayList<HashMap<String, String>> vistorias = db.getListagemVistoriasAgendada();
        // Index 0 must be code 1001 and index 1 code 1002, so this depends on the order in which
        // getListagemVistoriasAgendada returns rows.
        assertEquals(2, vistorias.size());
        assertEquals("1001", vistorias.get(0).get("codigo"));
        assertEquals("2024/004512", vistorias.get(0).get("protocolo"));
        assertEquals("Vistoria de árvore com risco de queda", vistorias.get(0).get("descricao"));
        assertEquals("1002", vistorias.get(1).get("codigo"));
        assertEquals("2024/004538", vistorias.get(1).get("protocolo"));

        // Receiving again with the same PIN must report 0 records and leave the count at 2.
        // Inspections already confirmed are not delivered again, and no duplicate rows are added.
        Configuracoes segunda = receber("1234");
        Apoio.esperar(segunda::isFinishing);
        assertEquals("0 registro(s) recebido(s).", Apoio.textoDoToast());
        assertEquals(2, db.getListagemVistoriasAgendada().size());
    }

    @Test
    public void semConexaoReceberEEnviarMostramOErro() throws Exception {
        Apoio.semConexao(app);
        Configuracoes tela = receber("1234");
        View progresso = tela.findViewById(R.id.VW_PROGRESS);
        // Without a connection the screen stays open, so the test waits for the progress view to
        // hide instead.
        Apoio.esperar(() -> progresso.getVisibility() == View.GONE);
        assertEquals(Apoio.SEM_CONEXAO, Apoio.textoDoToast());
        tela.findViewById(R.id.BTN_ENVIAR_DADOS).performClick();
        // Progress must show again right after the send click, and once it hides the screen must
        // still be open.
        assertEquals(View.VISIBLE, progresso.getVisibility());
        Apoio.esperar(() -> progresso.getVisibility() == View.GONE);
        assertFalse(tela.isFinishing());
    }

    @Test
    public void pinErradoMostraMensagemDoServidor() throws Exception {
        Configuracoes tela = receber("0000");
        View progresso = tela.findViewById(R.id.VW_PROGRESS);
        // The refused PIN shows this message, keeps the screen open and stores no inspection.
        Apoio.esperar(() -> progresso.getVisibility() == View.GONE);
        assertEquals("PIN inválido.", Apoio.textoDoToast());
        assertFalse(tela.isFinishing());
        assertTrue(db.getListagemVistoriasAgendada().isEmpty());
    }
}
