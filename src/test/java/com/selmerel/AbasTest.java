/*
 * Tests for the main screen's bottom tabs, their badges and the notification extra. Each test
 * first creates an account with entrarComo and then opens the main screen. Clicks on tab item
 * views must change the action bar title and the fragment in R.id.content. Counters saved in
 * Preferencias must show as badges on the tabs. A "notification" extra must select the messages
 * tab and reset that tab's stored counter.
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.selmerel.extras.Preferencias;
import com.selmerel.fragments.AjustesFragment;
import com.selmerel.fragments.MensagensFragment;
import com.selmerel.fragments.RelatadosFragment;
import com.selmerel.telas.MainActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;

/** Job 5: abas, selos e os extras das notificações. */
public class AbasTest extends Apoio {

    @Test
    public void cadaAbaTrocaOTituloEOFragmento() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        MainActivity principal = (MainActivity) iniciar();
        BottomNavigationViewEx abas = principal.findViewById(R.id.bnve);
        // Item views are taken by 0-based index, so index 1 is the relatados tab and index 4 is
        // the ajustes tab.
        assertEquals(5, abas.getMenu().size());
        assertEquals(texto(R.string.tab_relatar), principal.getSupportActionBar().getTitle());

        // clicar moves the clock on one second before each tap, so the two tab clicks in a row are
        // both handled.
        clicar(abas.getBottomNavigationItemView(1));
        assertEquals(texto(R.string.tab_relatados), principal.getSupportActionBar().getTitle());
        assertTrue(principal.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RelatadosFragment);

        clicar(abas.getBottomNavigationItemView(4));
        assertEquals(texto(R.string.tab_ajustes), principal.getSupportActionBar().getTitle());
        assertTrue(principal.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AjustesFragment);
    }

    @Test
    public void selosMostramOsContadoresGuardados() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        // The feed counter is stored before the main screen is created, so it is already present
        // when the screen starts.
        Preferencias.savePref(app, Preferencias.PREF_KEY_COUNT_FEED, 2);
        MainActivity principal = (MainActivity) iniciar();

        // selo returns null when an item has no badge, so index 2 must still hold a badge view,
        // hidden because its counter was never saved here.
        assertEquals(View.VISIBLE, selo(principal, 3).getVisibility());
        assertEquals("2", selo(principal, 3).getContentDescription());
        assertEquals(View.GONE, selo(principal, 2).getVisibility());
    }

    @Test
    public void notificacaoDeMensagensAbreAAbaEZeraOContador() {
        entrarComo("Ana", "ana@exemplo.com", "segredo1");
        Preferencias.savePref(app, Preferencias.PREF_KEY_COUNT_MENSAGEM, 3);
        // abrir is used instead of iniciar so that this intent, with its "notification" extra set
        // to "mensagens", reaches MainActivity directly.
        Intent intent = new Intent(app, MainActivity.class).putExtra("notification", "mensagens");
        MainActivity principal = abrir(MainActivity.class, intent);

        BottomNavigationViewEx abas = principal.findViewById(R.id.bnve);
        assertEquals(R.id.tab3, abas.getSelectedItemId());
        assertEquals(texto(R.string.tab_mensagens), principal.getSupportActionBar().getTitle());
        assertTrue(principal.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MensagensFragment);
        // The counter stored as 3 before opening must read 0 afterwards, and the badge at index 2
        // is both hidden and left without text.
        assertEquals(0, Preferencias.getPrefInt(app, Preferencias.PREF_KEY_COUNT_MENSAGEM));
        assertEquals(View.GONE, selo(principal, 2).getVisibility());
        assertNull(selo(principal, 2).getContentDescription());
    }
}
