/*
 * Lists the points recorded for one survey and lets the user delete them all; the survey is chosen
 * by the "_codigo" and "_tipo" extras of the starting intent. onCreate maps "_tipo" to a numeric
 * type code and wires the buttons. carregarDados queries the points and rebuilds the list; it runs
 * on every onResume and again after a delete. The DBManager opened in onCreate is shared by those
 * calls and closed in onDestroy.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.adapters.VistoriaPontosAdapter;
import br.com.calrezo.coletor.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaPontosColetados extends AppCompatActivity {

    /**
     * Survey ID and type text from the intent extras; the ID is passed on to every points query
     * and delete.
     */
    String strTipo,strCodigo;
    String strTipoVistoria = null;
    ArrayList<HashMap<String, String>> arrListagem;
    private DBManager dbManager;
    /**
     * Each onCreate points it at the ListView of the current layout.
     */
    private ListView lvListview;
    View ViewPROGRESS;
    private AlertDialog alerta;
    private Context mContext;
    TextView txt_total_pontos;
    ImageButton img_voltar,img_delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_pontos_coletados);

        mContext = this;

        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        lvListview = (ListView) findViewById(R.id.lv);
        txt_total_pontos = (TextView) findViewById(R.id.txt_total_pontos_obtidos);
        // The progress view stays visible until carregarDados first finishes, which happens in the
        // onResume that follows onCreate.
        ViewPROGRESS.setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setCustomView( R.layout.custom_actionbar);

        getSupportActionBar().setElevation(0);

        View view = getSupportActionBar().getCustomView();

        getSupportActionBar().setCustomView(view);

        view.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        dbManager.open();

        arrListagem = null;

        Intent it = getIntent();
        strCodigo = it.getStringExtra("_codigo");
        strTipo = it.getStringExtra("_tipo");

        strTipoVistoria = null;

        // "avulsa" becomes "1" and "vistoria" becomes "2". Any other value leaves strTipoVistoria
        // null, and that null is passed to getListaPontos and deletePontos as is.
        if(strTipo.equals("avulsa")){

            strTipoVistoria = "1";

        }else if(strTipo.equals("vistoria")){

            strTipoVistoria = "2";

        }

        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view1 -> finish());

        img_delete = (ImageButton) findViewById(R.id.btn_delete);
        img_delete.setVisibility(View.VISIBLE);
        img_delete.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(VistoriaPontosColetados.this, R.style.AlertDialogTheme);
            builder.setTitle("Excluir Pontos");
            builder.setMessage("Deseja realmente excluir todos os pontos registrados?");

            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    System.out.println(strCodigo);
                    System.out.println(strTipoVistoria);

                    // Deletes every point of this survey and type, then reloads so the list and
                    // the total show the result at once.
                    Boolean status = dbManager.deletePontos(strCodigo,strTipoVistoria);
                    System.out.println("\nSTATUS DO INSERT:"+status+"\n");
                    carregarDados();


                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alerta = builder.create();
            alerta.show();

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        carregarDados();
    }

    private void carregarDados(){

        // Builds a fresh adapter each time instead of updating the old one. With 3 rows the total
        // reads "3 ponto(s) obtido(s) através do auto-ponto.".
        arrListagem = dbManager.getListaPontos(strCodigo,strTipoVistoria);
        txt_total_pontos.setText(arrListagem.size() + " ponto(s) obtido(s) através do auto-ponto.");

        System.out.println("VEIO ISSO DE LA:"+arrListagem);

        VistoriaPontosAdapter adapter = new VistoriaPontosAdapter(this, arrListagem);
        lvListview.setAdapter(adapter);

        ViewPROGRESS.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        // Closes the connection from onCreate; carregarDados must not run after this.
        dbManager.close();
        super.onDestroy();
    }
}
