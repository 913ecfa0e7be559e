/*
 * Stand-in do ServerValue do Firebase Realtime Database (ver FirebaseDatabase): o marcador que
 * o banco troca pela hora da gravação.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
