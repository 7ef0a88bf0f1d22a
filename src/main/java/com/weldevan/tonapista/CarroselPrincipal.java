/*
 * Shows the users present at a place as a paged photo carousel. onCreate posts the app key, the
 * caller's id, the place id, a page size and the date of the last seen photo. A non-empty JSON
 * array in reply becomes four parallel arrays that feed a CarroselFotos adapter on the ViewPager.
 * An empty reply or a network error shows a dialog whose button returns to Home. When the screen
 * stops, the adapter's latest photo date is posted back to the server, unless the position sits at
 * the end of a page.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CarroselPrincipal extends AppCompatActivity {

	/**
	 * Paging cursor sent with the query; when the launching intent carries none it defaults to the
	 * fixed early timestamp set in onCreate.
	 */
	String dtUltimaFoto;
	Integer idPOI;
	private JsonArrayRequestCustom jsonArrayReq;
	CarroselFotos viewPagerAdapter = null;
	ViewPager viewPager = null;
	/**
	 * Read from resources and used twice: as the page size in the query and as the end-of-page
	 * test in onStop.
	 */
	Integer totalImagensPorPagina;
	/**
	 * Passed both to setOffscreenPageLimit and to the adapter, so the pager and the adapter use
	 * the same cache size.
	 */
	Integer totalFotosCacheAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carrosel_principal);

		Intent parentActivityIntent = getIntent();
		String url = getString(R.string.urlConsultaUsuariosPOI);

		// A missing extra gives place id 0, which is still sent as the idPOI parameter.
		idPOI = parentActivityIntent.getIntExtra("idPOI", 0);
		dtUltimaFoto = parentActivityIntent.getStringExtra("dtUltimaFoto") == null ? "1900-01-01 00:00:00.000000" : parentActivityIntent.getStringExtra("dtUltimaFoto");

		totalImagensPorPagina = getResources().getInteger(R.integer.totalImagensPorPagina);
		totalFotosCacheAdapter = getResources().getInteger(R.integer.totalFotosCacheAdapter);

		Map<String, String> requestParameters = new HashMap<String, String>();
		requestParameters.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
		requestParameters.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId()));
		requestParameters.put("idPOI", Integer.toString(idPOI));
		requestParameters.put("totalImagensPorPagina", Integer.toString(totalImagensPorPagina));
		requestParameters.put("dtUltimaFoto", dtUltimaFoto);

		View v = findViewById(R.id.progress_overlay);
		// The overlay is shown here and hidden once a response or an error arrives.
		Util.LigaProgressBar(v,View.VISIBLE);

		try {
			jsonArrayReq = new JsonArrayRequestCustom(url, requestParameters,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {

							// Only this branch builds the carousel; the else branch hides the
							// overlay and shows the empty-place dialog, which leads back to Home.
							if (response.length() > 0) {
								try {
									Integer[] db_idUsuario = new Integer[response.length()];
									String[] db_tokenUsuario = new String[response.length()];
									String[] db_txtApelido = new String[response.length()];
									String[] db_dtEntrada = new String[response.length()];
									// Index i refers to the same user in all four arrays; optInt
									// and optString yield 0 and an empty string for a missing
									// field instead of throwing, so only getJSONObject can raise
									// the caught JSONException.
									for (int i = 0; i < response.length(); i++) {
										db_idUsuario[i] = response.getJSONObject(i).optInt("idUsuario");
										db_tokenUsuario[i] = response.getJSONObject(i).optString("tokenUsuario");
										db_txtApelido[i] = response.getJSONObject(i).optString("txtApelido");
										db_dtEntrada[i] = response.getJSONObject(i).optString("dtEntrada");
									}

									viewPager = findViewById(R.id.viewPagerCarrosel);
									// Keeps that many pages on each side of the current one alive,
									// so swiping back within that range does not rebuild them.
									viewPager.setOffscreenPageLimit(totalFotosCacheAdapter);
									viewPagerAdapter = new CarroselFotos(CarroselPrincipal.this, db_idUsuario, db_tokenUsuario, db_txtApelido, db_dtEntrada, idPOI, totalImagensPorPagina, totalFotosCacheAdapter);
									viewPager.setAdapter(viewPagerAdapter);

									View v = findViewById(R.id.progress_overlay);
									Util.LigaProgressBar(v,View.GONE);

									// Full screen is switched on only after the adapter is
									// attached and the overlay is hidden, so the loading state
									// keeps the normal window.
									getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

								} catch (JSONException e) {
									Log.i("SCRIPT", "ERRO DETALHES POI VISITADO: " + e.getMessage());
								}

							} else {
								View v = findViewById(R.id.progress_overlay);
								Util.LigaProgressBar(v,View.GONE);
								caixaDialogoGeral("GERAL", getString(R.string.POI_VAZIA));
							}
							// Runs after both branches, so the tutorial can show even over the
							// empty-place dialog; the flag is committed synchronously before the
							// dialog opens, so it appears once per stored preferences.
							SharedPreferences versaoKey = getSharedPreferences(getString(R.string.versao), Context.MODE_PRIVATE);
							if (!versaoKey.contains("APRENDEU_CARROSEL")) {
								SharedPreferences.Editor editor = versaoKey.edit();
								editor.putBoolean("APRENDEU_CARROSEL",true);
								editor.commit();
								caixaDialogoCarrosel(1);
							}
							Log.i("SCRIPT", "POI_VISITADO consultado");
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i("SCRIPT", "ERRO CONSULTANDO POI_VISITADO: " + error.getMessage());
					Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.GONE);
					caixaDialogoGeral("GERAL", getString(R.string.ERRO_CONEXAO));
				}
			});
			// The tag given here is the one under which the shared controller queues this request.
			ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaUsuariosPOI));
		} catch (Exception e) {
			Log.i("SCRIPT", e.getMessage());
		}
		Log.i("SCRIPT", "CarroselPrincial onCreated");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("SCRIPT", "CarroselPrincial onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("SCRIPT", "CarroselPrincial onStart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("SCRIPT", "CarroselPrincial onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Example with a page size of 10: at position 9, 9+1 equals 10 and no update is sent; at
		// position 4 the adapter's date is posted.
		if (viewPagerAdapter != null && viewPagerAdapter.getDtUltimaFoto() != null && viewPagerAdapter.getPosicaoTela()!=null && (viewPagerAdapter.getPosicaoTela()+1)!=totalImagensPorPagina) { // apenas atualiza se tiver fotos a exibir e ainda estiver na mesma carga de fotos
			String url = getString(R.string.urlAtualizaDtUltimaFoto);
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
			requestParameters.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId()));
			requestParameters.put("idPOI", Integer.toString(idPOI));
			requestParameters.put("dtUltimaFoto", viewPagerAdapter.getDtUltimaFoto());
			try {
				// The reply is only logged; a failure here changes nothing on screen because the
				// activity is already stopping.
				jsonArrayReq = new JsonArrayRequestCustom(url, requestParameters,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray response) {
								Log.i("SCRIPT", "DT_ULTIMA_FOTO ATUALIZADO");
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("SCRIPT", "ERRO ATUALIZANDO DT_ULTIMA_FOTO: " + error.getMessage());
					}
				});
				ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyAtualizaDtUltimaFoto));
			} catch (Exception e) {
				Log.i("SCRIPT", e.getMessage());
			}
		}
		Log.i("SCRIPT", "CarroselPrincial onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("SCRIPT", "CarroselPrincial onDestroy");
	}

	/**
	 * The OK button dismisses the dialog and opens Home with CLEAR_TOP and SINGLE_TOP, so an
	 * existing Home instance is brought forward and the activities above it, this one included,
	 * are removed.
	 */
	void caixaDialogoGeral(String titulo, String mensagem) {

		final Dialog dialog = new Dialog(CarroselPrincipal.this);
		dialog.setContentView(R.layout.dialog_geral);
		dialog.show();

		TextView txtMensagemDialogo = dialog.findViewById(R.id.mensagemDialogo);
		txtMensagemDialogo.setText(mensagem);
		final Button btn_OK = dialog.findViewById(R.id.botaoEntendi);
		dialog.show();

		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent homeActivityIntent = new Intent(CarroselPrincipal.this, Home.class);
				homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(homeActivityIntent);
			}
		});

	}

	/**
	 * Type 1 shows the carousel tutorial layout, and its OK opens type 2; type 2 reuses the
	 * general layout with the full-screen photo hint, and its OK only dismisses, so the tutorial
	 * is a chain of exactly two dialogs.
	 */
	void caixaDialogoCarrosel(final Integer tipo) {

		final Dialog dialog = new Dialog(CarroselPrincipal.this);
		Button btn_OK;
		if (tipo==1) {
			dialog.setContentView(R.layout.dialog_carrosel);
			btn_OK = dialog.findViewById(R.id.botaoEntendiCarrosel);
		} else {
			dialog.setContentView(R.layout.dialog_geral);
			TextView txtMensagemDialogo = dialog.findViewById(R.id.mensagemDialogo);
			txtMensagemDialogo.setText(getString(R.string.PRIMEIRO_USO_FOTO_TELA_CHEIA));
			btn_OK = dialog.findViewById(R.id.botaoEntendi);
		}
		dialog.show();

		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (tipo==1) caixaDialogoCarrosel(2);
			}
		});
	}
}
