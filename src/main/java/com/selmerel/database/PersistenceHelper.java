/*
 * Gives the app one shared SQLite database through ORMLite, with a single table mapped from
 * Notificacao. Callers get the helper from getInstance, then ask it for a checked or an unchecked
 * DAO; each DAO is made once and kept in a field. The table is built when the database is first
 * created and rebuilt when the version changes.
 */
package com.selmerel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selmerel.modal.Notificacao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class PersistenceHelper extends OrmLiteSqliteOpenHelper {
    private static PersistenceHelper mInstance = null; // Instância singleton desta classe
    public static final String NOME_BANCO = "BDG2Service"; // Nome do banco de dados
    public static final int VERSAO = 1; // Versão do banco de dados

    /**
     * Synchronized so that calls racing on first use still create only one helper. The application
     * context is stored instead of the caller's, so the singleton does not keep an Activity alive.
     */
    public static synchronized PersistenceHelper getInstance(Context context) {
        if (mInstance == null) mInstance = new PersistenceHelper(context.getApplicationContext());
        return mInstance;
    }

    private PersistenceHelper(Context context) {
        super(context, NOME_BANCO, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // An SQLException is printed and not rethrown, so database creation still completes.
            TableUtils.createTable(connectionSource, Notificacao.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
        try {
            // The old and new version numbers are ignored. Any upgrade drops the table, with
            // errors ignored, and then recreates it, so stored notifications are lost.
            TableUtils.dropTable(connectionSource, Notificacao.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite enables foreign keys per connection, so they are switched on at every writable
        // open.
        if (!db.isReadOnly()) {
            // Ativar constraints de Foreign Key do SQLite
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    // Classes DAO
    private Dao<Notificacao, Integer> notificacaoDao = null;
    private RuntimeExceptionDao<Notificacao, Integer> notificacaoRuntimeDao = null;

    public Dao<Notificacao, Integer> getNotificacaoDao() throws SQLException {
        // The DAO is created on first use and reused afterwards. A SQLException from getDao goes
        // to the caller.
        if (notificacaoDao == null) notificacaoDao = getDao(Notificacao.class);
        return notificacaoDao;
    }

    public RuntimeExceptionDao<Notificacao, Integer> getNotificacaoRuntimeDao() {
        // Cached the same way as the checked DAO, but this wrapper turns SQLExceptions into
        // runtime exceptions.
        if (notificacaoRuntimeDao == null) notificacaoRuntimeDao = getRuntimeExceptionDao(Notificacao.class);
        return notificacaoRuntimeDao;
    }
}
