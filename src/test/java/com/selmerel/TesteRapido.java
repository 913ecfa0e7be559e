package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmerel.extras.Preferencias;
import com.selmerel.telas.MainActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TesteRapido {
    @Test
    public void abre() {
        Preferencias.savePref(RuntimeEnvironment.getApplication(), Preferencias.PREF_KEY_PERFIL, "{\"id\":\"u1\",\"nome\":\"Ana\"}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationViewEx b = a.findViewById(R.id.bnve);
        assertEquals(5, b.getMenu().size());
        assertEquals("Relatar", a.getSupportActionBar().getTitle());
    }
}
