package com.selmerel.extras;

import java.text.Normalizer;

public class RemoverAcentos {

    // Tira os acentos: "Iluminação Pública" vira "Iluminacao Publica"
    public static String remover(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
