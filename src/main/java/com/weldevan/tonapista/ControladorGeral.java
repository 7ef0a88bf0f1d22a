/*
 * Application subclass that holds process-wide state in static fields. onCreate records the
 * instance and loads the app key, and getInstance hands that instance to activities, adapters and
 * the messaging service. A single Volley queue is created on first use and shared by every
 * request. Requests carry tags so a caller can cancel all pending requests of one kind. Session
 * values such as the user's id, token, current place and profile choices are set and read through
 * the getters and setters, and stay null until something stores them.
 */
package com.weldevan.tonapista;

import android.app.Application;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class ControladorGeral extends Application {

    //region VARIAVEIS DE CLASSE

    private static ControladorGeral mInstance;

    private static RequestQueue requestQueue;

    private static String CHAVE_APP;
    private static Integer meuId;
    private static String meuToken;
    private static String meuApelido;
    public static Integer idIdade;
    public static Integer idSexo;
    public static Integer idPreIdade1;
    public static Integer idPreIdade2;
    public static Integer idPreIdade3;
    public static Integer idPreIdade4;
    public static Integer idPreIdade5;
    public static Integer idPreSexual;
    private static Integer idPOI;
    private static String placeId;
    private static Double latitude;
    private static Double longitude;
    private static String name;
    private static Location minhaLocalizacao;

    /**
     * Starts false until putPodeChatDeOutraPista sets it.
     */
    private static Boolean podeChatDeOutraPista = false;

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until the application's onCreate has run.
        mInstance = this;

        // The app key is read from resources once and sent as the CHAVE_APP parameter on requests.
        CHAVE_APP = getString(R.string.PRINCIPAL);

    }

    public static synchronized ControladorGeral getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The application context is used so the shared queue never keeps an activity alive.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag is set before queuing, so a later cancelAllRequests with the same tag reaches
        // this request.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelAllRequests(String tag) {
        // Every queued request with an equal tag is cancelled, and Volley does not deliver
        // responses for cancelled requests.
        getRequestQueue().cancelAll(tag);
    }

    //region GET E PUTS

    // CHAVE_APP:
    public String getCHAVE_APP(){
        return CHAVE_APP;
    }

    // ID DO USUARIO:
    public Integer getMeuId(){
        // Null until putMeuId is called. Callers that convert it with Integer.toString need it
        // set.
        return meuId;
    }

    public void putMeuId(Integer id){
        meuId = id;
    }

    // TOKEN DO USUARIO:
    public String getMeuToken(){
        return meuToken;
    }

    public void putMeuToken(String token){
        meuToken = token;
    }

    // MEU APELIDO:
    public String getMeuApelido(){
        return meuApelido;
    }

    public void putMeuApelido(String apelido){ meuApelido = apelido; }

    // ID DO POI ATUAL:
    public Integer getIdPOI(){
        return idPOI;
    }

    public void putIdPOI(Integer id){
        idPOI = id;
    }

    public String getPlaceId(){
        return placeId;
    }

    public void putPlaceId(String id){
        placeId = id;
    }

    // COORDENADAS E NOME DO PONTO ATUAL:
    public Double getLatitude(){
        return latitude;
    }

    public void putLatitude(Double plat){
        latitude = plat;
    }

    public Double getLongitude(){
        return longitude;
    }

    public void putLongitude(Double plong){
        longitude = plong;
    }

    public String getName(){
        return name;
    }

    public void putName(String nom){
        name = nom;
    }

    //endregion

    //region PUTS E GETS DE LOCALIZAÇÃO:

    public Location getMinhaLocalizacao() {

        return minhaLocalizacao;

    }

    public void putMinhaLocalizacao(Location valor) {

        minhaLocalizacao = valor;

    }

    //endregion

    //region PUTS E GETS DE OUTRA PISTA:

    public Boolean getPodeChatDeOutraPista() {

        return podeChatDeOutraPista;

    }

    public void putPodeChatDeOutraPista(Boolean valor) {

        podeChatDeOutraPista = valor;

    }

    //endregion

    //region PUTS DO PERFIL:

    // Idade, sexo e preferências do usuário, das mesmas chaves em todas as respostas.
    public static void putInfosPerfil(JSONObject jsonObject) {
        // optInt returns 0 for any key missing from the JSON, so absent profile fields are stored
        // as 0.
        idIdade = jsonObject.optInt("idIdade");
        idSexo = jsonObject.optInt("idSexo");
        idPreSexual = jsonObject.optInt("idPreSexual");
        idPreIdade1 = jsonObject.optInt("idPreIdade1");
        idPreIdade2 = jsonObject.optInt("idPreIdade2");
        idPreIdade3 = jsonObject.optInt("idPreIdade3");
        idPreIdade4 = jsonObject.optInt("idPreIdade4");
        idPreIdade5 = jsonObject.optInt("idPreIdade5");
    }

    //endregion

}
