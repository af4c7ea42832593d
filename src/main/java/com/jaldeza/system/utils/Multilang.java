/*
 * Holds one translated text entry as a serializable bean: a text key, a language id and two
 * strings, with plain getters and setters. The Object[] constructor builds it from a query row
 * whose first four columns are, in order, key, language, tekst and tekstopi, converting each
 * through SearchUtils.
 */
package com.jaldeza.system.utils;

import java.io.Serializable;

public class Multilang implements Serializable {

    private static final long serialVersionUID = 8093570605828587849L;

    private long tekstKey;
    private long lang;
    private String tekst;
    private String tekstopi;

    public Multilang() {
    }

    public Multilang(long tekstKey, long lang, String tekst, String tekstopi) {
        this.tekstKey = tekstKey;
        this.lang = lang;
        this.tekst = tekst;
        this.tekstopi = tekstopi;
    }

    /**
     * row must have at least four elements; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public Multilang(Object[] row) {
        this.tekstKey = SearchUtils.asLong(row[0]);
        this.lang = SearchUtils.asLong(row[1]);
        this.tekst = SearchUtils.asString(row[2]);
        this.tekstopi = SearchUtils.asString(row[3]);
    }

    public long getLang() {
        return lang;
    }

    public String getTekst() {
        return tekst;
    }

    public long getTekstKey() {
        return tekstKey;
    }

    public String getTekstopi() {
        return tekstopi;
    }

    public void setLang(long lang) {
        this.lang = lang;
    }

    public void setTekst(String tekst) {
        this.tekst = tekst;
    }

    public void setTekstKey(long tekstKey) {
        this.tekstKey = tekstKey;
    }

    public void setTekstopi(String tekstopi) {
        this.tekstopi = tekstopi;
    }
}
