/*
 * Stand-in do Firebase Realtime Database (cliente Android), que não é servido aqui.
 * Guarda uma árvore real no processo (String, Long, Double, Boolean e mapas), começa vazia,
 * responde às consultas e entrega os eventos e as conclusões pelo looper principal, como o
 * cliente real. Só os membros que o app chama.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instancia;
    private static Object processo;

    private static final String ALFABETO = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom ALEATORIO = new SecureRandom();
    private static long ultimoTempo;
    private static final int[] ultimosAleatorios = new int[12];

    /**
     * The tree lives only in this process's memory and starts empty. Unlike the real client,
     * nothing is sent to or read from a server, and nothing survives the process.
     */
    private final Map<String, Object> raiz = new HashMap<>();
    private final List<Registro> registros = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());

    private static class Registro {
        Query consulta;
        ValueEventListener valor;
        ChildEventListener filho;
        Object ultimo;
        boolean ativo = true;
    }

    /** Uma árvore por processo do app. */
    public static synchronized FirebaseDatabase getInstance() {
        Object atual = ActivityThread.currentApplication();
        if (instancia == null || processo != atual) {
            instancia = new FirebaseDatabase();
            processo = atual;
        }
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Chave de push(): 8 caracteres do tempo e 12 aleatórios, em ordem de criação. */
    static synchronized String novaChave() {
        long agora = System.currentTimeMillis();
        boolean mesmoTempo = agora == ultimoTempo;
        ultimoTempo = agora;

        char[] chave = new char[20];
        for (int i = 7; i >= 0; i--) {
            chave[i] = ALFABETO.charAt((int) (agora % 64));
            agora /= 64;
        }
        if (!mesmoTempo) {
            for (int i = 0; i < 12; i++) ultimosAleatorios[i] = ALEATORIO.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && ultimosAleatorios[i] == 63) {
                ultimosAleatorios[i] = 0;
                i--;
            }
            if (i >= 0) ultimosAleatorios[i]++;
        }
        for (int i = 0; i < 12; i++) chave[8 + i] = ALFABETO.charAt(ultimosAleatorios[i]);
        return new String(chave);
    }

    // ---------------------------------------------------------------- escrita

    void atualizar(final DatabaseReference ref, Map<String, Object> valores, final DatabaseReference.CompletionListener conclusao) {
        synchronized (this) {
            long agora = System.currentTimeMillis();
            Map<List<String>, Object> normalizados = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : valores.entrySet()) {
                List<String> caminho = new ArrayList<>(ref.caminho);
                caminho.addAll(Query.segmentos(e.getKey()));
                normalizados.put(caminho, normalizar(e.getValue(), agora));
            }
            for (Map.Entry<List<String>, Object> e : normalizados.entrySet()) {
                gravar(e.getKey(), e.getValue());
            }
            notificar();
        }
        // The completion always gets a null error here. The real client passes a DatabaseError
        // when the server rejects the write.
        if (conclusao != null) {
            principal.post(new Runnable() {
                @Override
                public void run() {
                    conclusao.onComplete(null, ref);
                }
            });
        }
    }

    /** Converte o valor escrito para a forma guardada; nulos e mapas vazios somem. */
    @SuppressWarnings("unchecked")
    private static Object normalizar(Object valor, long agora) {
        if (valor == null || valor instanceof String || valor instanceof Boolean) return valor;
        if (valor instanceof Double || valor instanceof Float) return ((Number) valor).doubleValue();
        if (valor instanceof Number) return ((Number) valor).longValue();
        if (valor instanceof Map) {
            Map<String, Object> mapa = (Map<String, Object>) valor;
            // TIMESTAMP becomes the device's current time here, whereas the real database writes
            // the server's time.
            if (ServerValue.TIMESTAMP.equals(mapa)) return agora;
            Map<String, Object> novo = new HashMap<>();
            for (Map.Entry<String, Object> e : mapa.entrySet()) {
                Object filho = normalizar(e.getValue(), agora);
                if (filho != null) novo.put(e.getKey(), filho);
            }
            return novo.isEmpty() ? null : novo;
        }
        // Lists and plain Java objects are rejected here. The real client accepts Lists and maps
        // bean objects to their properties.
        throw new IllegalArgumentException("Tipo não aceito pelo banco: " + valor.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private void gravar(List<String> caminho, Object valor) {
        List<Map<String, Object>> pais = new ArrayList<>();
        Map<String, Object> no = raiz;
        for (int i = 0; i < caminho.size() - 1; i++) {
            pais.add(no);
            Object proximo = no.get(caminho.get(i));
            if (!(proximo instanceof Map)) {
                if (valor == null) return;
                proximo = new HashMap<String, Object>();
                no.put(caminho.get(i), proximo);
            }
            no = (Map<String, Object>) proximo;
        }
        String ultimo = caminho.get(caminho.size() - 1);
        if (valor == null) no.remove(ultimo);
        else no.put(ultimo, valor);

        // o banco não guarda nós vazios
        for (int i = pais.size() - 1; i >= 0 && no.isEmpty(); i--) {
            pais.get(i).remove(caminho.get(i));
            no = pais.get(i);
        }
    }

    // ---------------------------------------------------------------- leitura

    @SuppressWarnings("unchecked")
    private Object ler(List<String> caminho) {
        Object no = raiz;
        for (String s : caminho) {
            if (!(no instanceof Map)) return null;
            no = ((Map<String, Object>) no).get(s);
        }
        return copiar(no);
    }

    /** Cópia profunda com os filhos em ordem de chave. */
    @SuppressWarnings("unchecked")
    private static Object copiar(Object valor) {
        if (!(valor instanceof Map)) return valor;
        List<String> chaves = new ArrayList<>(((Map<String, Object>) valor).keySet());
        chaves.sort(Query::compararChaves);
        Map<String, Object> copia = new LinkedHashMap<>();
        for (String c : chaves) copia.put(c, copiar(((Map<String, Object>) valor).get(c)));
        return copia;
    }

    // ---------------------------------------------------------------- ouvintes

    synchronized void ouvirValor(Query consulta, ValueEventListener ouvinte, boolean unico) {
        Registro r = new Registro();
        r.consulta = consulta;
        r.valor = ouvinte;
        r.ultimo = consulta.aplicar(ler(consulta.caminho));
        if (!unico) registros.add(r);
        entregarValor(r, r.ultimo);
    }

    synchronized void ouvirFilhos(Query consulta, ChildEventListener ouvinte) {
        Registro r = new Registro();
        r.consulta = consulta;
        r.filho = ouvinte;
        r.ultimo = consulta.aplicar(ler(consulta.caminho));
        registros.add(r);
        entregarFilhos(r, null, r.ultimo);
    }

    synchronized void remover(List<String> caminho, Object ouvinte) {
        for (int i = registros.size() - 1; i >= 0; i--) {
            Registro r = registros.get(i);
            if (r.consulta.caminho.equals(caminho) && (r.valor == ouvinte || r.filho == ouvinte)) {
                r.ativo = false;
                registros.remove(i);
            }
        }
    }

    private void notificar() {
        for (Registro r : new ArrayList<>(registros)) {
            Object novo = r.consulta.aplicar(ler(r.consulta.caminho));
            if (Objects.equals(novo, r.ultimo)) continue;
            Object antigo = r.ultimo;
            r.ultimo = novo;
            if (r.valor != null) entregarValor(r, novo);
            else entregarFilhos(r, antigo, novo);
        }
    }

    /**
     * Only onDataChange is ever delivered. The real client calls onCancelled when a read is
     * denied, which never happens here.
     */
    private void entregarValor(final Registro r, Object valor) {
        final DataSnapshot snapshot = new DataSnapshot(r.consulta.getKey(), valor);
        principal.post(new Runnable() {
            @Override
            public void run() {
                if (r.ativo) r.valor.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void entregarFilhos(final Registro r, Object antigo, Object novo) {
        Map<String, Object> antes = antigo instanceof Map ? (Map<String, Object>) antigo : new HashMap<String, Object>();
        Map<String, Object> depois = novo instanceof Map ? (Map<String, Object>) novo : new HashMap<String, Object>();
        List<Runnable> eventos = new ArrayList<>();

        for (final Map.Entry<String, Object> e : antes.entrySet()) {
            if (!depois.containsKey(e.getKey())) {
                eventos.add(new Runnable() {
                    @Override
                    public void run() {
                        r.filho.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                });
            }
        }
        String anterior = null;
        for (final Map.Entry<String, Object> e : depois.entrySet()) {
            final String previo = anterior;
            if (!antes.containsKey(e.getKey())) {
                eventos.add(new Runnable() {
                    @Override
                    public void run() {
                        r.filho.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), previo);
                    }
                });
            } else if (!Objects.equals(antes.get(e.getKey()), e.getValue())) {
                eventos.add(new Runnable() {
                    @Override
                    public void run() {
                        r.filho.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), previo);
                    }
                });
            }
            anterior = e.getKey();
        }
        for (final Runnable evento : eventos) {
            principal.post(new Runnable() {
                @Override
                public void run() {
                    if (r.ativo) evento.run();
                }
            });
        }
    }
}
