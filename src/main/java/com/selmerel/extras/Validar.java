/*
 * Static boolean input checks with no shared state: a Brazilian CPF check-digit test, an e-mail
 * pattern match and an exact comparison of a password with its confirmation.
 */
package com.selmerel.extras;

import java.util.InputMismatchException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validar {

    /**
     * Expects exactly 11 digit characters with no punctuation; strings of one repeated digit are
     * rejected up front because they satisfy the check-digit arithmetic. A null argument throws at
     * the first equals call.
     */
    public static boolean CPF(String cpf)
    {
        if (cpf.equals("00000000000") ||
        cpf.equals("11111111111") ||
        cpf.equals("22222222222") || cpf.equals("33333333333") ||
        cpf.equals("44444444444") || cpf.equals("55555555555") ||
        cpf.equals("66666666666") || cpf.equals("77777777777") ||
        cpf.equals("88888888888") || cpf.equals("99999999999") || (cpf.length() != 11))
            return(false);

        char dig10, dig11;
        int sm, i, r, num, peso;

        try {

            sm = 0;
            peso = 10;
            // First check digit: the first nine digits are weighted 10 down to 2 and r = 11 - sum
            // % 11, with r of 10 or 11 mapped to '0'. For '123456789' the sum is 210, 210 % 11 =
            // 1, r = 10, so the digit is '0'.
            for (i=0; i<9; i++) {
                // Subtracting 48, the code of '0', turns a digit character into its value.
                num = cpf.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig10 = '0';
            else dig10 = (char)(r + 48);

            sm = 0;
            peso = 11;
            // Repeats this over ten digits with weights 11 down to 2; for '1234567890' the sum is
            // 255, 255 % 11 = 2, r = 9, so '12345678909' passes.
            for(i=0; i<10; i++) {
                num = cpf.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig11 = '0';
            else dig11 = (char)(r + 48);

            if ((dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10)))
                return(true);
            else return(false);
        } catch (InputMismatchException erro) {
            return(false);
        }
    }

    /**
     * Null or blank input is false without compiling the pattern; otherwise the whole string must
     * be a local part of letters, digits, '_', '-' and dots, an '@', and a domain ending in a
     * label of at least two letters or digits.
     */
    public static boolean Email(String email){

        boolean result = false;

        if ( (email != null) && (email.trim().length() != 0) )
        {
            String expression = "\\b(^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z0-9]{2,})|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]{2,}))$)\\b";
            Pattern p = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(email);
            result = matcher.matches();
        }

        return result;
    }

    /**
     * Uses compareTo, so it is true only for an exact, case-sensitive match; a null senha or
     * confirmar throws.
     */
    public static boolean Senha(String senha, String confirmar){

        boolean result = false;

        if(senha.compareTo(confirmar)==0){
            result = true;
        }

        return result;
    }

}
