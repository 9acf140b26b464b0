/*
 * Shows how many records of four kinds the local database holds and, on confirmation, uploads them
 * in two stages. getData reads four listings through DBManager, turns each row into a JSONObject
 * and fills the list with one count row per group. sendData posts every group in one JSON request
 * and deletes the local rows whose IDs come back; only a success status leads to sendPhotos, which
 * posts one request per photo, and contarFoto reloads the counts when all are handled. bolEnviando
 * and numContador are shared by these callbacks, and a 100 ms polling runnable mirrors bolEnviando
 * onto the progress overlay.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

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

public class ConfiguracoesEnviarDados extends AppCompatActivity {
    private Context mContext;

    View ViewPROGRESS;
    private ListView lvItens;

    private DBManager dbManager;

    String strDir = null;

    String strColetor;
    String strProtocolo;

    /**
     * True while a load or upload is in progress; the runnable below reads it to show or hide the
     * overlay, and the button handlers and photo callbacks set it.
     */
    boolean bolEnviando=false;
    /**
     * Shared counter with two uses: in sendData it counts rows deleted after the data response,
     * and sendPhotos resets it to count photos whose handling has finished.
     */
    int numContador=0;

    /**
     * JSON copies of the listing rows, rebuilt by each getData call and sent as the _content_*
     * arrays of the data request.
     */
    List<JSONObject> jObjVistoriasAvulsas;
    List<JSONObject> jObjVistoriasAgendadas;
    List<JSONObject> jObjVistoriasFotos;

    /**
     * Raw rows from DBManager, null until getData first runs; listagemVistoriasFotos also decides
     * how many photo requests sendPhotos makes, and listagemGeral holds the four summary rows
     * shown in the list.
     */
    ArrayList<HashMap<String, String>> listagemVistoriasAvulsas,listagemVistoriasAgendadas,listagemVistoriasFotos,listagemGeral, listagemVistoriasPontos = null;

    List<JSONObject> jObjVistoriasPontos;

    Button btn_confirmar;
    ImageButton img_voltar;

    private boolean started = false;
    private Handler handler = new Handler();
    /**
     * Polls every 100 ms on the Handler created with the activity and copies bolEnviando into the
     * overlay's visibility, so code that changes the flag does not touch the view itself; each run
     * schedules the next until stopTimer removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run () {
            if (bolEnviando) {
                ViewPROGRESS.setVisibility(View.VISIBLE);
            } else {
                ViewPROGRESS.setVisibility(View.GONE);
            }

            handler.postDelayed(runnable, 100);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * removeCallbacks drops every pending post of the runnable, which ends the self-rescheduling
     * chain.
     */
    public void stopTimer() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    public void startTimer() {
        started = true;
        handler.postDelayed(runnable, 100);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes_enviar_dados);

        mContext            = this;
        ViewPROGRESS           = findViewById(R.id.VW_PROGRESS);
        lvItens             = (ListView) findViewById(R.id.lv);

        // Set before getData, which clears it again after filling the list.
        bolEnviando=true;

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View view = getSupportActionBar().getCustomView();

        getSupportActionBar().setCustomView(view);

        View btn_voltar = view.findViewById(R.id.btn_voltar);
        btn_voltar.setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        dbManager.open();

        Intent i = getIntent();
        strColetor  = i.getStringExtra("_coletor");
        strProtocolo=i.getStringExtra("_protocolo");

        // Folder that holds the photo files; names from the photo rows and from the server are
        // appended to it, which relies on the trailing slash. mkdir creates only the last folder
        // level.
        strDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES )+"/ggovcoletor/";
        File f = new File(strDir);
        if (!f.exists()) {
            f.mkdir();
        }

        btn_confirmar = (Button) findViewById(R.id.BTN_CONFIRMAR);
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(v -> { finish(); });

        btn_confirmar.setOnClickListener(v -> {
            System.out.println("PODE COMECAR");
            sendData(v);
        });

        getData();
    };

    /**
     * Rebuilds every listing from the database, so after an upload it shows only what was not
     * deleted. Each count row takes its subtitle from the size of one listing, e.g. three rows
     * from getListagemVistoriasAvulsas give the row "Vistorias Avulsas" with subtitle "3".
     */
    private void getData(){
        listagemVistoriasAvulsas = dbManager.getListagemVistoriasAvulsas();
        listagemVistoriasAgendadas = dbManager.getListagemVistoriasAgendadaParaEnvio();
        listagemVistoriasFotos = dbManager.getListagemVistoriasFotos();
        listagemVistoriasPontos = dbManager.getListagemVistoriasPontos();

        jObjVistoriasAvulsas = new ArrayList<>();
        jObjVistoriasAgendadas = new ArrayList<>();
        jObjVistoriasFotos = new ArrayList<>();
        jObjVistoriasPontos = new ArrayList<>();

        for(HashMap<String,String> map : listagemVistoriasAvulsas){
            // Each map key becomes a JSON property with the same string value, so the server
            // receives the row fields under the keys DBManager returns.
            JSONObject obj = new JSONObject(map);
            jObjVistoriasAvulsas.add(obj);
        }

        for(HashMap<String,String> map : listagemVistoriasAgendadas){
            JSONObject obj = new JSONObject(map);
            jObjVistoriasAgendadas.add(obj);
        }

        for(HashMap<String,String> map : listagemVistoriasFotos){
            JSONObject obj = new JSONObject(map);
            jObjVistoriasFotos.add(obj);
        }

        for(HashMap<String,String> map : listagemVistoriasPontos){
            JSONObject obj = new JSONObject(map);
            jObjVistoriasPontos.add(obj);
        }

        listagemGeral = new ArrayList<>();
        HashMap<String, String> item = new HashMap<>();
        item.put("titulo", "Vistorias Avulsas");
        item.put("subtitulo", String.valueOf(listagemVistoriasAvulsas.size()));
        listagemGeral.add(item);

        item = new HashMap<>();
        item.put("titulo", "Vistorias Agendadas");
        item.put("subtitulo", String.valueOf(listagemVistoriasAgendadas.size()));
        listagemGeral.add(item);

        item = new HashMap<>();
        item.put("titulo", "Fotos");
        item.put("subtitulo", String.valueOf(listagemVistoriasFotos.size()));
        listagemGeral.add(item);

        item = new HashMap<>();
        item.put("titulo", "Pontos GPS");
        item.put("subtitulo", String.valueOf(listagemVistoriasPontos.size()));
        listagemGeral.add(item);


        ConfiguracoesEnviarDadosAdapter adapter = new ConfiguracoesEnviarDadosAdapter(this, listagemGeral);
        lvItens.setAdapter(adapter);

        bolEnviando=false;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." parts and follows links, and
     * accepts the file only when it lies under strDir. The appended separator stops a sibling
     * folder that shares the prefix, such as ggovcoletor2, from matching; if resolving fails the
     * answer is false and nothing is deleted.
     */
    private boolean dentroDaPasta(File arquivo) {
        try {
            String base = new File(strDir).getCanonicalPath() + File.separator;
            return arquivo.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /***********************************
     * ENVIAR VISTORIAS ATUALIZADAS
     ***********************************/
    private void sendData(View view) {

        // Hiding the button stops a second send from this screen. Only a data request that
        // fails, before anything is deleted, shows it again.
        bolEnviando=true;
        btn_confirmar.setVisibility(View.GONE);

        System.out.println("ENVIAR AVULSAS="+listagemVistoriasAvulsas.size());
        System.out.println("ENVIAR AGENDADAS="+listagemVistoriasAgendadas.size());
        System.out.println("ENVIAR FOTOS="+listagemVistoriasFotos.size());
        System.out.println("ENVIAR PONTOS="+listagemVistoriasPontos.size());

        // Reset so the count reflects only rows deleted because of this response.
        numContador=0;

        try {
            // Envia os dados
            JSONObject jsonBody = new JSONObject();

            // route and acao tell the server this is the record batch; photo requests go to the
            // same Utils.URL_POST with acao "fotos".
            jsonBody.put("route","Enviar");
            jsonBody.put("acao","dados");
            jsonBody.put("coletor",strColetor);
            jsonBody.put("protocolo",strProtocolo);

            jsonBody.put("_content_avulsas", jObjVistoriasAvulsas);
            jsonBody.put("_content_agendadas", jObjVistoriasAgendadas);
            // Photo rows travel here as data; the image bytes go later, one request per file.
            jsonBody.put("_content_fotos", jObjVistoriasFotos);
            jsonBody.put("_content_pontos", jObjVistoriasPontos);
            final String mRequestBody = jsonBody.toString();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, response -> {
                try {
                    JSONObject jsonRespostaRetorno = new JSONObject(response);
                    String _status = jsonRespostaRetorno.getString("status");
                    String _message = jsonRespostaRetorno.getString("message");
                    // getString throws JSONException when a key is absent, so a reply lacking
                    // _sempontos or any of the three ID arrays ends in the catch below before any
                    // delete: the button comes back and no photos are sent.
                    String _smpontos = jsonRespostaRetorno.getString("_sempontos");

                    // Only the exact status string "100" counts as success; any other value shows
                    // the server's message and deletes nothing.
                    if (_status.equals("100")) {
                        if (!_message.isEmpty()){ Utils.showSuccess(mContext, view, _message); }

                        // getString returns the value as text whether the server sent a nested
                        // array or a string holding one, and new JSONArray parses it either way.
                        JSONArray jsonVistoriasAvulsas = new JSONArray(jsonRespostaRetorno.getString("_avulsas"));
                        JSONArray jsonVistoriasAgendadas = new JSONArray(jsonRespostaRetorno.getString("_agendadas"));
                        JSONArray jsonVistoriasPontos = new JSONArray(jsonRespostaRetorno.getString("_pontos"));

                        String auxID;

                        for (int i = 0; i < jsonVistoriasAvulsas.length(); i++) {
                            auxID = jsonVistoriasAvulsas.getString(i);
                            System.out.println("REMOVEU DAS AVULSAS O CODIGO "+auxID);
                            // Only deletes that DBManager reports as done are counted, so an ID
                            // that is not on the phone adds nothing.
                            if (dbManager.deleteData("tbl_vistorias_avulsas", "ID",auxID)) {
                                numContador++;
                            }
                        }

                        for (int i = 0; i < jsonVistoriasAgendadas.length(); i++) {
                            auxID = jsonVistoriasAgendadas.getString(i);
                            System.out.println("REMOVEU DAS AGENDADADAS O CODIGO "+auxID);
                            if (dbManager.deleteData("tbl_vistorias", "ID",auxID)) {
                                numContador++;
                            }
                        }

                        for (int i = 0; i < jsonVistoriasPontos.length(); i++) {
                            auxID = jsonVistoriasPontos.getString(i);
                            System.out.println("REMOVEU DOS PONTOS O CODIGO "+auxID);
                            if (dbManager.deleteData("tbl_pontos", "ID",auxID)) {
                                numContador++;
                            }
                        }

                        // Example: two deleted rows and _sempontos "1" give "2 registros
                        // enviados." followed by "1 vistoria(s) sem pontos."; with zero deletions
                        // an error is shown but photos are still sent.
                        if (numContador == 0) {
                            Utils.showError(mContext, view, "Nenhum registro enviado.");
                        } else if (numContador == 1) {
                            Utils.showSuccess(mContext, view, numContador+" registro enviado.\n"+_smpontos+" vistoria(s) sem pontos.");
                        } else {
                            Utils.showSuccess(mContext, view,  numContador+" registros enviados.\n"+_smpontos+" vistoria(s) sem pontos.");
                        }

                        // Photo upload starts only here, after the record reply was handled; the
                        // button stays hidden and bolEnviando stays true until sendPhotos or
                        // contarFoto clears it.
                        sendPhotos(view);

                    } else {
                        Utils.showError(mContext, view, _message);
                        bolEnviando=false;
                        btn_confirmar.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                    bolEnviando=false;
                    btn_confirmar.setVisibility(View.VISIBLE);
                } finally {
                    System.out.println("--->ENVIOU:"+numContador);
                }
            }, error -> {
                // A hostname failure gets the connectivity notice and any other error shows
                // itself; both clear bolEnviando and give the button back.
                if(error.toString().contains("No address associated with hostname")){ Utils.showError(mContext, view, "Ops!.. Verifique sua conexão com a internet e tente novamente."); bolEnviando=false;}
                else { Utils.showError(mContext, view, "ERRO: " + error); bolEnviando=false; }
                btn_confirmar.setVisibility(View.VISIBLE);
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // The body is the JSON text built once above, sent as UTF-8 bytes to match
                        // the declared content type.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }
            };

            // Arguments are an initial timeout of 0 ms, at most one retry and a backoff multiplier
            // of 1.0.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            // The request runs on the FcmVolley queue; the lambdas above run when it answers or
            // fails.
            FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /***********************************
     * ENVIAR FOTOS
     ***********************************/
    private void sendPhotos(View view) {

        // From here numContador counts handled photos instead of deleted data rows.
        numContador=0;

        // This is a snapshot of the photo count. Completion is detected only when the handled count
        // reaches it.
        Integer value = listagemVistoriasFotos.size();

        // With no photo rows no request will ever call contarFoto, so the list is reloaded and the
        // overlay cleared here.
        if (value==0){
            getData();
            bolEnviando=false;
        } else {
            // Requests are all queued in this loop without waiting for replies, so they can finish
            // in any order; that is why completion is tracked by counting rather than by position.
            for (int i=0;i<listagemVistoriasFotos.size();i++){
                try {

                    bolEnviando            = true;
                    String fotoID          = listagemVistoriasFotos.get(i).get("id");
                    String fotoArquivo     = listagemVistoriasFotos.get(i).get("arquivo");

                    // Name from the photo row joined to strDir; a directory or missing path takes
                    // the else branch and still counts as handled.
                    String strCaminho = strDir+fotoArquivo;

                    File f = new File(strCaminho);

                    if (f.exists()&&!f.isDirectory()) {

                        Bitmap bmp = BitmapFactory.decodeFile(strCaminho);
                        // A file that is not a readable image is counted like a missing one.
                        if (bmp == null) { Utils.showError(mContext, view, "O arquivo "+ fotoArquivo +" não pôde ser lido para envio!"); contarFoto(value); continue; }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Every photo is re-encoded as JPEG at quality 90 whatever its original
                        // format, then sent as standard Base64 text inside the JSON body.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();

                        String encoded = Base64.getEncoder().encodeToString(byteArray);

                        // Envia os dados
                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("route","Enviar");
                        jsonBody.put("acao","fotos");
                        jsonBody.put("coletor",strColetor);
                        jsonBody.put("protocolo",strProtocolo);
                        // _id and _arquivo let the server name, in its reply, the row and file to
                        // remove.
                        jsonBody.put("_id", fotoID);
                        jsonBody.put("_arquivo", fotoArquivo);
                        jsonBody.put("_arquivo64", encoded);

                        final String mRequestBody = jsonBody.toString();

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, response -> {
                            try {
                                System.out.println("CONTEUDO DE RETORNO ----->" + response);
                                JSONObject jsonRespostaRetorno = new JSONObject(response);
                                String _status = jsonRespostaRetorno.getString("status");
                                String _message = jsonRespostaRetorno.getString("message");

                                if (_status.equals("100")) {
                                    if (!_message.isEmpty()){ Utils.showSuccess(mContext, view, _message); }

                                    // Deletion uses the ID and file name from the reply, not
                                    // fotoID and fotoArquivo from the loop.
                                    String strDELID = jsonRespostaRetorno.getString("_del_id");
                                    String strDELFILE = jsonRespostaRetorno.getString("_del_file");

                                    // The file is removed only after its row was deleted, so a
                                    // refused row delete leaves both row and file in place.
                                    Boolean bolDelete=dbManager.deleteData("tbl_fotos", "ID", strDELID);

                                    if (bolDelete) {
                                        System.out.println("\nSTATUS DO DELETE DO REGISTRO:"+bolDelete+"\n");
                                        String strCaminhoDelete = strDir+strDELFILE;

                                        File fDelete = new File(strCaminhoDelete);
                                        // dentroDaPasta keeps deletion inside strDir: with a reply
                                        // name of "../x.jpg" the canonical path falls outside the
                                        // folder and the file is kept.
                                        if (dentroDaPasta(fDelete) && fDelete.exists()) {
                                            fDelete.delete();
                                            System.out.println("\nARQUIVO FOI EXCLUIDO TBM:"+bolDelete+"\n");
                                        }
                                    }

                                } else {
                                    Utils.showError(mContext, view, _message);
                                }
                                // Counted whether the server accepted or refused the photo, so one
                                // refusal does not stop the final reload.
                                contarFoto(value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                                contarFoto(value);
                            } finally {
                                System.out.println("--->ENVIOU FOTOS:"+numContador);
                            }
                        }, error -> {
                            // A hostname failure clears bolEnviando at once; other errors leave
                            // the overlay until the last photo is counted. Both still call
                            // contarFoto.
                            if(error.toString().contains("No address associated with hostname")){ Utils.showError(mContext, view, "Ops!.. Verifique sua conexão com a internet e tente novamente."); bolEnviando=false;  }
                            else { Utils.showError(mContext, view, "ERRO: " + error); }
                            contarFoto(value);
                        }) {
                            @Override
                            public String getBodyContentType() {
                                return "application/json; charset=utf-8";
                            }

                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                try {
                                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                                } catch (UnsupportedEncodingException uee) {
                                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                    return null;
                                }
                            }
                        };

                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
                        FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);
                    } else {
                        Utils.showError(mContext, view,"O arquivo "+ fotoArquivo +" não foi encontrado para envio!");
                        contarFoto(value);
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    };

    /**
     * Called once for each photo outcome in sendPhotos; value is the photo count taken before the
     * loop.
     */
    private void contarFoto(Integer value) {
        // All photo requests share one counter, and a missing, unreadable, refused or failed
        // photo counts too.
        this.numContador++;
        // The list is reloaded and the overlay cleared once every listed photo has been
        // handled; what the server did not confirm stays on the phone.
        if (this.numContador==value){
            // Example: with three listed photos the third call makes numContador 3, which equals
            // value, and getData rebuilds the counts from the database.
            getData();
            bolEnviando=false;
        }
    }

}
