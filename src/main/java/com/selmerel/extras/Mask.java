package com.selmerel.extras;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class Mask {
    public static String CELULAR_MASK = "(##) #### #####";
    public static String PHONE_MASK = "(##) #########";
    public static String CPF_MASK = "###.###.###-##";
    public static String CODE_PHONE_MASK = "+## (##) #####-####";
    public static String CEP_MASK = "#####-###";

    // Remove máscaras do texto
    public static String unmask(String texto){
        return texto.replaceAll("[.]", "")
                .replaceAll("[-]", "")
                .replaceAll("[/]","")
                .replaceAll("[(]", "")
                .replaceAll("[)]", "")
                .replaceAll(" ", "")
                .replaceAll(",","")
                .replaceAll("[+]","");
    }

    // Coloca a máscara no texto
    public static String mask(String mask, String texto){
        char[] maskCharArray = mask.toCharArray();
        char charTemp;

        String textSaid = "";
        int index = 0;

        for (char aMaskCharArray : maskCharArray) {
            if (aMaskCharArray == '#') {
                // Caso seja máscara
                try {
                    charTemp = texto.charAt(index);
                    textSaid = textSaid + charTemp;
                    index++;
                } catch (Exception e) {
                    return textSaid;
                }
            } else {
                // Caso seja um caracter diferente (comum em máscaras)
                textSaid = textSaid + aMaskCharArray;
            }
        }
        return textSaid;
    }

    // Coloca a máscara em tempo real em um EditText
    public static TextWatcher insert(final String mask, final EditText et){
        return new TextWatcher() {
            String old = "";
            boolean isUpdating;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = Mask.unmask(s.toString());
                String mascara = "";

                // Caso seja estiver atualizando
                // Ignore essa ação e set isUpdating para False
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                // Analisa a máscara passada por parâmetro e coloca no texto os caracteres diferentes de '#'
                for (int m = 0; m < mask.length(); m++) {
                    char c = mask.charAt(m);

                    if (c != '#') {
                        // Adiciona o sinal da máscara, exceto quando todo o str já foi usado
                        // e o texto está sendo apagado (str menor que o anterior)
                        if (i != str.length() || str.length() >= old.length())
                            mascara += c;
                        continue;
                    }

                    // Caso seja #, será inserido o caracter atual de str e seular incrementado
                    // Até que chegue no final ou antes do String str
                    try {
                        mascara += str.charAt(i);
                        i++;
                    } catch (Exception e) {
                        break;
                    }

                }

                // Quando o texto sem máscara não mudou de tamanho (um sinal foi apagado),
                // remove os sinais do final e o caracter anterior a eles
                if (mascara.length() > 0) {
                    char c = mascara.charAt(mascara.length() - 1);
                    boolean isSign = false;

                    while (Mask.isASign(c) && str.length() == old.length()) {
                        mascara = mascara.substring(0, mascara.length() - 1);
                        isSign = true;
                        if (mascara.length() == 0) break;
                        c = mascara.charAt(mascara.length() - 1);
                    }

                    if (mascara.length() > 0 && isSign) {
                        mascara = mascara.substring(0, mascara.length() - 1);
                    }
                }

                isUpdating = true;
                et.setText(mascara);
                et.setSelection(mascara.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        };
    }

    // Verifica se o caracter é um sinal
    public static boolean isASign(char c){
        return  c == '.' ||
                c == '-' ||
                c == '/' ||
                c == '(' ||
                c == ')' ||
                c == ',' ||
                c == ' ' ||
                c == '+';
    }
}
