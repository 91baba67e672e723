package com.obroria.tools.ui;

import java.util.ListResourceBundle;

/** A compiled ResourceBundle; the tests copy its class file into a folder as app_en.class. */
public class SampleBundle extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][] { { "greeting", "hi from class" }, { "bundle.only", "compiled" }, { "class.only", "1" } };
    }
}
