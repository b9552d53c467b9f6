/*
 * A named entry whose title flag marks it as a heading rather than an ordinary item; toString
 * returns just the name.
 */
package com.telsario.jemmel.models;

public class Categorie {

    private String name;
    private boolean title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public Categorie(String name, boolean title) {
        this.name = name;
        this.title = title;
    }

    /**
     * Creates an ordinary, non-title entry.
     */
    public Categorie(String name) {
        this(name, false);
    }

    @Override
    public String toString() {
        return name;
    }

}
