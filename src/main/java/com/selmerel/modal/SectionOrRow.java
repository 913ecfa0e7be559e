package com.selmerel.modal;

public class SectionOrRow {

    private String section;
    private Problema problema;
    private boolean isRow;

    public static SectionOrRow createRow(Problema problema) {
        SectionOrRow itemA = new SectionOrRow();
        itemA.isRow = true;
        itemA.problema = problema;
        return itemA;
    }

    public static SectionOrRow createSection(String section) {
        SectionOrRow itemB = new SectionOrRow();
        itemB.section = section;
        itemB.isRow = false;
        return itemB;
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
