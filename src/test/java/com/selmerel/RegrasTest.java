/*
 * Checks the pure rules the screens rely on, with no database or activity: CPF and e-mail
 * validation, adding and stripping mask characters, accent removal, and the order Collections.sort
 * gives Relatado (newest timestamp first) and Categoria (by name).
 */
package com.selmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmerel.extras.Mask;
import com.selmerel.extras.RemoverAcentos;
import com.selmerel.extras.Validar;
import com.selmerel.modal.Categoria;
import com.selmerel.modal.Relatado;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Regras em que os jobs se apoiam: CPF, e-mail, máscaras, acentos e as ordens das listas. */
public class RegrasTest {

    @Test
    public void cpfConfereDigitosTamanhoERepeticao() {
        assertTrue(Validar.CPF("52998224725"));
        assertFalse(Validar.CPF("52998224724"));
        assertFalse(Validar.CPF("5299822472"));
        // Eleven equal digits pass the check-digit arithmetic (both weighted sums leave remainder
        // 1, giving check digits 1 and 1), so this case shows repeated digits are refused on their
        // own.
        assertFalse(Validar.CPF("11111111111"));
    }

    @Test
    public void emailPedeArrobaEDominio() {
        assertTrue(Validar.Email("ana.lima@exemplo.com.br"));
        assertFalse(Validar.Email("ana.exemplo.com"));
        assertFalse(Validar.Email("ana@exemplo"));
        assertFalse(Validar.Email(""));
    }

    @Test
    public void mascaraPoeETiraOsSinais() {
        assertEquals("529.982.247-25", Mask.mask(Mask.CPF_MASK, "52998224725"));
        // unmask keeps only digits: the plus sign, spaces, parentheses and dash all go.
        assertEquals("5514988887777", Mask.unmask("+55 (14) 98888-7777"));
        assertEquals("Iluminacao Publica Agua", RemoverAcentos.remover("Iluminação Pública Água"));
    }

    @Test
    public void relatadosDoMaisNovoECategoriasPeloNome() {
        List<Relatado> relatados = new ArrayList<>();
        for (long t : new long[]{20, 30, 10}) {
            Relatado r = new Relatado();
            r.setTimestamp(t);
            relatados.add(r);
        }
        Collections.sort(relatados);
        assertEquals(Arrays.asList(30L, 20L, 10L), Arrays.asList(relatados.get(0).getTimestamp(), relatados.get(1).getTimestamp(), relatados.get(2).getTimestamp()));

        List<Categoria> categorias = new ArrayList<>();
        for (String nome : new String[]{"Saúde", "educação", "Água"}) {
            Categoria c = new Categoria();
            c.setNome(nome);
            categorias.add(c);
        }
        Collections.sort(categorias);
        // A plain String compareTo would give Saúde, educação, Água (S before e before Á by code
        // point), so this order shows names are compared ignoring both case and accents.
        assertEquals(Arrays.asList("Água", "educação", "Saúde"),
                Arrays.asList(categorias.get(0).getNome(), categorias.get(1).getNome(), categorias.get(2).getNome()));
    }
}
