/*
 * Fills list rows from a list of string maps: getCount reports the list size, and getView puts
 * five text fields and three buttons into a row that is either recycled or newly inflated. All
 * three buttons pass the map's "codigo" value under "_codigo", the same value shown in the code
 * field, and each starts a different activity. Row backgrounds alternate by position.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import br.com.calrezo.coletor.R;
import br.com.calrezo.coletor.VistoriaAvulsaForm;
import br.com.calrezo.coletor.VistoriaMapa;
import br.com.calrezo.coletor.VistoriaMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaAvulsaAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, so the row count and each row's data follow the caller's current list;
     * each map must carry the keys read in getView.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public VistoriaAvulsaAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        mContext = c;
        itensLista = d;
    }

    public int getCount() {
        return itensLista.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused convertView keeps the previous row's texts, listeners and colour, so each is
        // set again below.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.activity_vistoria_avulsa_listview, null);
        }

        TextView txtTitulo = (TextView) convertView.findViewById(R.id.txt_titulo);
        TextView txtRelatoSolicitante = (TextView) convertView.findViewById(R.id.txt_relato_solicitante);
        TextView txtRelatoVistoria = (TextView) convertView.findViewById(R.id.txt_relato_vistoria);
        TextView txtCodigo = (TextView) convertView.findViewById(R.id.txt_codigo);
        TextView txtData = (TextView) convertView.findViewById(R.id.txt_data);

        /*
         * Setando os dados na view listview
         */
        txtTitulo.setText(itensLista.get(position).get("descricao"));
        txtRelatoSolicitante.setText(itensLista.get(position).get("relato_solicitante"));
        txtRelatoVistoria.setText(itensLista.get(position).get("relato_vistoria"));
        // Here "codigo" is both shown and sent by the buttons, whereas the other adapter shows
        // "protocolo" and sends "id".
        txtCodigo.setText(itensLista.get(position).get("codigo"));
        txtData.setText(itensLista.get(position).get("datahora"));

        Button btnEditar = (Button) convertView.findViewById(R.id.BTN_EDITAR);
        Button btnMapa = (Button) convertView.findViewById(R.id.BTN_MAPA);
        Button btnOpcoes = (Button) convertView.findViewById(R.id.BTN_OPCOES);

        // The final position is captured anew on each call, so after recycling a click still
        // refers to the row now displayed.
        btnEditar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaAvulsaForm.class);
                Bundle params = new Bundle();
                params.putString("_codigo", itensLista.get(position).get("codigo"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        btnMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaMapa.class);
                Bundle params = new Bundle();
                // "1" is this list's value for "_tipo"; the other list sends "2" to the same
                // activity.
                params.putString("_tipo", "1");
                params.putString("_codigo", itensLista.get(position).get("codigo"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        btnOpcoes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaMenu.class);
                Bundle params = new Bundle();
                // The options screen gets "avulsa" as its type, where the other list sends
                // "vistoria".
                params.putString("_tipo", "avulsa");
                params.putString("_codigo", itensLista.get(position).get("codigo"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        /*
         *  alterar a cor do linha para melhor destaque
         */
        if (position % 2 == 0) {
            // Even positions get light grey and odd ones get white; setting the colour in both
            // branches overrides the colour left on a recycled view.
            convertView.setBackgroundResource(R.color.cor_cinza_claro);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }

        return convertView;
    }
}
