package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

/** Configuracoes (Enviar) -> ConfiguracoesEnviarDados sends inspections, points and photos. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesEnviarDadosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() throws Exception {
        db = new DBManager(app).open();
        JSONObject registro = Apoio.postar(new JSONObject().put("route", "Registro").put("token", "x").put("municipio", "Sorocaba"));
        inserir("tbl_parametros", "ID", "1", "APIKEY", registro.getString("apikey"));
        // One ad-hoc inspection and one scheduled one, then one point of code 1 for each type.
        inserir("tbl_vistorias_avulsas", "DATAHORA", "02/04/2024 10:00:00", "DESCRICAO", "Poda irregular", "RELATO_VISTORIA", "Galhos cortados");
        inserir("tbl_vistorias", "CODIGO", "2001", "PROTOCOLO", "2024/000871", "RELATO_VISTORIA", "Calçada levantada");
        inserir("tbl_pontos", "CODIGO_VISTORIA", "1", "TIPO_VISTORIA", "1", "LATITUDE", "-23.50", "LONGITUDE", "-47.45");
        inserir("tbl_pontos", "CODIGO_VISTORIA", "1", "TIPO_VISTORIA", "2", "LATITUDE", "-23.51", "LONGITUDE", "-47.46");
        // Three photo rows: the test later gives the first a real JPEG and the second a file that
        // is not an image, while the third never gets a file.
        inserir("tbl_fotos", "CODIGO_VISTORIA", "1", "TIPO_VISTORIA", "1", "ARQUIVO", "avulsa_1_envio.jpg");
        inserir("tbl_fotos", "CODIGO_VISTORIA", "1", "TIPO_VISTORIA", "1", "ARQUIVO", "avulsa_1_corrompida.jpg");
        inserir("tbl_fotos", "CODIGO_VISTORIA", "1", "TIPO_VISTORIA", "2", "ARQUIVO", "agendada_sem_arquivo.jpg");
    }

    @After
    public void parar() throws Exception {
        Apoio.pararFila();
    }

    /**
     * Takes column and value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * column.
     */
    private void inserir(String tabela, String... colunasEValores) {
        ContentValues valores = new ContentValues();
        for (int i = 0; i < colunasEValores.length; i += 2) {
            valores.put(colunasEValores[i], colunasEValores[i + 1]);
        }
        db.insertData(tabela, valores);
    }

    private int linhas(String tabela) {
        // Counts the rows whose ID is above 0.
        return db.getTotalRegistros(tabela, "ID", ">", "0");
    }

    @Test
    public void validaColetorEnviaTudoEApagaOQueOServidorConfirma() throws Exception {
        File recebidos = Apoio.servidor();
        File foto = Apoio.fotoNaPasta(app, "avulsa_1_envio.jpg");
        // Undecodable, as on a phone: BitmapFactory then answers null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Replaces the second JPEG with plain text so it can no longer be decoded.
        Files.write(Apoio.fotoNaPasta(app, "avulsa_1_corrompida.jpg").toPath(), "sem imagem".getBytes());

        Configuracoes conf = Robolectric.buildActivity(Configuracoes.class).setup().get();
        EditText pin = conf.findViewById(R.id.EDIT_PIN);
        View progresso = conf.findViewById(R.id.VW_PROGRESS);
        // 0000 is refused and no screen starts; the wait ends when the progress view is hidden
        // again.
        pin.setText("0000");
        conf.findViewById(R.id.BTN_ENVIAR_DADOS).performClick();
        Apoio.esperar(() -> progresso.getVisibility() == View.GONE);
        assertEquals("PIN inválido.", Apoio.textoDoToast());
        assertNull(shadowOf(conf).getNextStartedActivity());

        // 5678 is accepted, and the started Intent carries collector "3" and a non-empty protocol
        // for ConfiguracoesEnviarDados.
        pin.setText("5678");
        conf.findViewById(R.id.BTN_ENVIAR_DADOS).performClick();
        Apoio.esperar(() -> shadowOf(conf).peekNextStartedActivity() != null);
        Intent pedido = shadowOf(conf).getNextStartedActivity();
        assertEquals("3", pedido.getStringExtra("_coletor"));
        assertTrue(pedido.getStringExtra("_protocolo").length() > 0);

        ConfiguracoesEnviarDados envio = Robolectric.buildActivity(ConfiguracoesEnviarDados.class, pedido).setup().get();
        envio.findViewById(R.id.BTN_CONFIRMAR).performClick();
        Apoio.esperar(() -> !foto.exists());
        assertEquals(0, linhas("tbl_vistorias_avulsas"));
        assertEquals(0, linhas("tbl_vistorias"));
        assertEquals(0, linhas("tbl_pontos"));
        // The inspection and point tables are emptied, while two of the three photo rows stay, the
        // one without a file among them.
        assertEquals(2, linhas("tbl_fotos"));
        assertEquals(1, (int) db.getTotalRegistros("tbl_fotos", "ARQUIVO", "=", "agendada_sem_arquivo.jpg"));
        assertTrue(new File(recebidos, "fotos/avulsa_1_envio.jpg").isFile());
        assertEquals("O arquivo agendada_sem_arquivo.jpg não foi encontrado para envio!", Apoio.textoDoToast());

        // The missing photo ends the send too: the overlay's 100 ms poll hides it, the list is reloaded.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, envio.findViewById(R.id.VW_PROGRESS).getVisibility());
        ListView lista = envio.findViewById(R.id.lv);
        // Row 2 of the reloaded list is the photo count, now 2.
        TextView fotos = lista.getAdapter().getView(2, null, lista).findViewById(R.id.txt_subtitulo);
        assertEquals("2", fotos.getText().toString());
    }

    @Test
    public void envioRecusadoOuSemConexaoDevolveOBotao() throws Exception {
        Intent pedido = new Intent(app, ConfiguracoesEnviarDados.class).putExtra("_coletor", "3").putExtra("_protocolo", "desconhecido");
        ConfiguracoesEnviarDados envio = Robolectric.buildActivity(ConfiguracoesEnviarDados.class, pedido).setup().get();
        View botao = envio.findViewById(R.id.BTN_CONFIRMAR);
        botao.performClick();
        // The button hides while the request runs and comes back when it is refused.
        assertEquals(View.GONE, botao.getVisibility());
        Apoio.esperar(() -> botao.getVisibility() == View.VISIBLE);
        assertEquals("Protocolo não reconhecido.", Apoio.textoDoToast());

        // From here every request fails to connect.
        Apoio.semConexao(app);
        botao.performClick();
        Apoio.esperar(() -> botao.getVisibility() == View.VISIBLE);
        assertEquals(Apoio.SEM_CONEXAO, Apoio.textoDoToast());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The progress overlay is hidden after its poll in this case too.
        assertEquals(View.GONE, envio.findViewById(R.id.VW_PROGRESS).getVisibility());
        // Neither refused send removes local rows.
        assertEquals(1, linhas("tbl_vistorias_avulsas"));
    }
}
