/*
 * Tests the upload that PatrimonioArboreo starts from pull to refresh. Before each test one tree
 * and one photo row pointing at arvore_1_envio.jpg are written, and Apoio.pararFila runs after
 * each test. The main case registers with the test server and adds two more photo rows, one whose
 * file is not an image and one with no file at all. After the upload, the tree and the sent photo
 * are gone locally, the server holds the sent file, and the other two rows remain. The last two
 * cases check that no connection, or a key the server refuses, keeps the tree and clears both
 * progress indicators.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.calrezo.coletor.util.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** PatrimonioArboreo's pull to refresh sends the trees, then each tree photo. */
@RunWith(RobolectricTestRunner.class)
public class PatrimonioArboreoEnvioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBManager db;

    @Before
    public void preparar() {
        db = new DBManager(app).open();
        ContentValues arvore = new ContentValues();
        arvore.put("UID", "uid-envio-1");
        arvore.put("DATAHORA", "01/04/2024 09:00:00");
        arvore.put("LATITUDE", "-23.501530");
        arvore.put("LONGITUDE", "-47.452620");
        arvore.put("CODIGO", "A-17");
        arvore.put("ESPECIE", "Ipê");
        arvore.put("OBSERVACOES", "");
        db.insertData("tbl_arvores", arvore);
        fotoDaArvore("arvore_1_envio.jpg");
    }

    @After
    public void parar() throws Exception {
        Apoio.pararFila();
    }

    /**
     * Every photo row added here has CODIGO_VISTORIA 1 and TIPO_VISTORIA 3; only ARQUIVO changes
     * between calls.
     */
    private void fotoDaArvore(String arquivo) {
        ContentValues foto = new ContentValues();
        foto.put("DATAHORA", "01/04/2024 09:01:00");
        foto.put("CODIGO_VISTORIA", 1);
        foto.put("TIPO_VISTORIA", 3);
        foto.put("ARQUIVO", arquivo);
        db.insertData("tbl_fotos", foto);
    }

    /**
     * Writes row 1 of tbl_parametros with only the APIKEY column filled.
     */
    private void guardarApikey(String apikey) {
        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        parametros.put("APIKEY", apikey);
        db.insertData("tbl_parametros", parametros);
    }

    /** There is no public way to fire the pull to refresh, so its listener is called directly. */
    private PatrimonioArboreo puxarParaAtualizar() throws Exception {
        PatrimonioArboreo tela = Robolectric.buildActivity(PatrimonioArboreo.class).setup().get();
        SwipeRefreshLayout camada = tela.findViewById(R.id.swiperefreshlayout);
        // Setting refreshing first matches what the real gesture leaves behind. The failure tests
        // later expect it to be switched off.
        camada.setRefreshing(true);
        // mListener is a private field of SwipeRefreshLayout, so getDeclaredField throws
        // NoSuchFieldException if the library names it differently.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(camada)).onRefresh();
        return tela;
    }

    @Test
    public void enviaArvoreEFotoEApagaOQueOServidorConfirma() throws Exception {
        // Apoio.servidor returns the directory where the server keeps what it receives, with
        // photos in its fotos subfolder.
        File recebidos = Apoio.servidor();
        guardarApikey(Apoio.postar(new JSONObject().put("route", "Registro").put("token", "x").put("municipio", "Sorocaba")).getString("apikey"));
        File foto = Apoio.fotoNaPasta(app, "arvore_1_envio.jpg");
        fotoDaArvore("arvore_corrompida.jpg");
        // Undecodable, as on a phone: BitmapFactory then answers null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(Apoio.fotoNaPasta(app, "arvore_corrompida.jpg").toPath(), "sem imagem".getBytes());
        fotoDaArvore("arvore_sem_arquivo.jpg");

        PatrimonioArboreo tela = puxarParaAtualizar();
        // The sent photo's file disappearing is the signal that the run has progressed far enough
        // to check the rest.
        Apoio.esperar(() -> !foto.exists());
        // Confirmed trees are removed both from the table and from the list on screen.
        assertEquals(0, (int) db.getTotalRegistros("tbl_arvores", "ID", ">", "0"));
        assertEquals(0, ((ListView) tela.findViewById(R.id.lv)).getAdapter().getCount());
        assertEquals(1, (int) db.getTotalRegistros("tbl_fotos", "ARQUIVO", "=", "arvore_sem_arquivo.jpg"));
        // Three photo rows went in and only arvore_1_envio.jpg was sent and deleted, so 2 rows
        // remain: the undecodable one and the one whose file never existed.
        assertEquals(2, (int) db.getTotalRegistros("tbl_fotos", "ID", ">", "0"));
        assertTrue(new File(recebidos, "fotos/arvore_1_envio.jpg").isFile());
        // The missing file is reported by name. The undecodable file raises no message that this
        // test checks; it only stays in the table.
        assertEquals("O arquivo arvore_sem_arquivo.jpg não foi encontrado para envio!", Apoio.textoDoToast());
        assertEquals(View.GONE, tela.findViewById(R.id.LN_ENVIANDO_DADOS).getVisibility());
    }

    @Test
    public void semConexaoMostraOErroEEncerraOEnvio() throws Exception {
        guardarApikey("chave");
        Apoio.semConexao(app);
        PatrimonioArboreo tela = puxarParaAtualizar();
        // Nothing is deleted in this case, so the test waits for the first toast instead.
        Apoio.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Apoio.SEM_CONEXAO, Apoio.textoDoToast());
        assertEquals(1, (int) db.getTotalRegistros("tbl_arvores", "ID", ">", "0"));
        assertEquals(View.GONE, tela.findViewById(R.id.LN_ENVIANDO_DADOS).getVisibility());
        assertFalse(((SwipeRefreshLayout) tela.findViewById(R.id.swiperefreshlayout)).isRefreshing());
    }

    @Test
    public void chaveRecusadaMostraMensagemEGuardaArvore() throws Exception {
        Apoio.servidor();
        // A key the server never issued gets the refusal message, and the tree is kept.
        guardarApikey("chave-que-o-servidor-nao-emitiu");
        PatrimonioArboreo tela = puxarParaAtualizar();
        Apoio.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Chave de acesso inválida.", Apoio.textoDoToast());
        assertEquals(1, (int) db.getTotalRegistros("tbl_arvores", "ID", ">", "0"));
        assertEquals(View.GONE, tela.findViewById(R.id.LN_ENVIANDO_DADOS).getVisibility());
        assertFalse(((SwipeRefreshLayout) tela.findViewById(R.id.swiperefreshlayout)).isRefreshing());
    }
}
