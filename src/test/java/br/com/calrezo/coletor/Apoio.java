package br.com.calrezo.coletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.FcmVolley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the text of the app's toast, waiting for the web service's answer, the
 * app's request queue and the web service's stand-in (stubs/servidor_ws.py).
 */
final class Apoio {

    /** What a screen shows when the request could not reach the server (see semConexao). */
    static final String SEM_CONEXAO = "ERRO: com.android.volley.NoConnectionError: java.net.ConnectException: Connection refused";

    private static Process servidor;
    private static File pasta;

    private Apoio() {
    }

    static String textoDoToast() {
        TextView texto = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_error);
        return texto.getText().toString();
    }

    /** The meter tables as a phone gets them: city 1, condominium 10 measuring both, unit 100. */
    static void semearMedidores(DBManager db) {
        db.addCidade("1", "Campinas");
        db.addCondominio("10", "1", "Residencial Jardim", "Rua A, 100", "1", "1");
        db.addUnidade("100", "10", "Apto 11", "A", "1520", "300");
    }

    /** A real JPEG under the folder the app keeps the files of tbl_fotos in. */
    static File fotoNaPasta(Context app, String arquivo) throws IOException {
        File foto = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ggovcoletor/" + arquivo);
        foto.getParentFile().mkdirs();
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        return foto;
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (15 s at most). */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15_000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** The queue is bound to the first test's application: stop it so the next test makes its own. */
    static void pararFila() throws Exception {
        Field instancia = FcmVolley.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        FcmVolley fila = (FcmVolley) instancia.get(null);
        if (fila != null) {
            Field queue = FcmVolley.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(fila)).stop();
            instancia.set(null, null);
        }
    }

    /** Gives the app a queue whose every request fails to connect, as when the server is down. */
    static void semConexao(Context app) throws Exception {
        Field queue = FcmVolley.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        FcmVolley fila = FcmVolley.getInstance(app);
        ((RequestQueue) queue.get(fila)).stop();
        RequestQueue recusa = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                throw new ConnectException("Connection refused");
            }
        }));
        recusa.start();
        queue.set(fila, recusa);
    }

    /**
     * Starts the stand-in once for all tests, on the port of coletor.url (the pom reserves it), and
     * returns the folder where it keeps what it receives.
     */
    static synchronized File servidor() throws Exception {
        if (servidor == null) {
            pasta = Files.createTempDirectory("servidor_ws").toFile();
            int porta = URI.create(System.getProperty("coletor.url")).getPort();
            servidor = new ProcessBuilder("python3", "stubs/servidor_ws.py", String.valueOf(porta), pasta.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Process processo = servidor;
            Runtime.getRuntime().addShutdownHook(new Thread(processo::destroy));
            String linha = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
            assertTrue(linha, linha != null && linha.startsWith("PORT "));
        }
        return pasta;
    }

    /** A request straight to the stand-in, for what a test needs that another screen does in the app. */
    static JSONObject postar(JSONObject corpo) throws Exception {
        servidor();
        HttpURLConnection conexao = (HttpURLConnection) URI.create(System.getProperty("coletor.url")).toURL().openConnection();
        conexao.setRequestMethod("POST");
        conexao.setDoOutput(true);
        conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream saida = conexao.getOutputStream()) {
            saida.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(conexao.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
