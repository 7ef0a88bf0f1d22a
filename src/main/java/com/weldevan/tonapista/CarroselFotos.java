/*
 * Pages through photos in a ViewPager, one ImageView per entry of parallel arrays of user ids,
 * tokens and nicknames, with each photo fetched by id. A tap is allowed for the same POI, or for
 * any POI when ControladorGeral permits chat from another venue. Confirming posts the pairing to
 * the server and opens a chat. On forward swipes destroyItem updates a position and date from
 * dtEntrada. At the last photo of the batch it restarts CarroselPrincipal with the POI and that
 * date.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CarroselFotos extends PagerAdapter implements View.OnClickListener {

    private Context context;
    private String[]dtEntrada;
    private Integer[] idUsuarios;
    private String[] tokenUsuarios;
    private String[] txtApelidos;
    private Integer totalImagensPorPagina;
    private String dtUltimaFoto;
    /**
     * Added to a destroyed page's position plus one to index dtEntrada and set posicaoTela.
     */
    private Integer totalFotosCacheAdapter;
    /**
     * Starts at 0 and changes only in destroyItem; read back through getPosicaoTela.
     */
    private Integer posicaoTela;

    private JsonArrayRequestCustom jsonArrayReq;
    private Integer idPOI;

    /**
     * Holds the photo last tapped. onClick sets it before the confirmation dialog opens, and the
     * Sim button reads the user's tags from it.
     */
    View viewClicada;

    public CarroselFotos(Context context, Integer[] ids, String[] tokens, String[] apelidos, String[] dt, Integer idp, Integer maxImagens, Integer totalFotosAdapter) {
        this.context = context;
        idUsuarios = ids;
        tokenUsuarios = tokens;
        txtApelidos = apelidos;
        dtEntrada = dt;
        totalImagensPorPagina = maxImagens;
        totalFotosCacheAdapter = totalFotosAdapter;
        idPOI = idp;
        posicaoTela = 0;
        // Needs dt to have at least one element; until a forward swipe updates it, the first date
        // is reported.
        dtUltimaFoto = dt[0];
    }

    @Override
    public int getCount() {
        // The page count comes from the id array alone, so the token and nickname arrays must be
        // at least as long.
        return idUsuarios.length;

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = new ImageView(context, null);
        // The user's id, token and nickname are kept in the view's tags, so the click handlers
        // learn who was tapped from the view alone.
        imageView.setTag(R.id.idUsuario, idUsuarios[position]);
        imageView.setTag(R.id.tokenUsuario, tokenUsuarios[position]);
        imageView.setTag(R.id.txtApelido, txtApelidos[position]);
        String urlFoto = context.getString(R.string.urlFotos) + Integer.toString(idUsuarios[position]) + ".JPEG";
        Picasso.get().load(urlFoto).fit().centerCrop().into(imageView);

        imageView.setOnClickListener(this);

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void onClick(View view) {

        // A photo from the current POI is always allowed; one from another POI is allowed only
        // when ControladorGeral permits chatting with other venues.
        if (idPOI.equals(ControladorGeral.getInstance().getIdPOI()) ||  ControladorGeral.getInstance().getPodeChatDeOutraPista()){
            viewClicada = view;
            caixaDialogoConfirmacao();
        } else {
            caixaDialogoGeral("GERAL", context.getString(R.string.USUARIO_DE_OUTRA_PISTA));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        
        // Only a page left behind on a forward swipe tells the current one; one ahead is dropped
        // when swiping back.
        if (position < ((ViewPager) container).getCurrentItem() && (totalFotosCacheAdapter + position + 1) <= (dtEntrada.length - 1)) {

            // Example: with totalFotosCacheAdapter 10, destroying page 3 while page 5 is current
            // gives posicaoTela 14 and takes dtEntrada[14]. The bound check above requires
            // dtEntrada to have at least 15 entries.
            posicaoTela = totalFotosCacheAdapter + position + 1;
            dtUltimaFoto = dtEntrada[posicaoTela];

            // Continuing the example, if totalImagensPorPagina is 15 then 14 is the last photo of
            // the batch. CarroselPrincipal is then started with CLEAR_TOP, which clears any
            // activities above an existing instance, and gets this POI and date.
            if (posicaoTela.intValue() == (totalImagensPorPagina - 1)) {
                Intent intent = new Intent(context, CarroselPrincipal.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("idPOI", idPOI);
                intent.putExtra("dtUltimaFoto", dtUltimaFoto);
                context.startActivity(intent);
            }
        }
        // The page view is removed in every case, since the pager expects destroyItem to take it
        // out of the container.
        container.removeView((View) object);
    }

    public String getDtUltimaFoto() {
        return dtUltimaFoto;
    }

    public Integer getPosicaoTela() {
        return posicaoTela;
    }

    void caixaDialogoGeral(String tipo, String mensagem) {
        final Dialog d = new Dialog(context);
        d.setContentView(R.layout.dialog_geral);
        d.show();

        TextView mensagemDialogo = d.findViewById(R.id.mensagemDialogo);
        mensagemDialogo.setText(mensagem);

        Button b = d.findViewById(R.id.botaoEntendi);
        d.show();
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
    }

    void caixaDialogoConfirmacao(){

        final Dialog d = new Dialog(context);
        d.setContentView(R.layout.dialog_confirmacao);
        d.show();

        String textoMensagem = context.getResources().getString(R.string.FOTO_CLICADA);
        TextView mensagemDialogoConfirmacao = d.findViewById(R.id.mensagemDialogoConfirmacao);
        mensagemDialogoConfirmacao.setText(textoMensagem);

        Button botaoNao = d.findViewById(R.id.botaoNao);
        final Button botaoSim = d.findViewById(R.id.botaoSim);
        d.show();

        botaoNao.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });

        botaoSim.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server gets both users' ids and tokens plus the caller's own nickname; its
                // reply is only logged.
                String urlAtualizaCombinacao = context.getString(R.string.urlAtualizaCombinacao);

                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                hashMap.put("idUsuario1", Integer.toString(ControladorGeral.getInstance().getMeuId()));
                hashMap.put("idUsuario2", Integer.toString((Integer) viewClicada.getTag(R.id.idUsuario)));
                hashMap.put("tokenUsuario1", ControladorGeral.getInstance().getMeuToken());
                hashMap.put("tokenUsuario2", (String) viewClicada.getTag(R.id.tokenUsuario));
                hashMap.put("txtApelido", ControladorGeral.getInstance().getMeuApelido());

                try {
                    jsonArrayReq = new JsonArrayRequestCustom(urlAtualizaCombinacao, hashMap,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    Log.i("SCRIPT", "Combinação Atualizada");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("SCRIPT", "ERRO ATUALIZANDO COMBINACAO: " + error.getMessage());
                                }
                            });

                    ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, context.getString(R.string.volleyAtualizaCombinacao));
                } catch (Exception ex) {
                    Log.i("SCRIPT", ex.getMessage());
                }

                // The chat opens right away, outside the response listener, so it neither waits
                // for nor depends on the server accepting the pairing.
                Intent intent = new Intent(context, ChatPrincipal.class);
                intent.putExtra("idUsuario", (Integer) viewClicada.getTag(R.id.idUsuario));
                intent.putExtra("tokenUsuario", (String) viewClicada.getTag(R.id.tokenUsuario));
                intent.putExtra("txtApelido", (String) viewClicada.getTag(R.id.txtApelido));
                context.startActivity(intent);

                d.dismiss();
            }
        });
    }
}
