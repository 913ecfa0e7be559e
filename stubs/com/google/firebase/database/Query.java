/*
 * Stand-in da Query do Firebase Realtime Database (ver FirebaseDatabase): orderByChild, equalTo,
 * endAt (inclusivo) e limitToLast, na ordem do Firebase (ausente, false, true, números, textos,
 * mapas; a chave desempata).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase banco;
    final List<String> caminho;
    private String filho;
    private boolean temIgual, temFim;
    private Object igual, fim;
    private int limite = -1;

    Query(FirebaseDatabase banco, List<String> caminho) {
        this.banco = banco;
        this.caminho = caminho;
    }

    private Query copia() {
        Query q = new Query(banco, caminho);
        q.filho = filho;
        q.temIgual = temIgual;
        q.igual = igual;
        q.temFim = temFim;
        q.fim = fim;
        q.limite = limite;
        return q;
    }

    String getKey() {
        return caminho.isEmpty() ? null : caminho.get(caminho.size() - 1);
    }

    /**
     * The real Query throws when an orderBy is set twice or the path holds forbidden characters.
     * Here the ordering child is just replaced.
     */
    public Query orderByChild(String path) {
        Query q = copia();
        q.filho = path;
        return q;
    }

    public Query equalTo(boolean value) {
        Query q = copia();
        q.temIgual = true;
        q.igual = value;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copia();
        q.temIgual = true;
        q.igual = value;
        return q;
    }

    public Query endAt(double value) {
        Query q = copia();
        q.temFim = true;
        q.fim = value;
        return q;
    }

    /**
     * The real limitToLast throws for a limit of zero or less. Here zero yields an empty (null)
     * result and a negative value means no limit.
     */
    public Query limitToLast(int limit) {
        Query q = copia();
        q.limite = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        banco.ouvirValor(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        banco.ouvirValor(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        banco.ouvirFilhos(this, listener);
        return listener;
    }

    /** Tira o ouvinte deste local e de todas as consultas sobre ele. */
    public void removeEventListener(ValueEventListener listener) {
        banco.remover(caminho, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        banco.remover(caminho, listener);
    }

    // ---------------------------------------------------------------- avaliação

    @SuppressWarnings("unchecked")
    Object aplicar(Object valor) {
        if (filho == null && !temIgual && !temFim && limite < 0) return valor;
        if (!(valor instanceof Map)) return null;
        List<Map.Entry<String, Object>> itens = new ArrayList<>(((Map<String, Object>) valor).entrySet());
        itens.sort((a, b) -> {
            int c = compararValores(ordem(a.getValue()), ordem(b.getValue()));
            return c != 0 ? c : compararChaves(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> filtrados = new ArrayList<>();
        for (Map.Entry<String, Object> e : itens) {
            Object v = ordem(e.getValue());
            if (temIgual && compararValores(v, igual) != 0) continue;
            if (temFim && compararValores(v, fim) > 0) continue;
            filtrados.add(e);
        }
        if (limite >= 0 && filtrados.size() > limite) {
            filtrados = filtrados.subList(filtrados.size() - limite, filtrados.size());
        }
        if (filtrados.isEmpty()) return null;
        Map<String, Object> resultado = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : filtrados) resultado.put(e.getKey(), e.getValue());
        return resultado;
    }

    /** Valor pelo qual o filho é ordenado: o do caminho de orderByChild, ou nenhum. */
    private Object ordem(Object valor) {
        if (filho == null) return null;
        return new DataSnapshot(null, valor).child(filho).getValue();
    }

    private static int classe(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compararValores(Object a, Object b) {
        int ca = classe(a), cb = classe(b);
        if (ca != cb) return Integer.compare(ca, cb);
        if (ca == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ca == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Chaves que são inteiros de 32 bits vêm antes, em ordem numérica; as outras em ordem de texto. */
    static int compararChaves(String a, String b) {
        Integer ia = inteiro(a), ib = inteiro(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer inteiro(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /**
     * Paths are only split on slashes. The real client throws for keys containing characters such
     * as '.', '#', '$', '[' or ']'.
     */
    static List<String> segmentos(String path) {
        List<String> lista = new ArrayList<>();
        for (String s : Arrays.asList(path.split("/"))) {
            if (!s.isEmpty()) lista.add(s);
        }
        return lista;
    }
}
