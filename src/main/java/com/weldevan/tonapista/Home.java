/*
 * Hosts three tabs in a ViewPager and a toolbar menu of actions. The three tabs are FragmentOne,
 * FragmentTwo and FragmentThree; each is created once as a field so the page listener can call
 * methods on them directly. Selecting a page starts or stops FragmentOne's
 * contectaEinicializaLocalidades work and refreshes the map of the chosen tab. onCreate stores the
 * Firebase instance token in ControladorGeral, and onResume jumps to the chats tab when the
 * launching intent carries CHAT. Menu actions read the current track id from ControladorGeral and
 * show first-use explanatory dialogs remembered in SharedPreferences.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity {

    //  Declara tudo o que for necessário a partir do carregamento da activity

    ViewPager viewPager;
    /**
     * Holds the three fragments in insertion order; that order fixes the page positions used in
     * onPageSelected.
     */
    ViewPagerAdapter adapter;

    /**
     * Kept as fields so the page listener always talks to the same instances the adapter was
     * given.
     */
    final FragmentOne fragmentOne = new FragmentOne();
    final FragmentTwo fragmentTwo = new FragmentTwo();
    final FragmentThree fragmentThree = new FragmentThree();

    //  Cria as variáveis Common
    private Toolbar toolbar;
    private JsonArrayRequestCustom jsonArrayReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are not restored, so after a recreation the pager shows the fields too.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        //  Atualiza o token do usuário
        ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());

        //  Aqui seta a action bar com a toolbar especificada
        toolbar = findViewById(R.id.toolbar_home);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorCinzaClarinho));
        toolbar.setTitle(getString(R.string.app_name));

        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.pager);
        // Uses the activity's support fragment manager, so the pages are managed as fragments of
        // this activity.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(fragmentOne, "Sua Pista");
        adapter.addFragment(fragmentTwo, "Pistas da Cidade");
        adapter.addFragment(fragmentThree, "Seus Chats");

        // The adapter must be set before setupWithViewPager so the tab layout can read its page
        // titles.
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from ViewPagerAdapter.getPageTitle, meaning the strings passed to
        // addFragment.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {

                // Positions match the addFragment order: 0 is FragmentOne, 1 is FragmentTwo, 2 is
                // FragmentThree.
                switch (position) {

                    // FragmentOne's contectaEinicializaLocalidades runs before atualizaMapa; it is
                    // the only page that calls it.
                    case 0:
                        fragmentOne.contectaEinicializaLocalidades();
                        fragmentOne.atualizaMapa();
                        break;

                    // FragmentOne's work is stopped before FragmentTwo refreshes, so only one map
                    // tab is active at a time.
                    case 1:
                        fragmentOne.desconectaEencerraLocalidades();
                        fragmentTwo.atualizaMapa();
                        break;

                    // The chats tab only stops FragmentOne's work and calls nothing on
                    // FragmentThree.
                    case 2:
                        fragmentOne.desconectaEencerraLocalidades();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        //  Aqui se ele clicou em uma notificação de chat ele abre diretamente a aba onde ficam os chats dos usuários com match
        if (getIntent().getBooleanExtra("CHAT", false)) {

            //  Remove a existência do parâmetro passado, para evitar a entrada no chat mais de uma vez
            getIntent().removeExtra("CHAT");

            // Selecting page 2 fires onPageSelected case 2 when the pager is not already there,
            // which stops FragmentOne's work.
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onBackPressed() {

        // super is not called, so Back does not finish this activity by itself. Instead Splash is
        // brought forward: CLEAR_TOP removes activities above an existing Splash, and SINGLE_TOP
        // reuses that instance if it is on top.
        Intent backLogin = new Intent(getApplicationContext(), Splash.class);
        backLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        backLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(backLogin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate o menu; isso adiciona items à barra de ação, se presente.
        getMenuInflater().inflate(R.menu.menu_toolbar_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.action_sair_pista:

                // A null track id means the user is on no track, so only a toast is shown.
                if (ControladorGeral.getInstance().getIdPOI() == null){

                    Toast.makeText(Home.this, getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();
                } else {

                    Util esairPista = new Util();
                    esairPista.sairPista(Home.this, ControladorGeral.getInstance().getMeuId(), ControladorGeral.getInstance().getIdPOI());
                }
                break;

            case R.id.action_carrosel_principal:

                // The preferences file is named by the R.string.versao string, so the first-use
                // flags live in that file only.
                SharedPreferences perfilApp = getSharedPreferences(getString(R.string.versao), Context.MODE_PRIVATE);

                //  Verifica se o usuário já utilizou o Carrosel antes
                if (!perfilApp.contains("JA_USOU_CARROSEL")){

                    // The dialog's button repeats the track-id check and opens CarroselPrincipal.
                    // The menu item itself does nothing more on this first use.
                    caixaDialogoCarrosel(getString(R.string.PRIMEIRO_USO_ICONE_CARROSEL));

                    //  Inclui as informações no objeto Editor para serem gravadas
                    SharedPreferences.Editor editor = perfilApp.edit();
                    editor.putBoolean("JA_USOU_CARROSEL",true);
                    // The flag is written as soon as the dialog is shown, so the dialog appears
                    // once even if it is dismissed without pressing the button. commit writes
                    // synchronously.
                    editor.commit();

                } else {

                    if (ControladorGeral.getInstance().getIdPOI() == null){

                        Toast.makeText(Home.this, getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();
                    } else {

                        //  Cria a intent e passa para a activity responsável
                        Intent exibirPerfis = new Intent(this, CarroselPrincipal.class);
                        // This path adds SINGLE_TOP as well, unlike the dialog's button, so an
                        // existing CarroselPrincipal on top is reused.
                        exibirPerfis.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        exibirPerfis.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        exibirPerfis.putExtra("idPOI", ControladorGeral.getInstance().getIdPOI());
                        startActivity(exibirPerfis);
                    }
                }
                break;

            case R.id.action_chats_abertos:

                SharedPreferences perfilApp2 = getSharedPreferences(getString(R.string.versao), Context.MODE_PRIVATE);

                // Same first-use pattern as the carousel item, but it has no track-id check
                // because the chats screen does not need one.
                if (!perfilApp2.contains("JA_USOU_CHATS_ABERTOS")){

                    caixaDialogoChatsAbertos(getResources().getString(R.string.PRIMEIRO_USO_CHATS_ABERTOS));

                    //  Inclui as informações no objeto Editor para serem gravadas
                    SharedPreferences.Editor editor = perfilApp2.edit();
                    editor.putBoolean("JA_USOU_CHATS_ABERTOS",true);
                    editor.commit();

                } else {

                    //  Cria a intent e passa para a activity responsável
                    Intent chatsAbertos = new Intent(this, ChatsAbertos.class);
                    chatsAbertos.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(chatsAbertos);
                }
                break;

            case R.id.action_settings:

                //  Aqui ele vai exibir a tela para o usuário alterar seu perfil
                Intent alterarPerfil = new Intent(Home.this, AlteraPerfil.class);
                alterarPerfil.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(alterarPerfil);
                break;

            case R.id.action_sair_app:

                // Handled entirely by the static Util.excluiUsuario with this activity as context.
                Util.excluiUsuario(Home.this);

                break;
        }

        // Every branch falls through to super, whose return value is passed back for all items,
        // handled or not.
        return super.onOptionsItemSelected(item);
    }

    //  Este método exibe uma mensagem explicando o funcionamento do Carrossel
    void caixaDialogoCarrosel(String texto) {

        // Built on the layout dialog_geral; its single button both dismisses the dialog and
        // continues to the carousel.
        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_geral);

        TextView mensagemDialogo = dialog.findViewById(R.id.mensagemDialogo);
        mensagemDialogo.setText(texto);

        dialog.show();

        Button botaoEntendi = dialog.findViewById(R.id.botaoEntendi);

        dialog.show();
        botaoEntendi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Dismissed first, so the dialog is gone whether a toast or the next activity
                // follows.
                dialog.dismiss();

                if (ControladorGeral.getInstance().getIdPOI() == null){

                    Toast.makeText(Home.this, Home.this.getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();
                } else {
                    //  Cria a intent e passa para a activity responsável
                    Intent exibirPerfis = new Intent(Home.this, CarroselPrincipal.class);
                    exibirPerfis.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    exibirPerfis.putExtra("idPOI", ControladorGeral.getInstance().getIdPOI());
                    startActivity(exibirPerfis);
                }
            }
        });
    }

    //  Este método exibe uma mensagem explicando o funcionamento de Chats Abertos
    void caixaDialogoChatsAbertos(String texto) {

        final Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_geral);

        TextView mensagemDialogo = dialog.findViewById(R.id.mensagemDialogo);
        mensagemDialogo.setText(texto);

        dialog.show();

        Button botaoEntendi = dialog.findViewById(R.id.botaoEntendi);

        botaoEntendi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

                //  Cria a intent e passa para a activity responsável
                Intent chatsAbertos = new Intent(Home.this, ChatsAbertos.class);
                chatsAbertos.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(chatsAbertos);
            }
        });
    }

    /**
     * Serves fragments from two parallel lists; addFragment appends to both, so index i of one
     * matches index i of the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating one, so getItem and the Home fields
            // refer to the same fragment objects.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the title list with the same position as getItem; addFragment keeps the two
            // lists the same length.
            return mFragmentTitleList.get(position);
        }
    }
}
