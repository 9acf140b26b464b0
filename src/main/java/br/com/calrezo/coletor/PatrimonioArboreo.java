/*
 * Lists the locally stored tree records and uploads them to Utils.URL_POST. Pulling to refresh
 * turns the tree and photo rows into JSON lists, and EnviarDados posts all tree rows in one
 * request. On a "100" reply it deletes the tree IDs the server returns, reloads the list and calls
 * EnviarFotos. EnviarFotos posts each photo row separately as base64 JPEG, and each reply deletes
 * the row and file the server names. ContarFoto counts the photos handled and reloads the list
 * after the last one. The counters numContador and numContadorTotal, the ListagemFotos snapshot
 * and strDir are shared across these steps and the asynchronous Volley callbacks, so the steps
 * depend on this order.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.calrezo.coletor.adapters.PatrimonioArboreoAdapter;
import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.FcmVolley;
import br.com.calrezo.coletor.util.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrimonioArboreo extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private DBManager dbManager;

    private Context mContext;
    View view;

    /**
     * Static so the static getUpdateLista can set an adapter on it; it holds the ListView found by
     * the latest onCreate.
     */
    private static ListView lvItens;
    ArrayList<HashMap<String, String>> ListagemParaListview;
    ArrayList<HashMap<String, String>> ListagemArvores, ListagemFotos;
    /**
     * JSON copies of ListagemArvores and ListagemFotos, rebuilt in onRefresh before EnviarDados
     * reads them.
     */
    List<JSONObject> jObjArvores, jObjFotos;
    private Boolean bolEnviando;
    View ViewPROGRESS;
    /**
     * strDir is the photo folder path ending in a slash; file names from the database are appended
     * to it directly.
     */
    String strColetor, strDir;
    /**
     * numContador first counts the tree rows deleted in EnviarDados, then is reset and reused by
     * EnviarFotos to count handled photos against numContadorTotal.
     */
    Integer numContador, numContadorTotal;
    LinearLayout LN_ENVIANDO_DADOS;
    ImageButton img_voltar, img_add;

    /**
     * Start-up defaults only; strDir gets its real value in onCreate.
     */
    public PatrimonioArboreo() {
        numContador      = 0;
        numContadorTotal = 0;
        bolEnviando      = false;

        strColetor 	= null;
        strDir      = null;

        ListagemArvores = null;
        ListagemFotos   = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patrimonio_arboreo);

        mContext = PatrimonioArboreo.this;

        view = this.getWindow().getDecorView();

        ViewPROGRESS         = findViewById(R.id.VW_PROGRESS);
        LN_ENVIANDO_DADOS    = findViewById(R.id.LN_ENVIANDO_DADOS);
        lvItens              = findViewById(R.id.lv);
        // The progress view stays visible until getLista, called from onResume, hides it.
        ViewPROGRESS.setVisibility(View.VISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);

        // personalizar o Actionbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0); // Retira a sombra abaixo do ACTIONBAR
        View customView = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(customView);
        (customView.findViewById(R.id.btn_voltar)).setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);

        strColetor 	= "999999";
        // Photos live in a ggovcoletor subfolder of the app's own external pictures folder; the
        // trailing slash lets file names be appended without a separator.
        strDir      = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/ggovcoletor/";

        // criar o diretório das fotos se não existir
        File directory = new File(strDir);
        // mkdir creates only the last folder level; the pictures folder above it is the one
        // returned by getExternalFilesDir.
        if(!directory.exists()) { directory.mkdir(); }

        // VOLTAR
        img_voltar 		= findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // ir para o formulário de cadastro de Patrimônio Arbóreo
        img_add 		= findViewById(R.id.btn_add);
        img_add.setVisibility(View.VISIBLE);
        img_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(PatrimonioArboreo.this, PatrimonioArboreoCadastro.class));
            }
        });

        // ENVIAR DADOS
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // ENVIANDO OS DADOS - VAMOS AVISAR!
                LN_ENVIANDO_DADOS.setVisibility(View.VISIBLE);

                // Both tables are read once, at the moment of the pull; EnviarFotos later works
                // from this ListagemFotos snapshot, so photos saved afterwards wait for the next
                // refresh.
                ListagemArvores = dbManager.getListagemArvores();
                ListagemFotos   = dbManager.getListagemArvoresFotos();

                jObjArvores = new ArrayList<>();
                jObjFotos   = new ArrayList<>();

                for (HashMap<String, String> map : ListagemArvores)
                {
                    // Each row map becomes a JSON object whose keys are the column names.
                    JSONObject jObj = new JSONObject(map);
                    jObjArvores.add(jObj);
                }

                for (HashMap<String, String> map : ListagemFotos)
                {
                    JSONObject jObj = new JSONObject(map);
                    jObjFotos.add(jObj);
                }

                EnviarDados();
            }
        });

        // Cleared here and filled by getLista in onResume, which runs after onCreate.
        ListagemParaListview = null;

        // Only prints the folder's entries to standard output; nothing it reads is kept.
        getListaFotos();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading in onResume makes records added in the registration form appear when the user
        // returns.
        getLista();
    }

    /**
     * Stops the refresh spinner and hides the sending banner; the send paths call it when they
     * end.
     */
    private void EnviarDadosConfirmado()
    {
        // FINALIZA E VAMOS OCULTAR O AVISO
        swipeRefreshLayout.setRefreshing(false);
        LN_ENVIANDO_DADOS.setVisibility(View.GONE);
    }

    public void getLista() {
        strDir      = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/ggovcoletor/";

        ListagemParaListview = dbManager.getListaPatrimonioArboreo();

        // A new adapter with the fresh rows and strDir replaces the previous one each time.
        PatrimonioArboreoAdapter adapter = new PatrimonioArboreoAdapter(PatrimonioArboreo.this, ListagemParaListview, strDir);
        lvItens.setAdapter(adapter);
        ViewPROGRESS.setVisibility(View.GONE);
    }

    // atualiza a lista a partir de outra activity, usando o context recebido
    public static void getUpdateLista(Context context, String strDir) {
        DBManager dbManager = new DBManager(context);

        ArrayList<HashMap<String, String>> ListagemParaListviewFotos = dbManager.getListaPatrimonioArboreo();

        PatrimonioArboreoAdapter adapter = new PatrimonioArboreoAdapter(context, ListagemParaListviewFotos, strDir);
        lvItens.setAdapter(adapter);
    }

    // ler o diretório das fotos
    public void getListaFotos()
    {
        strDir      = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/ggovcoletor/";

        File folder = new File(strDir);
        // listFiles returns null for a path that cannot be listed, so this relies on the folder
        // created in onCreate.
        File[] listOfFiles = folder.listFiles();

        for (int i = 0; i < listOfFiles.length; i++) {

            if (listOfFiles[i].isFile()) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>> File: " + listOfFiles[i].getName());

            } else if (listOfFiles[i].isDirectory()) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>> Directory: " + listOfFiles[i].getName());

            }
        }
    }

    // ENVIAR DADOS
    private void EnviarDados()
    {
        bolEnviando = true;

        System.out.println("ENVIAR ARVORES =" +ListagemArvores.size());

        // APIKEY
        String strAPIKEY = dbManager.getValueFromKey("tbl_parametros", "ID", "APIKEY", "1");

        // Reset so that only deletions confirmed by this reply are counted.
        numContador = 0;

        try {
            JSONObject jBody = new JSONObject();

            // route and acao select the server action: "dados" for tree rows here, "fotos" per
            // photo in EnviarFotos.
            jBody.put("route", "PatrimonioArborio");
            jBody.put("acao", "dados");
            jBody.put("apikey", strAPIKEY);
            jBody.put("_content_arvores", jObjArvores);
            jBody.put("_content_fotos", jObjFotos);

            // Kept in a final local so that the anonymous request class can return it from
            // getBody.
            final String mRequestBody = jBody.toString();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, response -> {

                try {
                    System.out.println("CONTEUDO DE RETORNO ----->"+response);

                    // A reply that is not JSON, or lacks status or message, jumps to the
                    // JSONException handler, which ends the send without deleting anything.
                    JSONObject o = new JSONObject(response);

                    String status = o.getString("status");
                    String message = o.getString("message");

                    // "100" is the only status treated as success. Any other status shows the
                    // server message, leaves local rows in place and ends the send.
                    if (status.equals("100")) {

                        // MENSAGEM DE SUCESSO
                        if(!message.isEmpty()) { Utils.showSuccess(this.mContext, this.view, message); }

                        // pegar os _id recebidos e apagar registros do BD conforme o código recebidos
                        JSONArray jArrayArvores = new JSONArray(o.getString("_arvores"));
                        // Apagar registro conforme recebido do servidor....
                        dbManager.open();

                            for (int count = 0; count < jArrayArvores.length(); count++) {

                                String strIdArvore = jArrayArvores.getString(count);
                                System.out.println("REMOVEU DAS AVULSAS O CODIGO " + strIdArvore);

                                // Only rows actually removed from tbl_arvores are counted, so an
                                // ID the phone no longer has adds nothing.
                                Boolean bolExcluirRegistro = dbManager.deleteData("tbl_arvores", "ID", strIdArvore);

                                if(bolExcluirRegistro) { numContador++; }
                            }

                        dbManager.close();

                        // Example: _arvores ["5","7"] with both rows present gives numContador 2,
                        // the plural message, a list reload and then the photo upload; if none is
                        // deleted, photos are not sent.
                        if (numContador == 0) {

                            Utils.showError(this.mContext, this.view, "Nenhum registro enviado.");
                            EnviarDadosConfirmado();

                        } else if (numContador == 1) {
                            Utils.showSuccess(this.mContext, this.view, numContador+" registro de árvore foi enviado.");

                            // ATUALIZAR O LISTVIEW - O ITEM JÁ FOI EXCLUIDO DO BD
                            getLista();

                            // The banner is hidden here and shown again at once by EnviarFotos.
                            EnviarDadosConfirmado();

                            // ENVIAR FOTOS
                            EnviarFotos();
                        }else{
                            Utils.showSuccess(this.mContext, this.view, numContador+" registros de árvores foram enviados.");

                            // ATUALIZAR O LISTVIEW - O ITEM JÁ FOI EXCLUIDO DO BD
                            getLista();

                            EnviarDadosConfirmado();

                            // ENVIAR FOTOS
                            EnviarFotos();
                        }

                    }else{
                        Utils.showError(this.mContext, this.view, message);
                        EnviarDadosConfirmado();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    System.out.println("--->JSONException:"+ex.getMessage());
                    Utils.showError(this.mContext, this.view, "ERRO: " + ex.getMessage());
                    EnviarDadosConfirmado();
                }finally {
                    System.out.println("--->ENVIOU:"+numContador);
                }

            }, error -> {
                System.out.println("--->error:"+error);

                // A hostname-resolution failure gets the connectivity message and any other error
                // shows itself; either way the send ends.
                if(error.toString().contains("No address associated with hostname")) {
                    Utils.showError(this.mContext, this.view, "Ops!.. Verifique sua conexão com a internet e tente novamente.");
                    bolEnviando = false;
                } else {
                    Utils.showError(this.mContext, this.view, "ERRO: " + error);
                }
                EnviarDadosConfirmado();

            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // The JSON body is sent as UTF-8 bytes, matching the charset declared in
                        // getBodyContentType.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            // Timeout 0 ms is handed to the connection, where HttpURLConnection reads 0 as no time
            // limit; 1 retry with backoff multiplier 1.0.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            // The request goes to the shared FcmVolley queue; the callbacks above run later, after
            // EnviarDados has returned.
            FcmVolley.getInstance(this.mContext).addToRequestQueue(stringRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the added separator stops a sibling such as
     * /pics/ggovcoletor2/a.jpg from matching the base /pics/ggovcoletor. If the path cannot be
     * resolved it returns false, so the file is kept.
     */
    private boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends one request per photo row. numContador counts handled photos, and the final refresh
     * happens only when it reaches numContadorTotal.
     */
    private void EnviarFotos()
    {
        LN_ENVIANDO_DADOS.setVisibility(View.VISIBLE);

        numContador = 0;
        // The total comes from the snapshot taken in onRefresh, and ContarFoto compares the
        // running count against it.
        numContadorTotal = ListagemFotos.size();

        // With no photos the loop below never runs and ContarFoto is never called, so the banner
        // has to be closed here.
        if (numContadorTotal == 0) {

            EnviarDadosConfirmado();

        }

        // uma requisição por foto
        for (int ii=0; ii<ListagemFotos.size(); ii++) {

            try {

                bolEnviando = true;

                // APIKEY
                String strAPIKEY = dbManager.getValueFromKey("tbl_parametros", "ID", "APIKEY", "1");

                // ID, ARQUIVO, REGISTRO and DATAHORA are the photo row's columns; ARQUIVO is a
                // file name relative to strDir.
                String id = ListagemFotos.get(ii).get("ID");
                String arquivo = ListagemFotos.get(ii).get("ARQUIVO");
                String registro = ListagemFotos.get(ii).get("REGISTRO");
                String datahora = ListagemFotos.get(ii).get("DATAHORA");

                String strImgPath = strDir + arquivo;
                File imgCadastro = new File(strImgPath);

                // A missing file sends no request; it is counted as handled below.
                if(imgCadastro.exists() && !imgCadastro.isDirectory()) {

                    // Converte a imagem para BASE64
                    Bitmap bm = BitmapFactory.decodeFile(strImgPath);
                    // A file that is not a readable image is counted like a missing one.
                    if (bm == null) { Utils.showError(this.mContext, this.view, "O arquivo "+arquivo+" não pôde ser lido para envio!"); ContarFoto(); continue; }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Every photo is decoded and re-encoded as JPEG at quality 90 before encoding,
                    // whatever its original format.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, baos); // bm is the bitmap object
                    byte[] byteArrayImage = baos.toByteArray();

                    // Standard base64 of the JPEG bytes, embedded as a string in the JSON body.
                    final String base64 = Base64.getEncoder().encodeToString(byteArrayImage);

                    JSONObject jBody = new JSONObject();

                    jBody.put("route", "PatrimonioArborio");
                    jBody.put("acao", "fotos");
                    jBody.put("apikey", strAPIKEY); // APIKEY
                    // The local row ID is sent so the server can echo it back as _del_id.
                    jBody.put("_id", id);
                    jBody.put("_registro", registro);
                    jBody.put("_datahora", datahora);
                    jBody.put("_arquivo", arquivo);
                    jBody.put("_arquivo64", base64);

                    final String mRequestBody = jBody.toString();

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, response -> {

                        try {
                            System.out.println("CONTEUDO DE RETORNO ----->" + response);

                            JSONObject o = new JSONObject(response);

                            String status = o.getString("status");
                            String message = o.getString("message");

                            if (status.equals("100")) {

                                // MENSAGEM DE SUCESSO
                                if (!message.isEmpty()) { Utils.showSuccess(this.mContext, this.view, message); }

                                // Deletion follows the server's _del_id and _del_file, not the
                                // values sent.
                                String del_id       = o.getString("_del_id");
                                String del_arquivo  = o.getString("_del_file");

                                // Apagar registro conforme o ID recebido do servidor....
                                dbManager.open();
                                // The file is deleted only after its database row has been
                                // deleted, so a failed row delete keeps the file too.
                                Boolean statusDelete = dbManager.deleteData("tbl_fotos", "ID", del_id);
                                dbManager.close();

                                if(statusDelete) {
                                    // Excluir arquivo fisico
                                    System.out.println("\nSTATUS DO DELETE DO REGISTRO:"+statusDelete+"\n");

                                    // MONTAR O CAMINHO DA FOTO
                                    String strPath = strDir+del_arquivo;

                                    // PEGAR O ARQUIVO E VERIFICAR SE EXISTE
                                    File photoExcluir = new File(strPath);

                                    // SE EXISTIR NO DIRETÓRIO DAS FOTOS EXCLUI
                                    if (photoExcluir.exists() && isInsideDir(new File(strDir), photoExcluir)) {
                                        photoExcluir.delete();
                                        System.out.println("\nARQUIVO FOI EXCLUIDO TBM:"+statusDelete+"\n");
                                    }
                                }

                            }else {
                                Utils.showError(this.mContext, this.view, message);
                            }
                            // Counted whether the server accepted or refused the photo, so a
                            // refusal still moves toward the final refresh.
                            ContarFoto();

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Utils.showError(this.mContext, this.view, "ERRO: " + ex.getMessage());
                            ContarFoto();
                        }finally {
                            System.out.println("--->ENVIOU FOTOS:"+numContador);
                        }

                    }, error -> {

                        // Same error handling as for tree rows, except that the photo is counted
                        // instead of the send being closed.
                        if(error.toString().contains("No address associated with hostname")) {
                            Utils.showError(this.mContext, this.view, "Ops!.. Verifique sua conexão com a internet e tente novamente.");
                            bolEnviando = false;
                        } else {
                            Utils.showError(this.mContext, this.view, "ERRO: " + error);
                        }
                        ContarFoto();

                    }) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                return null;
                            }
                        }
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }
                    };

                    // Same retry policy as the tree upload, applied to each photo request.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
                    FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);

                }else{

                    // file doesn't exist:
                    Utils.showError(this.mContext, this.view, "O arquivo "+arquivo+" não foi encontrado para envio!");
                    ContarFoto();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts one handled photo (sent, refused, failed, unreadable or missing); the last one
     * reloads the list and hides the banner. What the server did not confirm stays on the phone.
     */
    private void ContarFoto()
    {
        // contador de fotos
        numContador += 1;

        // equals compares the Integer values; == would compare object references, which can differ
        // for counts above the small cached range. Example: with 3 photos, the third call reloads
        // the list and hides the banner.
        if (numContador.equals(numContadorTotal)) {

            // ATUALIZAR O LISTVIEW - O ITEM JÁ FOI EXCLUIDO DO BD
            getLista();
            EnviarDadosConfirmado();
            bolEnviando = false;
        }
    }
}
