/*
 * Stand-in do DataSnapshot do Firebase Realtime Database (ver FirebaseDatabase): uma cópia
 * imutável dos dados de um local, com os filhos na ordem da consulta.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String chave;
    private final Object valor;

    DataSnapshot(String chave, Object valor) {
        this.chave = chave;
        this.valor = valor;
    }

    public String getKey() {
        return chave;
    }

    public Object getValue() {
        return valor;
    }

    /** Converte números para Integer, Long e Double, como o cliente real. */
    public <T> T getValue(Class<T> valueType) {
        if (valor == null) return null;
        if (valor instanceof Number) {
            Number n = (Number) valor;
            if (valueType == Integer.class) return valueType.cast(n.intValue());
            if (valueType == Long.class) return valueType.cast(n.longValue());
            if (valueType == Double.class) return valueType.cast(n.doubleValue());
        }
        // Any other type is only cast, so asking for a custom class throws ClassCastException
        // here, while Firebase maps the stored fields onto that class's properties.
        return valueType.cast(valor);
    }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        Object no = valor;
        String ultimo = chave;
        for (String s : Query.segmentos(path)) {
            no = no instanceof Map ? ((Map<String, Object>) no).get(s) : null;
            ultimo = s;
        }
        return new DataSnapshot(ultimo, no);
    }

    public long getChildrenCount() {
        return valor instanceof Map ? ((Map<?, ?>) valor).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> filhos = new ArrayList<>();
        if (valor instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) valor).entrySet()) {
                filhos.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return filhos;
    }
}
