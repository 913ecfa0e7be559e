/*
 * Hosts the app's five bottom tabs, swapping one fragment into R.id.content per tab and keeping
 * unread counters on the messages and news tabs. onCreate picks the first tab from the
 * "notification" extra. onResume redraws both badges from the stored counts and clears the
 * launcher badge, system notifications and stored Notificacao rows. Between onStart and onStop,
 * EventBus events update the badge numbers live. Opening the messages or news tab zeroes both its
 * badge and its saved counter, and the ads lifecycle observer is attached at creation and detached
 * on back.
 */
package com.selmerel.telas;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selmerel.R;
import com.selmerel.database.PersistenceHelper;
import com.selmerel.extras.AplicationID;
import com.selmerel.extras.AppLifecycleObserver;
import com.selmerel.extras.Preferencias;
import com.selmerel.extras.Util;
import com.selmerel.fragments.AjustesFragment;
import com.selmerel.fragments.MensagensFragment;
import com.selmerel.fragments.NoticiasFragment;
import com.selmerel.fragments.RelatadosFragment;
import com.selmerel.fragments.RelatarFragment;
import com.selmerel.modal.MessageEvent;
import com.selmerel.modal.Notificacao;
import com.selmerel.service.MyIDRegistraGCM;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MainActivity extends AppCompatActivity
{

    /**
     * Set in onResume from PersistenceHelper and used there to clear the stored notifications;
     * being static, it is shared by every instance of this activity.
     */
    private static Dao<Notificacao, Integer> notificacaoDao;
    private BottomNavigationViewEx bnve;
    private boolean previouslyInBackground = true;
    /**
     * Badge on the messages tab (position 2), with mBadge3 on the news tab (position 3); both are
     * reassigned on every onResume and updated from the tab listener and onMessageEvent.
     */
    public static Badge mBadge2;
    public static Badge mBadge3;

    /**
     * Builds a new QBadgeView showing the given number, offsets it by 12 and 2, and binds it to
     * the bottom item at the given index; callers keep the returned Badge to change the number
     * later.
     */
    private Badge addBadgeAt(int position, int number) {

        return new QBadgeView(this)
                .setBadgeNumber(number)
                .setGravityOffset(12, 2, true)
                .bindTarget(bnve.getBottomNavigationItemView(position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        bnve = findViewById(R.id.bnve);
        // Animation and both shifting modes are turned off so the items keep a static layout.
        bnve.enableAnimation(false);
        bnve.enableShiftingMode(false);
        bnve.enableItemShiftingMode(false);
        bnve.setTextSize(8f);

        Intent intent = getIntent();

        // Set by the notification that launched the activity; "mensagens" and "noticias" open
        // those tabs directly, while any other value or no extra opens the report tab.
        String caller = intent.getStringExtra("notification");

        if(caller != null && caller.equals("mensagens"))
        {
            setFragment("frag_mensagens", new MensagensFragment(), getResources().getString(R.string.tab_mensagens));

            // The badge starts at 0 and the counter is zeroed next; onResume runs after onCreate
            // and rebinds the badge from that zeroed counter, so it still shows 0.
            mBadge2 = addBadgeAt(2, 0);

            bnve.setCurrentItem(2);

            //zerando o contador
            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_MENSAGEM, 0);
        }
        else if(caller != null && caller.equals("noticias"))
        {
            setFragment("frag_noticias",new NoticiasFragment(), getResources().getString(R.string.tab_noticias));

            mBadge3 = addBadgeAt(3, 0);

            bnve.setCurrentItem(3);

            //zerando o contador
            Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_FEED, 0);
        }
        else
        {
            setFragment("frag_home",new RelatarFragment(), getResources().getString(R.string.tab_relatar));
        }

        // Each tab passes a new fragment object, but setFragment reuses the one already registered
        // under the same tag when there is one.
        bnve.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.tab1:
                        setFragment("frag_home",new RelatarFragment(), getResources().getString(R.string.tab_relatar));
                        break;
                    case R.id.tab2:
                        setFragment("frag_relatados", new RelatadosFragment(), getResources().getString(R.string.tab_relatados));
                        break;
                    case R.id.tab3:

                        // The badge and its stored counter are zeroed together so the next
                        // onResume does not restore the old number.
                        mBadge2.setBadgeNumber(0);

                        //zerando o contador
                        Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_MENSAGEM, 0);

                        setFragment("frag_mensagens", new MensagensFragment(), getResources().getString(R.string.tab_mensagens));
                        break;
                    case R.id.tab4:

                        mBadge3.setBadgeNumber(0);

                        //zerando o contador
                        Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_FEED, 0);

                        // This tab uses the tag frag_sugestao, which differs from frag_noticias
                        // used on the notification path, so a news fragment found under one tag is
                        // not reused under the other.
                        setFragment("frag_sugestao", new NoticiasFragment(), getResources().getString(R.string.tab_noticias));
                        break;
                    case R.id.tab5:
                        setFragment("frag_ajustes", new AjustesFragment(), getResources().getString(R.string.tab_ajustes));
                        break;
                }
                return true;
            }
        });

        //iniciando o servico de registro
        Intent mServiceIntent = new Intent(this, MyIDRegistraGCM.class);
        // The registration service is started on every creation of this activity.
        startService(mServiceIntent);

        //Configurando a propaganda
        if(AplicationID.getCity().getPublicidade() && Util.verifyConnection(getApplicationContext()))
        {
            // The observer is added only when the city allows ads and a connection exists at
            // launch; onBackPressed removes it whenever ads are allowed.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(AppLifecycleObserver.getInstance(this));
        }
    }

    /**
     * Sets the action bar title, then replaces R.id.content with the fragment already held under
     * the tag, falling back to the passed one, and records the step on the back stack under that
     * tag. getSupportActionBar() is used without a null check, so the theme must supply an action
     * bar.
     */
    private void setFragment(String tag, Fragment fragment, String Titulo) {

        getSupportActionBar().setTitle(Titulo);

        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.replace(R.id.content, frag != null ? frag : fragment, tag);
        fragmentTransaction.commit();
    }


    @Override
    public void onResume()
    {
        // Both badges are rebuilt from the stored counters on each resume, which picks up counts
        // saved while the activity was not visible.
        super.onResume();

        //atualiza o contador
        mBadge2 = addBadgeAt(2, Preferencias.getPrefInt(getApplicationContext(), Preferencias.PREF_KEY_COUNT_MENSAGEM));
        mBadge3 = addBadgeAt(3, Preferencias.getPrefInt(getApplicationContext(), Preferencias.PREF_KEY_COUNT_FEED));

        //atualizando o icone do contador do aparelho
        ShortcutBadger.removeCount(this);
        // The launcher icon count and PREF_KEY_COUNT_GLOBAL are reset together here and again in
        // onStop.
        Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_GLOBAL, 0);

        //removendo notificacoes
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

        //removendo banco
        try
        {
            // Every Notificacao row is deleted; any exception from the helper or the delete is
            // caught and ignored, so resuming continues.
            notificacaoDao = PersistenceHelper.getInstance(this).getNotificacaoDao();
            DeleteBuilder<Notificacao, Integer> deleteBuilder = notificacaoDao.deleteBuilder();
            deleteBuilder.delete();
        }
        catch(Exception e)
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * The activity finishes directly instead of popping the back stack that setFragment fills, so
     * back always leaves this screen.
     */
    @Override
    public void onBackPressed()
    {
        //Remove the ads lifecycle observer
        if(AplicationID.getCity().getPublicidade())
        {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(AppLifecycleObserver.getInstance(this));
        }
        finish();
    }

    /**
     * Runs on the main thread while registered (onStart to onStop). tipo 1 sets the news badge and
     * any other tipo sets the messages badge, in each case to the count the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event)
    {
        if(event.getTipo() == 1) //noticia
        {
            mBadge3.setBadgeNumber(event.getCount());
        }
        else
        {
            mBadge2.setBadgeNumber(event.getCount());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This registration is paired with the unregister call in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.getDefault().unregister(this);

        //atualizando o icone do contador do aparelho
        ShortcutBadger.removeCount(this);
        Preferencias.savePref(getApplicationContext(), Preferencias.PREF_KEY_COUNT_GLOBAL, 0);
    }
}
