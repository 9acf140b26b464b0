/*
 * Turns each map of the given list into a two-line row, reading "titulo" for the first text and
 * "subtitulo" for the second; the row count is the list size.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class ConfiguracoesEnviarDadosAdapter  extends BaseAdapter {
    private Context mContext;
    /**
     * Keeps the caller's list itself; ConfiguracoesEnviarDados builds a new list and a new adapter
     * on each refresh.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public ConfiguracoesEnviarDadosAdapter(Context context, ArrayList<HashMap<String, String>> itens) {
        mContext = context;
        itensLista = itens;
    }

    @Override
    public int getCount() { return itensLista.size(); }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only filled with new text; inflation happens only when
        // there is none.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_configuracoes_enviar_dados_listview, null);
        }

        TextView    txtTitulo    = (TextView) convertView.findViewById(R.id.txt_titulo);
        TextView    txtSubtitulo = (TextView) convertView.findViewById(R.id.txt_subtitulo);

        txtTitulo.setText(itensLista.get(position).get("titulo"));
        txtSubtitulo.setText(itensLista.get(position).get("subtitulo"));

        return convertView;
    }

}
