/*
 * Holds fixed deployment settings. Each call to getCity builds a new Server filled with constant
 * values and a coverage list with one City. Server and City are plain mutable holders with one
 * getter and one setter per field. A change made to a returned Server affects only that instance
 * and is gone on the next getCity call. Several Server fields are passed as null, so callers must
 * check them before use.
 */
package com.selmerel.extras;

import java.util.ArrayList;
import java.util.List;

public class AplicationID {

    public static Server getCity(){
        // A new list is made on each call. It is handed to Server by reference, so it can be
        // changed through getCobertura.
        List<City> listCity = new ArrayList<>();
        listCity.add(new City("Itajobi", "São Paulo"));

        // The arguments must follow the constructor order exactly. Neighbouring parameters share
        // types, such as the first three Strings and the two coordinate doubles, so a swap would
        // still compile.
        return new Server(
                "prefeituraitajobi",//ID da Aplicação
                "prefeituraitajobi_feed_android",//Mensagem para receber notificação do Feed
                null,//Mensagem para receber notificação do Clube de Vantagem
                -21.3126097,//LAtitude do Municipio
                -49.061952,//Longitude do Municipio
                listCity,//Lista de Cidade
                false,//Usuário possuí login do clube ou não
                false,//Configuração para controlar o processo de Login
                null,//Configuração para mensagem de login do cliente ou null para usar mesagem padão
                false);//configuração para habilitar do desabilitar tela de publicidade
    }

    /**
     * The flags are boxed Booleans. A null given to the constructor makes auto-unboxing, as in an
     * if test on a getter, throw NullPointerException.
     */
    public static class Server {
        private String id;
        private String feed_notification;
        private String club_notification;
        private double lat;
        private double lng;
        /**
         * Stores the caller's list object itself, not a copy.
         */
        private List<City> cobertura;
        private Boolean isClub;
        private Boolean isLoginClub;
        private String message;
        private Boolean isPublicidade;

        public Server(String id, String feed_notification, String club_notification, double lat, double lng, List<City> cobertura, Boolean isClub, Boolean isLoginClub, String message, Boolean isPublicidade) {
            this.id = id;
            this.feed_notification = feed_notification;
            this.club_notification = club_notification;
            this.lat = lat;
            this.lng = lng;
            this.cobertura = cobertura;
            this.isClub = isClub;
            this.isLoginClub = isLoginClub;
            this.message = message;
            this.isPublicidade = isPublicidade;
        }

        public Boolean getPublicidade() {
            return isPublicidade;
        }

        public void setPublicidade(Boolean publicidade) {
            isPublicidade = publicidade;
        }

        public String getClub_notification() {
            return club_notification;
        }

        public void setClub_notification(String club_notification) {
            this.club_notification = club_notification;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Boolean getClub() {
            return isClub;
        }

        public void setClub(Boolean club) {
            isClub = club;
        }

        public Boolean getLoginClub() {
            return isLoginClub;
        }

        public void setLoginClub(Boolean loginClub) {
            isLoginClub = loginClub;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFeed_notification() {
            return feed_notification;
        }

        public void setFeed_notification(String feed_notification) {
            this.feed_notification = feed_notification;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public List<City> getCobertura() {
            return cobertura;
        }

        public void setCobertura(List<City> cobertura) {
            this.cobertura = cobertura;
        }
    }

    /**
     * A plain pair of strings used for each entry of Server's coverage list; getCity adds one.
     */
    public static class City {
        private String city;
        private String uf;

        public City(String city, String uf) {
            this.city = city;
            this.uf = uf;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getUf() {
            return uf;
        }

        public void setUf(String uf) {
            this.uf = uf;
        }
    }
}
