/*
 * Supplies a fixed list of four Polish thank-you templates, built once when the class is loaded.
 * The class only holds this static list.
 */
package app.support;

import java.util.List;

public abstract class TemplateCatalog {
    public static final List templates;

    static {
        // The order here is the list order, so callers that index by position get these four
        // entries in this sequence.
        templates = java.util.Arrays.asList(new Template[]{new Template("Czas bez telefonu", "Dzi\u0119kuj\u0119 za czas bez telefonu!", "Gra planszowa albo wsp\u00f3lne wyj\u015bcie z domu"), new Template("Ruch zamiast ekranu", "Super, \u017ce ruszasz si\u0119 zamiast siedzie\u0107 przy ekranie!", "Razem na rower, spacer albo boisko"), new Template("W\u0142asne zaj\u0119cie", "Widz\u0119, \u017ce zajmujesz si\u0119 czym\u015b swoim zamiast telefonu. Super!", "Poka\u017cesz mi przy kolacji, co dzi\u015b powsta\u0142o"), new Template("Telefon \u015bpi w nocy", "Dzi\u0119ki, \u017ce telefon \u015bpi w nocy osobno.", "15 minut rozmowy albo czytania przed snem")});
    }
}
