/*
 * List item that is either a section header holding a title or a row holding a Problema, built
 * through the two factory methods. isRow tells which getter is meaningful. On a factory-built
 * item, the other getter returns null.
 */
package com.selmerel.modal;

public class SectionOrRow {

    private String section;
    private Problema problema;
    private boolean isRow;

    public static SectionOrRow createRow(Problema problema) {
        SectionOrRow item = new SectionOrRow();
        item.isRow = true;
        item.problema = problema;
        return item;
    }

    public static SectionOrRow createSection(String section) {
        SectionOrRow item = new SectionOrRow();
        item.section = section;
        item.isRow = false;
        return item;
    }

    public Problema getProblema() {
        return problema;
    }

    public String getSection() {
        return section;
    }

    public boolean isRow() {
        return isRow;
    }

}
