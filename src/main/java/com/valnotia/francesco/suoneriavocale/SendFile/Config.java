package com.valnotia.francesco.suoneriavocale.SendFile;

/**
 * Compile-time constants only; changing them requires rebuilding the app.
 */
public class Config {

    //Your sender email and password
    public static final String EMAIL = "sender@mail.example";
    public static final String PASSWORD = "YOUR_PASSWORD";
}
