/*
 * Draws one row per tree record with its date, code, shortened coordinates, survey fields, photo
 * count and two buttons. The photos button opens VistoriaGaleriaFotos for that tree. The delete
 * button asks for confirmation, then removes the tree's photo files and rows and the tree row. It
 * then asks PatrimonioArboreo to rebuild its list before this adapter is notified. Rows are
 * recycled, so every text, listener and background is set again on each getView call.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.calrezo.coletor.PatrimonioArboreo;
import br.com.calrezo.coletor.R;
import br.com.calrezo.coletor.VistoriaGaleriaFotos;
import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class PatrimonioArboreoAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<HashMap<String, String>> itensLista;

    /**
     * Photo folder given by the caller; it is used when deleting photo files and is passed back to
     * PatrimonioArboreo.getUpdateLista.
     */
    private String strDir;

    public PatrimonioArboreoAdapter(Context context, ArrayList<HashMap<String, String>> itens, String dir) {
        mContext = context;
        itensLista = itens;

        strDir = dir;

    }

    @Override
    public int getCount() {
        return itensLista.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        if (view == null) {

            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.activity_patrimonio_arboreo_listview, null);

        }

        final TextView txtDataHora = (TextView) view.findViewById(R.id.txtDataHora);
        final TextView txtIdentificacao = (TextView) view.findViewById(R.id.txtIdentificacao);
        final TextView txtLatitudeLongitude = (TextView) view.findViewById(R.id.txtLatitudeLongitude);
        final TextView txtLocalizacao = (TextView) view.findViewById(R.id.txtLocalizacao);
        final TextView txtEspecie = (TextView) view.findViewById(R.id.txtEspecie);
        final TextView txtRisco = (TextView) view.findViewById(R.id.txtRisco);
        final TextView txtPorte = (TextView) view.findViewById(R.id.txtPorte);
        final TextView txtFiacao = (TextView) view.findViewById(R.id.txtFiacao);
        final TextView txtIluminacao = (TextView) view.findViewById(R.id.txtIluminacao);
        final TextView txtRaizes = (TextView) view.findViewById(R.id.txtRaizes);
        final TextView txtObservacoes = (TextView) view.findViewById(R.id.txtObservacoes);

        // Keys here are upper-case, unlike the lower-case keys of the other adapters; each one
        // names a field of the tree record.
        txtDataHora.setText(itensLista.get(index).get("DATAHORA"));
        txtIdentificacao.setText(itensLista.get(index).get("CODIGO"));

        String strLatitude = "";
        String strLongitude = "";

        // Trunca as coordenadas em 9 caracteres apenas quando ambas têm esse tamanho
        if (itensLista.get(index).get("LATITUDE").length() >= 9 && itensLista.get(index).get("LONGITUDE").length() >= 9) {
            // Example: "-23.5505199" and "-46.6333094" become "-23.55051" and "-46.63330". If
            // either value is shorter than 9 characters, both are shown whole, as in "-23.5505199,
            // -46.63".
            strLatitude = itensLista.get(index).get("LATITUDE").substring(0, 9);
            strLongitude = itensLista.get(index).get("LONGITUDE").substring(0, 9);
        } else {
            strLatitude = itensLista.get(index).get("LATITUDE");
            strLongitude = itensLista.get(index).get("LONGITUDE");
        }

        txtLatitudeLongitude.setText(strLatitude + ", " + strLongitude);
        txtLocalizacao.setText(itensLista.get(index).get("LOCALIZACAO"));
        txtEspecie.setText(itensLista.get(index).get("ESPECIE"));
        txtRisco.setText(itensLista.get(index).get("RISCO"));
        txtPorte.setText(itensLista.get(index).get("PORTE"));
        txtFiacao.setText(itensLista.get(index).get("FIACAO"));
        txtIluminacao.setText(itensLista.get(index).get("ILUMINACAO"));
        txtRaizes.setText(itensLista.get(index).get("RAIZES"));
        txtObservacoes.setText(itensLista.get(index).get("OBSERVACOES"));

        // An empty observation is shown as "Nenhuma", replacing the text set just above.
        if (itensLista.get(index).get("OBSERVACOES").equals("")) {
            txtObservacoes.setText("Nenhuma");
        }

        final Button btnExcluir = (Button) view.findViewById(R.id.btnExcluir);
        final Button btnFotos = (Button) view.findViewById(R.id.btnFotos);

        // The count is read from the database on each getView call through a static DBManager
        // method, with "3" as the first argument and the tree's ID.
        btnFotos.setText("FOTOS (" + DBManager.getTotalFotos("3", itensLista.get(index).get("ID")) + ")");
        // Listeners are set on every call, so a recycled row's buttons act on the current index
        // and not on the one the row showed before.
        btnExcluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Deseja realmente excluir o registro selecionado?");
                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The ID is read from itensLista at click time, so it is whatever row sits
                        // at this index when "Sim" is chosen.
                        String strCod = itensLista.get(index).get("ID");
                        // A separate connection is opened for this delete and closed before the
                        // list is refreshed.
                        DBManager dbManager = new DBManager(mContext);
                        dbManager.open();
                        ArrayList<HashMap<String, String>> listagemFotos = dbManager.getListagemSelecaoArvoresFotos(strCod);
                        for (int i = 0; i < listagemFotos.size(); i++) {

                            String strFotoCodigo = listagemFotos.get(i).get("ID");
                            String strFoto = listagemFotos.get(i).get("ARQUIVO");
                            // The photo's file is removed when it exists, and its database row
                            // goes either way, so no row outlives its tree.
                            Utils.excluirArquivo(strDir, strFoto);
                            Boolean dbStatus = dbManager.deleteData("tbl_fotos", "ID", strFotoCodigo);
                            System.out.println("\nSTATUS DO DELETE DA FOTO:" + dbStatus + "\n");

                        }
                        // The tree row is deleted after its photos.
                        Boolean dbStatusArv = dbManager.deleteData("tbl_arvores", "ID", strCod);
                        System.out.println("\nSTATUS DO DELETE DO REGISTRO:" + dbStatusArv + "\n");
                        dbManager.close();

                        // PatrimonioArboreo rebuilds the list first; this adapter is then told its
                        // data changed, so the ListView redraws.
                        PatrimonioArboreo.getUpdateLista(mContext, strDir);
                        notifyDataSetChanged();

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        System.out.println("CANCELOU EXCLUSAO");

                    }
                });
                builder.show();

            }
        });

        btnFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery receives "_tipo" set to "arvore" and the tree's ID as "_codigo".
                Intent intent = new Intent(mContext, VistoriaGaleriaFotos.class);
                Bundle bundle = new Bundle();
                bundle.putString("_tipo", "arvore");
                bundle.putString("_codigo", itensLista.get(index).get("ID"));
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        // Even positions get light grey and odd ones white; for example, rows 0, 2 and 4 are grey.
        // Both branches set a colour, so a recycled row loses its old one.
        if (index % 2 == 0) {
            view.setBackgroundResource(R.color.cor_cinza_claro);
        } else {
            view.setBackgroundResource(R.color.white);
        }

        return view;

    }
}
